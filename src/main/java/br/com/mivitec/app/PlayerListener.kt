/*
 * Turns Media3 player callbacks into Compose state that the UI reads: the playback phase, an error
 * message and the now-playing title. State changes and is-playing changes both write
 * playbackState, and each checks the controller's other property, so both callbacks reach the same
 * result whichever one fires last.
 */
package br.com.mivitec.app

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController

internal class PlayerListener(
    private val activeController: MediaController,
    private val playbackState: MutableState<PlaybackUiState>,
    private val streamMetadataMediaId: MutableState<String?>,
    private val streamNowPlaying: MutableState<String?>,
    private val localizedContext: Context,
    private val playbackError: MutableState<String?>,
) : Player.Listener {

    override fun onPlaybackStateChanged(state: Int) {
        playbackState.value = when (state) {
            Player.STATE_BUFFERING -> PlaybackUiState.CONNECTING
            // STATE_READY alone does not mean audio is playing, so the controller's isPlaying
            // separates PLAYING from READY.
            Player.STATE_READY -> if (activeController.isPlaying) {
                PlaybackUiState.PLAYING
            } else {
                PlaybackUiState.READY
            }
            Player.STATE_ENDED -> PlaybackUiState.STOPPED
            else -> PlaybackUiState.IDLE
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playbackState.value = when {
            isPlaying -> PlaybackUiState.PLAYING
            // When playback stops, the controller's current state tells buffering (CONNECTING)
            // apart from a pause while ready (PAUSED); any other state keeps the previous value.
            activeController.playbackState == Player.STATE_BUFFERING ->
                PlaybackUiState.CONNECTING
            activeController.playbackState == Player.STATE_READY ->
                PlaybackUiState.PAUSED
            else -> playbackState.value
        }
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // Only a change of media id clears the title, so a repeated transition to the same item
        // keeps the current stream title.
        if (mediaItem?.mediaId != streamMetadataMediaId.value) {
            streamNowPlaying.value = null
            streamMetadataMediaId.value = mediaItem?.mediaId
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        playbackState.value = PlaybackUiState.ERROR
        playbackError.value = localizedContext.getString(R.string.playback_station_error)
    }
}
