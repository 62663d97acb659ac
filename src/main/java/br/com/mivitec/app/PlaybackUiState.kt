package br.com.mivitec.app

import androidx.annotation.StringRes

/**
 * Playback state, each with a string resource describing it for screen readers.
 */
internal enum class PlaybackUiState(@StringRes val audioDescription: Int) {
    /**
     * Declaration order sets each ordinal; reordering these entries changes every ordinal value.
     */
    IDLE(R.string.playback_audio_idle),
    CONNECTING(R.string.playback_audio_connecting),
    READY(R.string.playback_audio_ready),
    PLAYING(R.string.playback_audio_playing),
    PAUSED(R.string.playback_audio_paused),
    STOPPED(R.string.playback_audio_stopped),
    ERROR(R.string.playback_audio_error),
}
