/*
 * Robolectric tests for the app's device-facing services: choosing a station by location, offering
 * an update, registering a push token and posting a received message, the language sent at
 * registration, turning push off after a failed registration, and the radio clock alarm. Each test
 * drives the app through the inherited harness (app, server, compose, preferences, launch) and
 * then checks the calls the fake backend recorded. The two getters read live state on every
 * access. Assertions made after pumping therefore see the alarms and registration bodies as they
 * are at that moment.
 */
package br.com.mivitec.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.onAllNodesWithText
import br.com.mivitec.app.TmceTestServer.Companion.bootstrap
import br.com.mivitec.app.TmceTestServer.Companion.channel
import br.com.mivitec.app.notifications.PushRegistrationManager
import br.com.mivitec.app.notifications.TranscendentalMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.util.Locale

class DeviceServicesTest : AppHarness() {
    /**
     * This is read again from the shadow AlarmManager on each access, so it reflects alarms set or
     * cancelled since the last read.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    /**
     * Parses the body of every recorded pushregister call as JSON, in call order; the list grows
     * as registrations arrive, which the pump conditions below poll.
     */
    private val registrations get() = server.calls.filter { it.name == "pushregister" }.map { JSONObject(it.body) }

    /**
     * The simulated location (-8.1, -34.9) is far closer to recife (-8.05, -34.88) than to brasil
     * (-15.8, -47.9). After the disclosure is accepted, the expected station therefore moves from
     * the default brasil to recife.
     */
    @Test fun automaticStationChoosesTheNearestRelayAfterTheDisclosure() {
        // Coarse location is granted before launch so the app can read the simulated network
        // location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location("network").apply {
            latitude = -8.1
            longitude = -34.9
        })
        launch(bootstrap(channel(1, "brasil", latitude = -15.8, longitude = -47.9), channel(2, "recife", latitude = -8.05, longitude = -34.88),
            default = "brasil"), "Station brasil")
        compose.tap(app.getString(R.string.enable_automatic_station))
        compose.tap(app.getString(R.string.location_disclosure_continue))
        compose.awaitText("Station recife")
    }

    /**
     * The server first offers a release carrying the current VERSION_CODE, and no update dialog is
     * expected. It then offers VERSION_CODE + 1, and the dialog is expected; tapping download
     * should start an activity whose data is that release's download_url.
     */
    @Test fun onlyANewerReleaseIsOfferedAndDownloadOpensIt() {
        fun release(code: Int) = """[{"package_name":"br.com.mivitec.app","version_code":$code,"version_name":"9","download_url":"https://d.example/$code.apk"}]"""
        server.ok("applications", release(BuildConfig.VERSION_CODE))
        val older = launch(bootstrap(channel(1, "brasil")))
        // Waiting for the applications call before checking for absence makes the check run after
        // the release list was fetched.
        AndroidHost.pumpUntil(5_000) { server.calls.any { it.name == "applications" } }
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodesWithText(app.getString(R.string.update_available_title)).fetchSemanticsNodes().size)
        // Closing the first launch lets the second one start fresh against the newer release.
        older.close()
        server.ok("applications", release(BuildConfig.VERSION_CODE + 1))
        launch(bootstrap(channel(1, "brasil")), app.getString(R.string.update_available_title))
        compose.tap(app.getString(R.string.update_download))
        assertEquals("https://d.example/${BuildConfig.VERSION_CODE + 1}.apk", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test fun aNewTokenIsRegisteredAndAReceivedMessageIsPosted() {
        AndroidHost.initFirebase()
        server.ok("pushregister", "{}")
        // Push is marked enabled first, so a new token is expected to produce one pushregister
        // call whose fcm_token is that token.
        preferences.edit().putBoolean(PushRegistrationManager.KEY_ENABLED, true).commit()
        AndroidHost.giveFirebaseToken("token-1")
        AndroidHost.pumpUntil(5_000) { registrations.isNotEmpty() }
        assertEquals("token-1", registrations.single().getString("fcm_token"))
        // The service is created directly and given a data-only message; exactly one notification
        // is expected, with title and text taken from the title and body keys.
        Robolectric.buildService(TranscendentalMessagingService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("network@fcm.googleapis.com").setMessageId("m1").addData("title", "Hello").addData("body", "Tonight").build())
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Hello" to "Tonight", notification.extras.getString(Notification.EXTRA_TITLE) to
            notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test fun registrationSendsASupportedLanguage() {
        server.ok("pushregister", "{}")
        preferences.edit().putBoolean(PushRegistrationManager.KEY_ENABLED, true).commit()
        // Each pair is a device locale and the language expected in the body. Supported tags are
        // kept (pt-PT, es-MX). Unsupported regional variants fall back to their language's default
        // (pt-AO to pt-BR, es-AR to es-ES, fr-CA to fr-FR). An unsupported language gives en-US.
        val expected = listOf("pt-PT" to "pt-PT", "pt-AO" to "pt-BR", "es-MX" to "es-MX", "es-AR" to "es-ES", "fr-CA" to "fr-FR", "de-DE" to "en-US")
        val original = Locale.getDefault()
        try {
            expected.forEachIndexed { index, (tag, sent) ->
                Locale.setDefault(Locale.forLanguageTag(tag))
                PushRegistrationManager.onNewToken(app, "t")
                // Each onNewToken adds one registration, so waiting until the list is longer than
                // index ties the nth locale to the nth recorded body.
                AndroidHost.pumpUntil(5_000) { registrations.size > index }
                assertEquals(tag, sent, registrations[index].getString("language"))
            }
        } finally {
            Locale.setDefault(original)
        }
    }

    @Test fun aFailedRegistrationTurnsPushBackOff() {
        AndroidHost.initFirebase()
        AndroidHost.giveFirebaseToken("token-2")
        // Every pushregister call answers 500, so enabling is expected to report false to the
        // callback and leave the stored flag off.
        server.route("pushregister") { 500 to "" }
        var result: Boolean? = null
        PushRegistrationManager.setEnabled(app, true, "en-US", null) { result = it }
        AndroidHost.pumpUntil(5_000) { result != null }
        assertEquals(false, result)
        assertFalse(PushRegistrationManager.isEnabled(app))
    }

    @Test fun radioClockSetsAnAlarmThatPlaysTheRadioAndDisableCancelsIt() {
        AndroidHost.installMp3Decoder()
        server.ok("bootstrap", bootstrap(channel(1, "brasil"), channel(2, "recife", feed = server.baseUrl + "stream/recife"), default = "brasil"))
        // The bootstrap is fetched after the server is primed, so channels[1] is recife, with a
        // feed served by the fake backend.
        val radio = br.com.mivitec.app.data.TmceApi().bootstrap("en-US").channels[1]
        // A copy of the radio with type tv is answered with the select-radio message.
        assertEquals(app.getString(R.string.radio_clock_select_radio), RadioClock.activate(app, 6, 30, radio.copy(type = "tv")))
        // With exact alarms disallowed, activation returns the permission-needed message.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertEquals(app.getString(R.string.radio_clock_permission_needed), RadioClock.activate(app, 6, 30, radio))
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertEquals(app.getString(R.string.radio_clock_activated, "Station recife", "06:30"), RadioClock.activate(app, 6, 30, radio))
        // The alarm clock entry is read back, and its trigger time in the system zone must be
        // 06:30.
        val clock = app.getSystemService(AlarmManager::class.java).nextAlarmClock
        assertEquals("06:30", java.time.Instant.ofEpochMilli(clock.triggerTime).atZone(java.time.ZoneId.systemDefault()).toLocalTime().toString())
        // Starting the PendingIntent's saved intent stands for the alarm going off; playback and
        // recife stored as the selected channel are expected.
        start(shadowOf(alarms.single().operation).savedIntent)
        compose.awaitText("Playing")
        assertEquals("recife", preferences.getString("selected_channel_alias", null))
        assertEquals(app.getString(R.string.radio_clock_disabled), RadioClock.disable(app))
        // After disable, no alarm is left scheduled.
        assertEquals(0, alarms.size)
    }
}
