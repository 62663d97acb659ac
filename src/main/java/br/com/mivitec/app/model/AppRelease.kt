/*
 * Describes one app release: its version, update priority, download and store links, and optional
 * notes.
 */
package br.com.mivitec.app.model

data class AppRelease(
    val title: String,
    val versionName: String,
    val versionCode: Int,
    val updatePriority: String,
    val downloadUrl: String,
    val storeUrl: String?,
    val summary: String?,
    val releaseNotes: String?
)
