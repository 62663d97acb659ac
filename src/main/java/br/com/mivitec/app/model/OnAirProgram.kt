/*
 * Describes a programme by its required title; presenter, start and end may be null strings.
 */
package br.com.mivitec.app.model

data class OnAirProgram(
    val title: String,
    val presenter: String?,
    val startsAt: String?,
    val endsAt: String?
)
