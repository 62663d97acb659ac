/*
 * Looks up an available app release; any failure, including a null language, yields null.
 */
package br.com.mivitec.app

import br.com.mivitec.app.data.TmceApi
import br.com.mivitec.app.model.AppRelease

internal suspend fun availableRelease(interfaceLanguage: String?): AppRelease? =
    runCatching { TmceApi().availableApplication(interfaceLanguage!!) }.getOrNull()
