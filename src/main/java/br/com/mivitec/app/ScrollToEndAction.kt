/*
 * Waits 150 ms, then animates to the end; maxValue is read only after the wait.
 */
package br.com.mivitec.app

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.delay

private class ScrollToEndAction(
    private val scrollState: ScrollState
) {
    suspend operator fun invoke() {
        delay(150)
        scrollState.animateScrollTo(scrollState.maxValue)
    }
}
