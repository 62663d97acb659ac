/*
 * Identifies a programme by channel alias, programme id and title; data-class equality compares
 * all three.
 */
package br.com.mivitec.app.model

data class FollowedProgramme(
    val channelAlias: String,
    val programId: Int,
    val title: String
)
