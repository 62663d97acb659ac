/*
 * Holds one poll's id, title, alias, question, optional description, language, optional start and
 * end strings, open and results-visible flags, optional vote total, optional selected option id
 * and its list of options.
 */
package br.com.mivitec.app.model

data class Poll(
    val id: Int,
    val title: String,
    val alias: String,
    val question: String,
    val description: String?,
    val language: String,
    val startsAt: String?,
    val endsAt: String?,
    val open: Boolean,
    val resultsVisible: Boolean,
    val totalVotes: Int?,
    val selectedOptionId: Int?,
    val options: List<PollOption>
)
