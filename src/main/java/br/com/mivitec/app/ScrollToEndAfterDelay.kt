/*
 * After a 120 ms wait, animates the list to its end as it stands then.
 */
package br.com.mivitec.app

import androidx.compose.foundation.ScrollState

import kotlinx.coroutines.delay

internal suspend fun scrollToEndAfterDelay(listState: ScrollState) {
    delay(120)
    listState.animateScrollTo(listState.maxValue)
}
