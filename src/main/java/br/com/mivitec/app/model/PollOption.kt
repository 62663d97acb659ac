/*
 * Holds one poll option's id and title, with a nullable vote count and a nullable percentage.
 */
package br.com.mivitec.app.model

data class PollOption(
    val id: Int,
    val title: String,
    val votes: Int?,
    val percentage: Double?
)
