package br.com.mivitec.app

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.focus.FocusRequester

internal suspend fun revealSelectedStation(
    listState: ScrollState,
    selectedStationFocus: FocusRequester,
) {
    // Scroll back to the top before moving focus to the selected station.
    listState.animateScrollTo(0)
    // animateScrollTo suspends until scrolling ends, so focus moves only after that.
    selectedStationFocus.requestFocus()
}
