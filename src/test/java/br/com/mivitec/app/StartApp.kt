package br.com.mivitec.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start example (not a test: the normal test run skips it): runs the app in its host, Robolectric,
 * against the TMCE address in the system property tmce.base.url. tools/start.sh starts the stand-in
 * and runs this. It does the Android host's part, launches MainActivity, waits until the network has
 * loaded, prints the texts on the screen and saves a screenshot to target/start/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        println("TMCE address: ${System.getProperty("tmce.base.url") ?: BuildConfig.TMCE_BASE_URL}")
        AndroidHost.initFirebase()
        val service = AndroidHost.bindPlaybackService()
        AndroidHost.installMp3Decoder()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val loading = AndroidHost.app.getString(R.string.loading)
        compose.waitUntil(30_000) { compose.onAllNodesWithText(loading).fetchSemanticsNodes().isEmpty() }
        compose.waitForIdle()
        println("---- screen ----")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(AndroidHost::texts).forEach(::println)
        println("----------------")
        val out = File("target/start/screen.png").apply { parentFile!!.mkdirs() }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("screenshot: ${out.absolutePath}")
        scenario.close()
        service.destroy()
    }
}
