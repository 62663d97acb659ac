/*
 * Runs a poll vote off the main thread on the IO dispatcher, then folds the outcome into shared
 * Compose state: the poll list, the chosen option per poll, a status message and the in-progress
 * poll marker.
 */
package br.com.mivitec.app

import android.content.Context
import androidx.compose.runtime.MutableState
import br.com.mivitec.app.model.Poll
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PollVoteUpdate(
    private val poll: Poll,
    private val optionId: Int?,
    private val stationAlias: String?,
    private val interfaceLanguage: String?,
    private val voterToken: String?,
    private val localizedContext: Context,
    private val polls: MutableState<List<Poll>>,
    private val selectedPollOptions: MutableState<Map<Int, Int>>,
    private val pollMessage: MutableState<String>,
    private val votingPollId: MutableState<Int?>
) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            PollVoteRequest(poll, optionId, stationAlias, interfaceLanguage, voterToken)()
        }.onSuccess { result ->
            // Swap in the poll as returned by the server after voting
            polls.value = polls.value.map { if (it.id == result.poll.id) result.poll else it }
            // Keyed by the requested poll's id, and adding a pair replaces an earlier entry, so {3
            // to 1} becomes {3 to 2} after a vote on poll 3 that returns option 2.
            selectedPollOptions.value = selectedPollOptions.value + (poll.id to result.selectedOptionId)
            // A vote the server did not accept shows the already-voted text, not an error.
            pollMessage.value = localizedContext.getString(if (result.accepted) R.string.vote_recorded else R.string.already_voted)
        }.onFailure {
            // Failures include the null checks in PollVoteRequest; without an exception message
            // the literal unknown_error fills the format argument.
            pollMessage.value = localizedContext.getString(R.string.vote_error_detail, it.message ?: "unknown_error")
        }
        // Runs after either outcome, ending the in-progress state for this vote.
        votingPollId.value = null
    }
}
