/*
 * Groups nullable current and next OnAirProgram values and nullable now-playing, next-track and
 * stream-status strings, with a non-null flag marking stale metadata.
 */
package br.com.mivitec.app.model

data class StationStatus(
    val currentProgram: OnAirProgram?,
    val nextProgram: OnAirProgram?,
    val nowPlaying: String?,
    val nextTrack: String?,
    val streamStatus: String?,
    val metadataStale: Boolean
)
