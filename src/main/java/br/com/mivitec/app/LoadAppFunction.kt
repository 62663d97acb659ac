/*
 * Holds the eleven values needed to load the app and, when invoked as a () -> Unit, passes them
 * all to load unchanged. It matches LoadAppAction but is internal, so it can be used from other
 * files in the module.
 */
package br.com.mivitec.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import br.com.mivitec.app.model.ApplicationContent
import br.com.mivitec.app.model.Bootstrap
import br.com.mivitec.app.model.Channel

internal class LoadAppFunction(
    private val loading: MutableState<Boolean>,
    private val bootstrapError: MutableState<Boolean>,
    private val systemLanguage: String,
    private val context: Context,
    private val preferences: SharedPreferences,
    private val country: String,
    private val bootstrap: MutableState<Bootstrap?>,
    private val localizedApplication: MutableState<ApplicationContent?>,
    private val localizedApplicationLanguage: MutableState<String>,
    private val automaticStationSelection: MutableState<Boolean>,
    private val selected: MutableState<Channel?>
) : () -> Unit {
    override fun invoke() {
        // The order must mirror the constructor, because several arguments share a type, such as
        // the three Boolean states and the String values, and a mix-up would not be caught at
        // compile time.
        load(
        loading,
        bootstrapError,
        systemLanguage,
        context,
        preferences,
        country,
        bootstrap,
        localizedApplication,
        localizedApplicationLanguage,
        automaticStationSelection,
        selected
    )
    }
}
