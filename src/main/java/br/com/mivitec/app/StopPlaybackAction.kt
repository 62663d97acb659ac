package br.com.mivitec.app

/**
 * Wraps stopPlayback in a lambda; nothing stops until it's invoked.
 */
internal fun stopPlaybackAction(controller: androidx.compose.runtime.MutableState<androidx.media3.session.MediaController?>,
		playbackState: androidx.compose.runtime.MutableState<PlaybackUiState>,
		playbackError: androidx.compose.runtime.MutableState<String?>): () -> Unit = {
	stopPlayback(controller, playbackState, playbackError)
}
