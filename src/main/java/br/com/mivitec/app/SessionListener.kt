/*
 * Copies the media id and stream title from session extras into Compose state, but only when that
 * id matches the controller's current media item.
 */
package br.com.mivitec.app

import android.os.Bundle

import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController

internal class SessionListener(
    private val streamMetadataMediaId: MutableState<String?>,
    private val streamNowPlaying: MutableState<String?>,
) : MediaController.Listener {

    override fun onExtrasChanged(controller: MediaController, extras: Bundle) {
        val mediaId = extras.getString(PlaybackService.EXTRA_MEDIA_ID)
        val title = extras.getString(PlaybackService.EXTRA_ICY_TITLE)
        // Only accept stream metadata that belongs to the current media item.
        if (mediaId == controller.currentMediaItem?.mediaId) {
            streamMetadataMediaId.value = mediaId
            // Surrounding whitespace is trimmed, and a missing or blank title becomes null.
            streamNowPlaying.value = title?.trim()?.takeIf { it.isNotBlank() }
        }
    }
}
