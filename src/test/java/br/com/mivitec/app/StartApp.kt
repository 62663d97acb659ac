/*
 * A scripted driver that launches MainActivity and runs a semicolon-separated list of
 * verb:argument steps taken from the actions system property. After each step it waits for idle,
 * prints any activities started and hands those aimed at MainActivity back to it, then prints and
 * clears notifications. When the steps are done it prints the screen text and writes a PNG of the
 * decor view to target/start/screen.png.
 */
package br.com.mivitec.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextReplacement
import br.com.mivitec.app.notifications.TranscendentalMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The start example, run by tools/start.sh (the test run skips it): see README, "Start". */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp-xhdpi")
class StartApp {
    /**
     * The rule launches nothing; the activity is built by Robolectric in run, and the rule only
     * waits on and queries its composition.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = AndroidHost.app

    /**
     * Walks each root in the unmerged tree, so separate texts inside merged nodes each get their
     * own line.
     */
    private fun printScreen() = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap(AndroidHost::texts).forEach { println("  | $it") }

    @Test fun run() {
        println("TMCE address: ${System.getProperty("tmce.base.url") ?: BuildConfig.TMCE_BASE_URL}")
        AndroidHost.initFirebase()
        val service = AndroidHost.bindPlaybackService()
        AndroidHost.installMp3Decoder()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits up to 30 seconds for every loading label to disappear before any step runs.
        compose.waitUntil(30_000) { compose.onAllNodesWithText(app.getString(R.string.loading)).fetchSemanticsNodes().isEmpty() }
        compose.waitForIdle()
        // The service is created only when the first message step needs it.
        val messaging by lazy { Robolectric.buildService(TranscendentalMessagingService::class.java).create().get() }
        // For example, "click:Choose station; wait:Station recife; screen" runs three steps;
        // blanks around semicolons are trimmed and empty pieces dropped.
        for (step in System.getProperty("actions").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty)) {
            val verb = step.substringBefore(':')
            // Steps without a colon, such as screen, get an empty argument, and text after the
            // first colon stays whole, so time:6:30 keeps 6:30.
            val arg = step.substringAfter(':', "")
            println("> $step")
            when (verb) {
                "click" -> compose.tap(arg)
                "time" -> (ShadowDialog.getLatestDialog() as TimePickerDialog).run {
                    // time:6:30 sets hour 6 and minute 30 on the latest TimePickerDialog, and the
                    // positive button then confirms it.
                    updateTime(arg.substringBefore(':').toInt(), arg.substringAfter(':').toInt())
                    getButton(TimePickerDialog.BUTTON_POSITIVE).performClick()
                }
                "type" -> compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(arg)
                "wait" -> compose.awaitText(arg, 30_000)
                "pump" -> AndroidHost.pumpUntil(arg.toLong()) { false }
                "screen" -> printScreen()
                "grant" -> shadowOf(app).grantPermissions("android.permission.$arg")
                "location" -> shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location("network").apply {
                    latitude = arg.substringBefore(',').toDouble()
                    longitude = arg.substringAfter(',').toDouble()
                })
                "exact-alarms" -> ShadowAlarmManager.setCanScheduleExactAlarms(true)
                "alarms" -> shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.forEach {
                    println("  alarm at ${java.time.Instant.ofEpochMilli(it.triggerAtMs)}: ${shadowOf(it.operation).savedIntent}")
                }
                "fire-alarm" -> shadowOf(app.getSystemService(AlarmManager::class.java)).fireAlarm(
                    shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!)
                "token" -> AndroidHost.giveFirebaseToken(arg)
                "message" -> messaging.onMessageReceived(RemoteMessage.Builder("network@fcm.googleapis.com").setMessageId(step)
                    .addData("title", arg.substringBefore('|')).addData("body", arg.substringAfter('|')).build())
                else -> error("unknown step $step")
            }
            compose.waitForIdle()
            // Drains every started activity; those aimed at MainActivity are delivered to the
            // running activity as a new intent.
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { intent ->
                println("  opened: ${intent.data ?: intent.component?.className} ${intent.extras?.keySet().orEmpty()}")
                if (intent.component?.className == MainActivity::class.java.name) activity.newIntent(intent)
            }
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
                println("  notification: ${it.extras.getString("android.title")} / ${it.extras.getCharSequence("android.text")}")
            }
            // Notifications are cleared after printing so the next step reports only the ones it
            // posted.
            app.getSystemService(NotificationManager::class.java).cancelAll()
        }
        compose.waitForIdle()
        println("---- screen ----")
        printScreen()
        val out = File("target/start/screen.png").apply { parentFile!!.mkdirs() }
        val view = activity.get().window.decorView
        // The bitmap takes the decor view's laid-out size, which the class qualifiers fix at 411
        // by 1400 dp on xhdpi.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
        // The activity and the bound playback service are torn down only after the screenshot is
        // written.
        activity.pause().stop().destroy()
        service.destroy()
    }
}
