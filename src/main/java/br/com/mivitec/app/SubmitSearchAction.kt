/*
 * Packs the focus manager and both query states into a () -> Unit, so invoking it calls
 * submitSearch with them.
 */
package br.com.mivitec.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class SubmitSearchAction(
    private val focusManager: FocusManager,
    private val searchQuery: MutableState<String>,
    private val appliedSearchQuery: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        submitSearch(focusManager, searchQuery, appliedSearchQuery)
    }
}
