/*
 * Bundles the screen's dependencies and shared Compose state into one object that can be passed
 * wherever a (Channel) -> Unit callback is expected. Calling it forwards every held value, plus
 * the chosen channel, to selectStation.
 */
package br.com.mivitec.app

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.media3.session.MediaController

import br.com.mivitec.app.model.Channel
import br.com.mivitec.app.model.StationStatus

/**
 * Holds the MutableState objects themselves rather than their values, so any writes made through
 * them are seen by every other holder of the same state.
 */
internal class StationSelectHandler(
    private val context: Context,
    private val focusManager: FocusManager,
    private val controller: MutableState<MediaController?>,
    private val playbackState: MutableState<PlaybackUiState>,
    private val preferences: SharedPreferences,
    private val systemLanguage: String,
    private val selected: MutableState<Channel?>,
    private val showChannelPicker: MutableState<Boolean>,
    private val stationStatus: MutableState<StationStatus?>,
    private val streamNowPlaying: MutableState<String?>,
    private val streamMetadataMediaId: MutableState<String?>,
    private val playbackError: MutableState<String?>,
    private val appliedSearchQuery: MutableState<String>,
    private val searchQuery: MutableState<String>,
    private val focusSelectedAfterSearch: MutableState<Boolean>,
) : (Channel) -> Unit {
    /**
     * Arguments are positional and several share the type MutableState<String?>, so a swapped pair
     * would still compile; keep this order in step with selectStation's parameters, with channel
     * last.
     */
    override fun invoke(channel: Channel) {
        selectStation(
            context,
            focusManager,
            controller,
            playbackState,
            preferences,
            systemLanguage,
            selected,
            showChannelPicker,
            stationStatus,
            streamNowPlaying,
            streamMetadataMediaId,
            playbackError,
            appliedSearchQuery,
            searchQuery,
            focusSelectedAfterSearch,
            channel
        )
    }
}
