/*
 * Tests for programme information: the on-air summary, the daily schedule and its retry, following
 * a programme to schedule alerts, and syncing alerts across channels through syncProgramAlerts and
 * ProgramAlertScheduler. Scheduled alarms are read live from the shadow AlarmManager. Programme
 * times are built from inTwoHours or from now, and each test compares the resulting trigger times
 * or alert counts.
 */
package br.com.mivitec.app

import android.app.AlarmManager
import androidx.compose.runtime.mutableStateOf
import br.com.mivitec.app.TmceTestServer.Companion.channel
import br.com.mivitec.app.TmceTestServer.Companion.epg
import br.com.mivitec.app.TmceTestServer.Companion.programme
import br.com.mivitec.app.data.TmceApi
import br.com.mivitec.app.notifications.ProgramAlertScheduler
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.time.temporal.ChronoUnit

class ProgrammesTest : AppHarness() {
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    /**
     * This is computed once per test instance and truncated to whole minutes, so the expected
     * trigger times below are exact minutes.
     */
    private val inTwoHours = Instant.now().plus(2, ChronoUnit.HOURS).truncatedTo(ChronoUnit.MINUTES)
    private val network = TmceTestServer.bootstrap(channel(1, "brasil"), channel(2, "recife"), default = "brasil")

    @Test fun onAirShowsTheCurrentProgrammeAndTheFailedCase() {
        // brasil's summary fails, so the first screen shows the unavailable message; switching to
        // recife loads the current, next and now-playing lines.
        server.route("summary") { call ->
            if (call.query["channel"] == "brasil") 500 to "" else 200 to """{"success":true,"data":{"channels":[{"programming":{
                "current":{"title":"Morning Light","presenter":"Ana"},"next":{"title":"Midday Word"}},"live":{"now_playing":"A - B"}}]}}"""
        }
        launch(network)
        compose.awaitText(app.getString(R.string.programming_temporarily_unavailable))
        compose.tap("Choose station")
        compose.tap("Station recife")
        compose.awaitText("Morning Light")
        listOf("Presented by Ana", "Up next: Midday Word", "Now playing: A - B").forEach { compose.awaitText(it) }
    }

    @Test fun scheduleFailsThenLoadsOnRetry() {
        server.route("epg") { 500 to "" }
        launch(network)
        compose.tap("Today's schedule")
        compose.awaitText(app.getString(R.string.schedule_load_error))
        server.ok("epg", epg(programme(7, "Evening Journal", inTwoHours)))
        compose.tap("Retry")
        compose.awaitText("Evening Journal")
    }

    @Test fun followingAProgrammeSchedulesItsAlertsAndUnfollowingCancelsThem() {
        server.ok("epg", epg(programme(7, "Evening Journal", inTwoHours)))
        launch(network)
        compose.tap("Today's schedule")
        compose.awaitText("Evening Journal")
        compose.tap("Follow")
        compose.awaitText("2 alerts scheduled")
        // Following should schedule two alarms: one 600 seconds before the start and one at the
        // start.
        assertEquals(listOf(inTwoHours.minusSeconds(600), inTwoHours).map(Instant::toEpochMilli), alarms.map { it.triggerAtMs }.sorted())
        // Followed entries are stored as the programme id and channel alias joined by a colon.
        assertEquals(setOf("7:brasil"), preferences.getStringSet("followed_program_channels", null))
        compose.tap("Unfollow")
        AndroidHost.pumpUntil(5_000) { alarms.isEmpty() }
        assertEquals(0, alarms.size)
    }

    @Test fun syncGroupsFollowedProgrammesByChannelInTheChannelsAlertLanguage() {
        // berlin has country DE, and its locale string is swapped from pt_BR to de_DE, so its epg
        // and alerts are expected in de-DE.
        val german = channel(2, "berlin", country = "DE").replace("pt_BR", "de_DE")
        server.ok("epg", epg(programme(1, "One", inTwoHours, 1), programme(2, "Two", inTwoHours, 2), programme(3, "Three", inTwoHours, 3)))
        val bootstrap = TmceApi().also { server.ok("bootstrap", TmceTestServer.bootstrap(channel(1, "brasil"), german)) }.bootstrap("en-US")
        // The alias unlisted is absent from the id-to-channel map, so programme 3 is expected
        // under this station in the interface language en-US.
        val station = bootstrap.channels[0].copy(alias = "unlisted")
        val result = runBlocking {
            syncProgramAlerts(app, mutableStateOf(setOf(1, 2, 3)), station, mutableStateOf(mapOf(1 to "brasil", 2 to "berlin")),
                "en-US", mutableStateOf(bootstrap), mutableStateOf(10), mutableStateOf(false))
        }.getOrThrow()
        // Programmes 1, 2 and 3 land on brasil, berlin and the station: three groups and three
        // alerts.
        assertEquals(setOf("brasil", "berlin", "unlisted") to 3, result.first.keys to result.second)
        // One epg request is expected per channel, each in that channel's language.
        assertEquals(mapOf("brasil" to "pt-BR", "berlin" to "de-DE", "unlisted" to "en-US"),
            server.calls.filter { it.name == "epg" }.associate { it.query["channel"] to it.query["lang"] })
        assertEquals(setOf("pt-BR", "de-DE", "en-US"), alarms.map { shadowOf(it.operation).savedIntent.getStringExtra("language") }.toSet())
        // With no map and no interface language, programme 3 still yields one alert.
        val withNoInterfaceLanguage = runBlocking { syncProgramAlerts(app, mutableStateOf(setOf(3)), station, mutableStateOf(emptyMap()),
            null, mutableStateOf(bootstrap), mutableStateOf(10), mutableStateOf(false)) }
        assertEquals(1, withNoInterfaceLanguage.getOrThrow().second)
    }

    @Test fun syncCountsOnlyAlertsStillAheadAndReplacesEarlierOnes() {
        val now = Instant.now()
        val schedule = TmceApi().also {
            // Programme 1 appears an hour ago, in 5 minutes and in 2 hours; programme 2, in 2
            // hours, is not followed.
            server.ok("epg", epg(programme(1, "Past", now.minusSeconds(3600), 1), programme(1, "Soon", now.plusSeconds(300), 2),
                programme(1, "Later", inTwoHours, 3), programme(2, "Unfollowed", inTwoHours, 4)))
        }.dailySchedule("brasil", "en-US")
        // Only alerts still ahead are counted. Past is over, and Soon's 10-minute reminder would
        // fall 5 minutes ago. That leaves three: Soon at its start, plus Later's reminder and its
        // start.
        assertEquals(3, ProgramAlertScheduler.sync(app, listOf(Triple(schedule, setOf(1), "pt-BR")), 10, true))
        // With the last argument false the count drops to one, and this sync replaces the earlier
        // alarms, leaving a single one.
        assertEquals(1, ProgramAlertScheduler.sync(app, listOf(Triple(schedule, setOf(1), "pt-BR")), 10, false))
        assertEquals(1, alarms.size)
        ProgramAlertScheduler.cancelAll(app)
        assertEquals(0, alarms.size)
    }
}
