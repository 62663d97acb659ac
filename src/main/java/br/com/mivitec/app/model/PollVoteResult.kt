/*
 * Pairs a vote outcome's accepted flag, status text and selected option id with the Poll it
 * returns.
 */
package br.com.mivitec.app.model

data class PollVoteResult(
    val accepted: Boolean,
    val status: String,
    val selectedOptionId: Int,
    val poll: Poll
)
