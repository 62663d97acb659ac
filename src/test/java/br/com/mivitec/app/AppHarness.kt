package br.com.mivitec.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import br.com.mivitec.app.notifications.PushRegistrationManager
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity against a test TMCE server, with PlaybackService bound and push communications off. */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    @get:Rule val compose = createEmptyComposeRule()
    internal val server = TmceTestServer()
    private val service = AndroidHost.bindPlaybackService()
    val app get() = AndroidHost.app
    val preferences get() = app.getSharedPreferences("transcendental", Context.MODE_PRIVATE)!!

    @Before fun pushOff() {
        preferences.edit().putBoolean(PushRegistrationManager.KEY_ENABLED, false).commit()
    }

    @After fun close() {
        scenarios.forEach { it.close() }
        server.close()
        service.destroy()
    }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /** Launches MainActivity (closed after the test), as its launcher icon or [intent] would. */
    fun start(intent: Intent = Intent(app, MainActivity::class.java)) = ActivityScenario.launch<MainActivity>(intent).also { scenarios += it }

    /** Launches MainActivity with [bootstrap] and waits until [station] is shown. */
    fun launch(bootstrap: String, station: String = "Station"): ActivityScenario<MainActivity> {
        server.ok("bootstrap", bootstrap)
        return start().also { compose.awaitText(station) }
    }
}
