/*
 * Groups a home URL, office text and nested AboutContent, each of which may be null.
 */
package br.com.mivitec.app.model

data class InstitutionalContent(
    val homeUrl: String?,
    val officeText: String?,
    val about: AboutContent?
)
