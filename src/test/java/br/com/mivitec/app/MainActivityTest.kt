/*
 * Robolectric UI tests for the main screen: the station shown after start-up, the error and retry
 * path, the maintenance notice, and that the checked-in R ids match the resource table. The shared
 * bootstrap has brasil, an origin, as default and miami mapped from country US, and the tests
 * expect Station miami on screen.
 */
package br.com.mivitec.app

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

class MainActivityTest : AppHarness() {
    private val bootstrap = TmceTestServer.bootstrap(
        TmceTestServer.channel(1, "brasil", role = "origin"),
        TmceTestServer.channel(2, "miami", country = "US"),
        countries = """{"US":"miami"}""", default = "brasil",
    )

    @Test fun startShowsTheNetworkAndTheStationStationSelectorChose() {
        launch(bootstrap, "Station miami")
        compose.onNodeWithText(app.getString(R.string.network_tagline)).assertExists()
        compose.onNodeWithContentDescription(app.getString(R.string.app_name)).assertExists()
    }

    @Test fun failedLoadShowsTheErrorAndRetryLoadsAgain() {
        // The first bootstrap answers 500; once the route succeeds, tapping retry is expected to
        // load again, so exactly two bootstrap calls are recorded.
        server.route("bootstrap") { 500 to "" }
        start()
        compose.awaitText(app.getString(R.string.error_loading))
        server.ok("bootstrap", bootstrap)
        compose.onNodeWithText(app.getString(R.string.retry)).performClick()
        compose.awaitText("Station miami")
        assertEquals(2, server.calls.count { it.name == "bootstrap" })
    }

    @Test fun maintenanceShowsItsMessage() {
        launch(TmceTestServer.bootstrap(TmceTestServer.channel(1, "brasil"), extra = ""","maintenance":true"""), app.getString(R.string.maintenance_title))
        compose.onNodeWithText(app.getString(R.string.maintenance_default_message)).assertExists()
    }

    /** The checked-in R agrees with the ids aapt gave the resources the project defines (public.xml). */
    @Test fun checkedInRMatchesTheResourceTable() {
        var checked = 0
        for (type in R::class.java.declaredClasses) for (field in type.declaredFields) {
            // The name is tried with underscores turned into dots first, then as written, since
            // resource names containing dots appear in R with underscores.
            val id = app.resources.getIdentifier(field.name.replace('_', '.'), type.simpleName, app.packageName)
                .takeIf { it != 0 } ?: app.resources.getIdentifier(field.name, type.simpleName, app.packageName)
            // Fields with no matching resource are skipped and not counted.
            if (id == 0) continue
            assertEquals("${type.simpleName}/${field.name}", field.getInt(null), id)
            checked++
        }
        // The count is pinned, so adding or removing a resource means updating it.
        assertEquals(149, checked)
    }
}
