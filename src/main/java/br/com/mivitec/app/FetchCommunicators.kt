/*
 * Fetches communicators by the station's alias, turning any exception, including one from a null
 * language, into a failed Result.
 */
package br.com.mivitec.app

import br.com.mivitec.app.data.TmceApi
import br.com.mivitec.app.model.Channel
import br.com.mivitec.app.model.Communicator

internal suspend fun fetchCommunicators(
    station: Channel,
    interfaceLanguage: String?,
): Result<List<Communicator>> = runCatching {
    TmceApi().communicators(station.alias, interfaceLanguage!!)
}
