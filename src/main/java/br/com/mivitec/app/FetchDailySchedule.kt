/*
 * Fetches a station's daily schedule by its alias; any failure, including a null language hitting
 * !!, becomes a failed Result.
 */
package br.com.mivitec.app

import br.com.mivitec.app.data.TmceApi
import br.com.mivitec.app.model.Channel
import br.com.mivitec.app.model.DailySchedule

suspend fun fetchDailySchedule(station: Channel, interfaceLanguage: String?): Result<DailySchedule> = runCatching {
        TmceApi().dailySchedule(station.alias, interfaceLanguage!!)
}
