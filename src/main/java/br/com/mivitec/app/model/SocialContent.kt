/*
 * Holds three nullable link strings, one each for YouTube, Instagram and Facebook.
 */
package br.com.mivitec.app.model

data class SocialContent(
    val youtubeUrl: String?,
    val instagramUrl: String?,
    val facebookUrl: String?
)
