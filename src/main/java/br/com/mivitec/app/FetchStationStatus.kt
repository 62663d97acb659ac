/*
 * Fetches a station's status by its alias, turning any exception, including one from a null
 * language, into a failed Result.
 */
package br.com.mivitec.app

import br.com.mivitec.app.data.TmceApi
import br.com.mivitec.app.model.Channel
import br.com.mivitec.app.model.StationStatus

internal suspend fun fetchStationStatus(
    station: Channel,
    interfaceLanguage: String?,
): Result<StationStatus> = runCatching {
    TmceApi().stationStatus(station.alias, interfaceLanguage!!)
}
