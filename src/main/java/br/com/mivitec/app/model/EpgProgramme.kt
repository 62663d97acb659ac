/*
 * Holds one schedule slot, keeping scheduleId and programId apart; times stay as strings, while
 * the UTC times and replay URL may be null.
 */
package br.com.mivitec.app.model

data class EpgProgramme(
    val scheduleId: Int,
    val programId: Int,
    val title: String,
    val subtitle: String?,
    val presenter: String?,
    val startsAt: String,
    val endsAt: String,
    val startsAtUtc: String?,
    val endsAtUtc: String?,
    val replayUrl: String?
)
