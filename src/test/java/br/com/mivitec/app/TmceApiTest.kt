/*
 * Drives TmceApi against a local TmceTestServer: each test registers canned replies by resource or
 * task name, calls the API, then checks the parsed result, the thrown message or the request
 * recorded in server.calls. A new server is built for each test instance and closed after each
 * test, which also clears the base-URL property.
 */
package br.com.mivitec.app

import br.com.mivitec.app.data.TmceApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TmceApiTest {
    private val server = TmceTestServer()

    @After fun close() = server.close()

    /**
     * Returns the message of the IllegalStateException the call throws; the test fails if nothing
     * or another exception type is thrown.
     */
    private fun failure(call: () -> Unit) = assertThrows(IllegalStateException::class.java) { call() }.message

    @Test fun replyWithSuccessFalseOrANon2xxStatusIsAnError() {
        server.route("bootstrap") { 200 to """{"success":false}""" }
        server.route("summary") { 503 to """{"success":true}""" }
        // An empty channels list still fails, even though the status is 200 and success is true.
        server.route("epg") { 200 to """{"success":true,"data":{"channels":[]}}""" }
        assertEquals("TMCE rejected bootstrap", failure { TmceApi().bootstrap("en-US") })
        assertEquals("TMCE HTTP 503", failure { TmceApi().stationStatus("brasil", "en-US") })
        assertEquals("TMCE EPG channel not found", failure { TmceApi().dailySchedule("brasil", "en-US") })
    }

    @Test fun postReportsTheServersErrorCodeOrTheStatus() {
        server.route("vote") { 409 to """{"success":false,"error":{"code":"poll_closed"}}""" }
        assertEquals("poll_closed", failure { TmceApi().vote(32, 321, null, "en-US", "voter-1") })
        // single() also asserts that exactly one request has reached the server so far.
        val call = server.calls.single()
        assertEquals("voter-1", call.headers["X-tmce-voter"])
        // A null channel argument leaves the channel out of the request body.
        assertFalse(call.body.contains("channel"))
        server.route("vote") { 500 to "" }
        // With an empty error body, the message falls back to HTTP_ plus the status.
        assertEquals("HTTP_500", failure { TmceApi().vote(32, 321, "brasil", "en-US", null) })
        server.route("pushregister") { 200 to """{"success":false}""" }
        assertEquals("TMCE rejected push registration", failure { TmceApi().registerPushDevice("id", "token", "pt-BR", null, true) })
    }

    @Test fun bootstrapIsParsedIntoTheModelsWithMediaResolvedAgainstTheBase() {
        server.ok("bootstrap", TmceTestServer.bootstrap(
            TmceTestServer.channel(1, "brasil").replace("\"type\"", "\"image\":\"images/b.png#joomlaImage://x\",\"type\""),
            TmceTestServer.channel(2, "semfeed", feed = null), countries = """{"BR":"brasil"}""", default = "brasil",
            extra = ""","refresh_seconds":5,"institutional":{"home_url":"https://home.example/"}"""))
        val bootstrap = TmceApi().bootstrap("pt-BR")
        // The part after # is dropped and the relative path is joined to baseUrl.
        assertEquals(server.baseUrl + "images/b.png", bootstrap.channels[0].imageUrl)
        assertEquals("http://127.0.0.1:9/brasil", bootstrap.channels[0].playableFeed()?.url)
        // The second channel was built with feed = null, so it has no playable feed.
        assertNull(bootstrap.channels[1].playableFeed())
        assertEquals(mapOf("BR" to "brasil"), bootstrap.routing.countryFallbacks)
        assertEquals(15, bootstrap.refreshSeconds)
        assertEquals("https://home.example/", bootstrap.application.institutional.homeUrl)
        assertEquals("pt-BR", server.calls.single().query["lang"])
    }

    @Test fun releaseIsOfferedOnlyForThisPackageWithADownload() {
        val release = """{"package_name":"br.com.mivitec.app","version_code":130,"version_name":"1.1.0","download_url":"https://d.example/a.apk"}"""
        server.ok("applications", "[$release]")
        assertEquals(130, TmceApi().availableApplication("en-US")?.versionCode)
        assertTrue(server.calls.single().query["package_name"] == "br.com.mivitec.app")
        // This is the same release under another package name, so nothing is offered.
        server.ok("applications", "[${release.replace("br.com.mivitec.app", "other.app")}]")
        assertNull(TmceApi().availableApplication("en-US"))
    }
}
