/*
 * Animates the given scroll state back to offset zero, suspending until finished.
 */
package br.com.mivitec.app

import androidx.compose.foundation.ScrollState

suspend fun scrollToTop(scrollState: ScrollState) {
	scrollState.animateScrollTo(0)
}
