/*
 * Tests for station search and playback, the TV controls, and the listeners that turn Media3
 * player and session events into Compose state. The first two tests drive the UI against the fake
 * server. The third connects a MediaController to PlaybackService. It then calls PlayerListener
 * and SessionListener directly and checks the state values they write.
 */
package br.com.mivitec.app

import android.content.ComponentName
import android.os.Bundle
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import br.com.mivitec.app.PlaybackUiState.CONNECTING
import br.com.mivitec.app.PlaybackUiState.ERROR
import br.com.mivitec.app.PlaybackUiState.IDLE
import br.com.mivitec.app.PlaybackUiState.PLAYING
import br.com.mivitec.app.PlaybackUiState.READY
import br.com.mivitec.app.PlaybackUiState.STOPPED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StationPlaybackTest : AppHarness() {
    @Test fun searchNarrowsTheListAndAChosenStationPlaysUntilStopped() {
        AndroidHost.installMp3Decoder()
        launch(TmceTestServer.bootstrap(
            TmceTestServer.channel(1, "brasil", locality = "Brasília"),
            TmceTestServer.channel(2, "recife", locality = "Recife", feed = server.baseUrl + "stream/recife"),
            TmceTestServer.channel(3, "silent", locality = "Recife", feed = null), default = "brasil"))
        compose.tap("Choose station")
        // The query has surrounding spaces. The search should still find the two channels whose
        // locality is Recife, while Station brasil stays on screen exactly once.
        compose.onNode(hasSetTextAction()).performTextReplacement("  recife ")
        compose.tap("Search")
        compose.awaitText("2 channels found")
        assertEquals(1, compose.onAllNodesWithText("Station brasil").fetchSemanticsNodes().size)
        compose.tap("Station recife")
        compose.awaitText("Playing")
        assertEquals("recife", preferences.getString("selected_channel_alias", null))
        compose.tap("Stop")
        compose.awaitText("Stopped")
        compose.tap("Choose station")
        // silent has no feed, so choosing it should show the stream-unavailable message instead of
        // playing.
        compose.tap("Station silent")
        compose.awaitText(app.getString(R.string.stream_unavailable))
    }

    @Test fun aTvChannelShowsItsFullScreenButtonsByTheirWords() {
        // The TV channel is preselected through the stored alias before launch.
        preferences.edit().putString("selected_channel_alias", "tv").commit()
        launch(TmceTestServer.bootstrap(TmceTestServer.channel(1, "tv", type = "tv")))
        compose.tap("Full screen")
        compose.awaitText("Exit full screen")
        compose.tap("Exit full screen")
        compose.awaitText("Picture in picture")
    }

    @Test fun listenersMapPlayerStatesAndKeepOnlyTheCurrentItemsTitle() {
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        // The controller future is pumped until done before get is called.
        AndroidHost.pumpUntil(10_000) { future.isDone }
        val controller = future.get()
        val state = mutableStateOf(IDLE)
        val mediaId = mutableStateOf<String?>("a")
        val title = mutableStateOf<String?>("Song")
        val error = mutableStateOf<String?>(null)
        val player = PlayerListener(controller, state, mediaId, title, app, error)
        // Each player state maps to one UI state; 99 is not a Player state and is expected to give
        // IDLE.
        val expected = listOf(Player.STATE_BUFFERING to CONNECTING, Player.STATE_READY to READY, Player.STATE_ENDED to STOPPED, 99 to IDLE)
        for ((playerState, uiState) in expected) {
            player.onPlaybackStateChanged(playerState)
            assertEquals(uiState, state.value)
        }
        player.onIsPlayingChanged(true)
        assertEquals(PLAYING, state.value)
        // Losing isPlaying is expected to leave PLAYING unchanged.
        player.onIsPlayingChanged(false)
        assertEquals(PLAYING, state.value)
        // A transition to the current media id keeps the title; a different id replaces the id and
        // clears the title.
        player.onMediaItemTransition(MediaItem.Builder().setMediaId("a").build(), 0)
        assertEquals("Song", title.value)
        player.onMediaItemTransition(MediaItem.Builder().setMediaId("b").build(), 0)
        assertEquals("b" to null, mediaId.value to title.value)
        player.onPlayerError(PlaybackException("x", null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED))
        assertEquals(ERROR to app.getString(R.string.playback_station_error), state.value to error.value)

        val session = SessionListener(mediaId, title)
        fun extras(id: String?, icy: String) = Bundle().apply {
            putString(PlaybackService.EXTRA_MEDIA_ID, id)
            putString(PlaybackService.EXTRA_ICY_TITLE, icy)
        }
        // Extras naming another media id clear the title.
        session.onExtrasChanged(controller, extras("other", "Other song"))
        assertNull(title.value)
        // Extras with a null id set the id to null and take the ICY title trimmed, so "  New song
        // " becomes "New song".
        session.onExtrasChanged(controller, extras(null, "  New song "))
        assertEquals(null to "New song", mediaId.value to title.value)
        controller.release()
    }
}
