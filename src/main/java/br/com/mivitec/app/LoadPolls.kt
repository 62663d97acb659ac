/*
 * Fetches a channel's polls through a new TmceApi and returns any exception as a failed Result.
 */
package br.com.mivitec.app

import br.com.mivitec.app.data.TmceApi
import br.com.mivitec.app.model.Channel
import br.com.mivitec.app.model.Poll

/**
 * A null language fails at the !! and comes back as a failure instead of a crash.
 */
internal suspend fun loadPolls(channel: Channel, interfaceLanguage: String?, voterToken: String): Result<List<Poll>> =
    runCatching { TmceApi().polls(channel.alias, interfaceLanguage!!, voterToken) }
