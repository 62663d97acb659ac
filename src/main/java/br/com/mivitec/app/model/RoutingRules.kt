/*
 * Holds two string-to-string maps, for country and for language fallbacks, plus a non-null default
 * alias.
 */
package br.com.mivitec.app.model

data class RoutingRules(
    val countryFallbacks: Map<String, String>,
    val languageFallbacks: Map<String, String>,
    val defaultAlias: String
)
