package br.com.mivitec.app

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import br.com.mivitec.app.notifications.PushRegistrationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = TmceTestServer()
    private val app get() = AndroidHost.app
    private val bootstrap = TmceTestServer.bootstrap(
        TmceTestServer.channel(1, "brasil", role = "origin"),
        TmceTestServer.channel(2, "miami", country = "US"),
        countries = """{"US":"miami"}""", default = "brasil",
    )

    private val service = AndroidHost.bindPlaybackService()

    @Before fun pushOff() {
        app.getSharedPreferences("transcendental", Context.MODE_PRIVATE).edit()
            .putBoolean(PushRegistrationManager.KEY_ENABLED, false).commit()
    }

    @After fun close() {
        server.close()
        service.destroy()
    }

    @Test fun startShowsTheNetworkAndTheStationStationSelectorChose() {
        server.ok("bootstrap", bootstrap)
        ActivityScenario.launch(MainActivity::class.java)
        compose.awaitText("Station miami")
        compose.onNodeWithText(app.getString(R.string.network_tagline)).assertExists()
        compose.onNodeWithContentDescription(app.getString(R.string.app_name)).assertExists()
    }

    @Test fun failedLoadShowsTheErrorAndRetryLoadsAgain() {
        server.route("bootstrap") { 500 to "" }
        ActivityScenario.launch(MainActivity::class.java)
        compose.awaitText(app.getString(R.string.error_loading))
        server.ok("bootstrap", bootstrap)
        compose.onNodeWithText(app.getString(R.string.retry)).performClick()
        compose.awaitText("Station miami")
        assertEquals(2, server.calls.count { it.name == "bootstrap" })
    }

    @Test fun maintenanceShowsItsMessage() {
        server.ok("bootstrap", TmceTestServer.bootstrap(TmceTestServer.channel(1, "brasil"), extra = ""","maintenance":true"""))
        ActivityScenario.launch(MainActivity::class.java)
        compose.awaitText(app.getString(R.string.maintenance_title))
        compose.onNodeWithText(app.getString(R.string.maintenance_default_message)).assertExists()
    }

    /** The checked-in R agrees with the ids aapt gave the resources the project defines (public.xml). */
    @Test fun checkedInRMatchesTheResourceTable() {
        var checked = 0
        for (type in R::class.java.declaredClasses) for (field in type.declaredFields) {
            val id = app.resources.getIdentifier(field.name.replace('_', '.'), type.simpleName, app.packageName)
                .takeIf { it != 0 } ?: app.resources.getIdentifier(field.name, type.simpleName, app.packageName)
            if (id == 0) continue
            assertEquals("${type.simpleName}/${field.name}", field.getInt(null), id)
            checked++
        }
        assertEquals(149, checked)
    }
}
