/*
 * Wraps the app-loading call in a no-argument function object. The eleven values given at
 * construction are held unchanged and passed to load each time the object is invoked, so the load
 * can be handed to anything that expects a () -> Unit.
 */
package br.com.mivitec.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import br.com.mivitec.app.model.ApplicationContent
import br.com.mivitec.app.model.Bootstrap
import br.com.mivitec.app.model.Channel

private class LoadAppAction(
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
        // Arguments go to load in constructor order; keep both lists matched when editing, since
        // loading, bootstrapError and automaticStationSelection share one type and a swap would
        // still compile.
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
