/*
 * Sends one poll vote through TmceApi and returns the outcome as a Result instead of throwing.
 */
package br.com.mivitec.app

import br.com.mivitec.app.data.TmceApi
import br.com.mivitec.app.model.Poll
import br.com.mivitec.app.model.PollVoteResult

internal class PollVoteRequest(
    private val poll: Poll,
    private val optionId: Int?,
    private val stationAlias: String?,
    private val interfaceLanguage: String?,
    private val voterToken: String?
) {
    suspend operator fun invoke(): Result<PollVoteResult> = runCatching {
        // A null optionId or interfaceLanguage fails the !! check, and runCatching turns that into
        // a failed Result.
        TmceApi().vote(poll.id, optionId!!, stationAlias, interfaceLanguage!!, voterToken)
    }
}
