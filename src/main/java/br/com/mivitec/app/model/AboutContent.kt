/*
 * Holds an about entry's optional language, title and body text.
 */
package br.com.mivitec.app.model

data class AboutContent(
    val language: String?,
    val title: String?,
    val text: String?
)
