package br.com.mivitec.app

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.MediaFormat
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import br.com.mivitec.app.notifications.TranscendentalMessagingService
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.io.File
import java.time.Duration

/** What Android itself does for the app on a device, done by hand under Robolectric. */
internal object AndroidHost {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** FirebaseInitProvider's work: Robolectric runs no manifest content provider. */
    fun initFirebase() {
        FirebaseApp.clearInstancesForTest()
        FirebaseMessaging::class.java.getDeclaredMethod("clearStoreForTest").apply { isAccessible = true }.invoke(null)
        FirebaseApp.initializeApp(app)
    }

    /** Lets a MediaController bind to PlaybackService, as the system's service binding would. */
    fun bindPlaybackService(): ServiceController<PlaybackService> {
        val service = Robolectric.buildService(PlaybackService::class.java).create()
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app.packageName, PlaybackService::class.java.name)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, PlaybackService::class.java), service.get().onBind(intent))
        return service
    }

    /** The device's MP3 decoder (silence out), which the stand-in's streams need. */
    fun installMp3Decoder() {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG) }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.mp3.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                .build()).build())
        ShadowMediaCodec.addDecoder("c2.android.mp3.decoder", ShadowMediaCodec.CodecConfig(8192, 4608) { _, out -> out.put(ByteArray(4608)) })
        MediaCodecUtil.clearDecoderInfoCache()
    }

    /** What Firebase does with a token from its servers: keeps it, then hands it to the messaging service. */
    fun giveFirebaseToken(token: String) {
        File(app.noBackupFilesDir, "com.google.android.gms.appid-no-backup").createNewFile() // the store is not new
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionCode.toString()
        app.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|${FirebaseApp.getInstance().options.gcmSenderId}|*",
            JSONObject().put("token", token).put("appVersion", version).put("timestamp", System.currentTimeMillis()).toString()).commit()
        Robolectric.buildService(TranscendentalMessagingService::class.java).create().get().onNewToken(token)
    }

    /** Runs the main looper (and its clock) until [done] or the timeout; returns done(). */
    fun pumpUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
        return done()
    }

    /** The texts and content descriptions on the screen, in order. */
    fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it?.takeIf(String::isNotEmpty)) } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.children.flatMap(::texts)
}

/** Scrolls to the first node showing [label] (text or description) and taps it, as a user would. */
internal fun ComposeTestRule.tap(label: String) {
    val node = onAllNodes(hasText(label) or hasContentDescription(label), useUnmergedTree = true).onFirst()
    runCatching { node.performScrollTo() }
    node.performClick()
    waitForIdle()
}

/** Waits until a node shows [text] (a substring), running the main looper meanwhile. */
internal fun ComposeTestRule.awaitText(text: String, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
