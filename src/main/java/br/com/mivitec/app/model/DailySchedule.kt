/*
 * Bundles a channel title and a timezone string with that channel's list of EpgProgramme entries.
 */
package br.com.mivitec.app.model

data class DailySchedule(
    val channelTitle: String,
    val timezone: String,
    val programmes: List<EpgProgramme>
)
