/*
 * Wraps stopPlayback in a lambda so it can be passed as a callback; the three states are captured
 * and only read when the lambda runs.
 */
package br.com.mivitec.app

import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController

internal fun stopPlaybackAction(controller: MutableState<MediaController?>,
		playbackState: MutableState<PlaybackUiState>,
		playbackError: MutableState<String?>): () -> Unit = {
	stopPlayback(controller, playbackState, playbackError)
}
