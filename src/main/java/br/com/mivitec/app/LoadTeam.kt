/*
 * Fetches the team list through a new TmceApi and returns any exception as a failed Result.
 */
package br.com.mivitec.app

import br.com.mivitec.app.data.TmceApi
import br.com.mivitec.app.model.Communicator

internal suspend fun loadTeam(interfaceLanguage: String?): Result<List<Communicator>> =
    runCatching { TmceApi().team(interfaceLanguage!!) }
