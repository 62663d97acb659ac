/*
 * Immutable record of a communicator's profile, contact and social links, and linked programs;
 * every text field except name and alias may be null.
 */
package br.com.mivitec.app.model

data class Communicator(
    val id: Int,
    val name: String,
    val alias: String,
    val role: String?,
    val biography: String?,
    val imageUrl: String?,
    val email: String?,
    val phone: String?,
    val whatsappUrl: String?,
    val websiteUrl: String?,
    val youtubeUrl: String?,
    val instagramUrl: String?,
    val facebookUrl: String?,
    val programs: List<CommunicatorProgram>,
)
