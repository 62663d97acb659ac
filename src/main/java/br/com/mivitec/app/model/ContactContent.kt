/*
 * Holds contact channels as plain strings; every field is nullable, so any channel may be absent.
 */
package br.com.mivitec.app.model

data class ContactContent(
    val generalEmail: String?,
    val productionEmail: String?,
    val pressEmail: String?,
    val commercialEmail: String?,
    val supportEmail: String?,
    val phone: String?,
    val whatsappUrl: String?
)
