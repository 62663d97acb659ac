package br.com.mivitec.app.model

/**
 * One stream address of a channel; Channel.playableFeed() picks among them by availability and
 * primacy.
 */
data class StreamFeed(
    val url: String,
    val type: String,
    val format: String?,
    val primary: Boolean,
    val available: Boolean,
    val fallbackOrder: Int,
)
