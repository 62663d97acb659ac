/*
 * Groups app-wide settings: a maintenance flag and message, optional links, and institutional,
 * contact and social content.
 */
package br.com.mivitec.app.model

data class ApplicationContent(
    val maintenance: Boolean,
    val maintenanceMessage: String?,
    val supportUrl: String?,
    val privacyUrl: String?,
    val termsUrl: String?,
    val institutional: InstitutionalContent,
    val contacts: ContactContent,
    val social: SocialContent
)
