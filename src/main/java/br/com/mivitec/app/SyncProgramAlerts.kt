/*
 * Reschedules alerts for followed programs: program ids are grouped by channel alias, each alias's
 * upcoming schedule is fetched, and each schedule goes to ProgramAlertScheduler.sync with its
 * followed ids and an alert language. Any exception, from a fetch or from the scheduler, becomes a
 * failed Result. On success it returns the fetched schedules by alias, paired with the count that
 * sync reports.
 */
package br.com.mivitec.app

import android.content.Context
import androidx.compose.runtime.MutableState
import br.com.mivitec.app.data.TmceApi
import br.com.mivitec.app.model.Bootstrap
import br.com.mivitec.app.model.Channel
import br.com.mivitec.app.model.DailySchedule
import br.com.mivitec.app.notifications.ProgramAlertScheduler
import java.util.Locale

suspend fun syncProgramAlerts(context: Context,
		followedProgramIds: MutableState<Set<Int>>,
		station: Channel,
		followedProgramChannels: MutableState<Map<Int, String>>,
		interfaceLanguage: String?,
		bootstrap: MutableState<Bootstrap?>,
		alertLeadMinutes: MutableState<Int>,
		notifyAtStart: MutableState<Boolean>): Result<Pair<Map<String, DailySchedule>, Int>> = runCatching {
    val followedByAlias = mutableMapOf<String, MutableList<Int>>()

    followedProgramIds.value.forEach { programId ->
        val alias = followedProgramChannels.value[programId] ?: station.alias
        followedByAlias.getOrPut(alias) { mutableListOf() }.add(programId)
    }

    // Sends one upcoming-schedule request per distinct alias; aliases without followed ids never
    // appear, so an empty followed set fetches nothing.
    val schedulesByAlias = followedByAlias
        .map { (alias, _) ->
    val channel = bootstrap.value?.channels?.find { it.alias == alias }
    // Channel language with underscores turned to hyphens, e.g. "pt_BR" → "pt-BR"; a blank
    // language or unknown channel uses interfaceLanguage, or the device's language when that is null.
    val alertLanguage = channel?.language?.trim()?.replace('_', '-')?.takeIf { it.isNotBlank() } ?: interfaceLanguage
    alias to TmceApi().upcomingSchedule(alias, alertLanguage ?: Locale.getDefault().toLanguageTag())
    }
        .toMap()

    val programsByAlias = schedulesByAlias
        .map { (alias, schedule) ->
    val channel = bootstrap.value?.channels?.find { it.alias == alias }
    // Alerts prefer the regional locale of the channel's country, then the channel's own language.
    val alertLanguage = channel?.let {
			// A mapped country wins over the channel language; for example, countryCode " br "
			// trims and uppercases to BR, giving pt-BR.
			when (it.countryCode?.trim()?.uppercase()) {
			    "BR" -> "pt-BR"
			    "PT" -> "pt-PT"
			    "US" -> "en-US"
			    "ES" -> "es-ES"
			    "MX" -> "es-MX"
			    "FR" -> "fr-FR"
			    "IT" -> "it-IT"
			    else -> it.language.trim().replace('_', '-')
			}
		}?.takeIf { it.isNotBlank() } ?: interfaceLanguage
    // Pairs each schedule with its alias's followed ids as a set, which drops duplicates.
    Triple(schedule, (followedByAlias[alias] ?: emptyList()).toSet(), alertLanguage)
	    }

    val count = ProgramAlertScheduler.sync(
        context = context,
        schedulesByChannel = programsByAlias,
        leadMinutes = alertLeadMinutes.value,
        notifyAtStart = notifyAtStart.value,
    )

    schedulesByAlias to count
}
