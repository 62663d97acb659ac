/*
 * Loads the bootstrap from a new TmceApi, giving null on any failure, including a null language.
 */
package br.com.mivitec.app

import br.com.mivitec.app.data.TmceApi
import br.com.mivitec.app.model.Bootstrap

suspend fun fetchBootstrap(requestedLanguage: String?): Bootstrap? = runCatching {
        TmceApi().bootstrap(requestedLanguage!!)
}.getOrNull()
