/*
 * Immutable reference to one program by id, with optional title, alias and role.
 */
package br.com.mivitec.app.model

data class CommunicatorProgram(
    val id: Int,
    val title: String?,
    val alias: String?,
    val role: String?,
)
