/*
 * UI and logic tests for the network content screens: communicators, polls, team, network
 * information and a rejected vote. Each test stubs server routes and launches with a bootstrap
 * that carries an institutional home_url and about text. It then checks text on screen, started
 * intents or recorded request headers. The last test calls PollVoteUpdate directly with hand-built
 * Compose states to inspect the message and voting state it leaves behind.
 */
package br.com.mivitec.app

import androidx.compose.runtime.mutableStateOf
import br.com.mivitec.app.TmceTestServer.Companion.bootstrap
import br.com.mivitec.app.TmceTestServer.Companion.channel
import br.com.mivitec.app.model.Poll
import br.com.mivitec.app.model.PollOption
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NetworkContentTest : AppHarness() {
    private val network = bootstrap(channel(1, "brasil"), default = "brasil",
        extra = ""","institutional":{"home_url":"https://home.example/","about":{"text":"About us"}}""")
    private val person = """{"id":5,"name":"Ana Souza","role":"Presenter","biography":"Mornings since 2001","email":"ana@x.example",
        "programs":[{"program_id":9,"title":"Morning Light"}]}"""
    /**
     * A null votes value builds an unvoted poll with hidden results. A number makes results
     * visible with that total and one option at 100 percent.
     */
    private fun poll(votes: Int?, selected: Int?) = """{"id":3,"title":"P","alias":"p","question":"Best show?","language":"en","open":true,
        "results_visible":${votes != null},"total_votes":$votes,"selected_option_id":$selected,"options":[{"id":31,"title":"Morning","votes":$votes,"percentage":100}]}"""

    @Test fun communicatorsShowAndExpandToTheirLinks() {
        server.ok("communicators", "[$person]")
        launch(network)
        compose.tap("Communicators")
        compose.awaitText("Ana Souza")
        compose.tap("More")
        listOf("Mornings since 2001", "• Morning Light").forEach { compose.awaitText(it) }
        compose.tap("E-mail")
        assertEquals("mailto:ana@x.example", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test fun aVoteIsRecordedAndASecondIsAnsweredAsAlreadyVoted() {
        server.ok("polls", "[${poll(null, null)}]")
        var accepted = true
        // The first vote answers accepted true and flips the flag, so every later vote answers
        // accepted false, which the screen should show as already voted.
        server.route("vote") {
            200 to """{"success":true,"data":{"accepted":$accepted,"status":"x","selected_option_id":31,"poll":${poll(1, 31)}}}""".also { accepted = false }
        }
        launch(network)
        compose.tap("Polls")
        compose.awaitText("Best show?")
        compose.tap("Morning")
        compose.tap("Vote")
        compose.awaitText("Your vote was recorded.")
        compose.awaitText("Morning: 1 votes (100.0%)")
        compose.tap("Vote")
        compose.awaitText("You have already voted in this poll.")
        val token = preferences.getString("poll_voter_token", null)
        // The polls fetch and both votes are expected to carry the same X-tmce-voter header, equal
        // to the token stored under poll_voter_token.
        assertEquals(listOf(token, token, token), server.calls.filter { it.name in setOf("polls", "vote") }.map { it.headers["X-tmce-voter"] })
    }

    @Test fun teamShowsItsMembersOrItsError() {
        server.route("team") { 500 to "" }
        launch(network)
        compose.tap("Team")
        compose.awaitText(app.getString(R.string.team_load_error))
        server.ok("team", "[$person]")
        compose.tap("Team")
        compose.tap("Team")
        compose.awaitText("Ana Souza")
    }

    @Test fun networkInfoLinksOpenTheirAddresses() {
        launch(network)
        compose.tap("About the network")
        compose.awaitText("About us")
        compose.tap("Official website")
        assertEquals("https://home.example/", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test fun failedVoteShowsTheServersCodeAndEndsVoting() {
        server.route("vote") { 409 to """{"success":false,"error":{"code":"poll_closed"}}""" }
        // A closed poll with the single option 31 is used; the route answers 409 with code
        // poll_closed.
        val poll = Poll(3, "P", "p", "Q", null, "en", null, null, false, false, null, null, listOf(PollOption(31, "A", null, null)))
        val message = mutableStateOf("")
        val voting = mutableStateOf<Int?>(3)
        runBlocking {
            PollVoteUpdate(poll, 31, "brasil", "en-US", "t", app, mutableStateOf(listOf(poll)), mutableStateOf(emptyMap()), message, voting)()
        }
        // The message should be vote_error_detail filled with the server's code, and voting should
        // be reset from 3 to null.
        assertEquals(app.getString(R.string.vote_error_detail, "poll_closed") to null, message.value to voting.value)
    }
}
