package br.com.mivitec.app

import android.os.Bundle
import androidx.media3.common.Metadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.extractor.metadata.icy.IcyInfo
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Plays the chosen station for the screen's MediaController and hands the stream's ICY title on as
 * session extras, under the keys SessionListener reads.
 */
class PlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this).build()
        val mediaSession = MediaSession.Builder(this, player).build()
        player.addListener(object : Player.Listener {
            override fun onMetadata(metadata: Metadata) {
                val title = (0 until metadata.length()).map(metadata::get)
                    .filterIsInstance<IcyInfo>().lastOrNull { it.title != null }?.title ?: return
                mediaSession.setSessionExtras(Bundle().apply {
                    putString(EXTRA_MEDIA_ID, player.currentMediaItem?.mediaId)
                    putString(EXTRA_ICY_TITLE, title)
                })
            }
        })
        session = mediaSession
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        session?.run { player.release(); release() }
        session = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_MEDIA_ID = "br.com.mivitec.app.extra.MEDIA_ID"
        const val EXTRA_ICY_TITLE = "br.com.mivitec.app.extra.ICY_TITLE"
    }
}
