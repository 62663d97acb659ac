/*
 * Immutable channel record that carries its stream feeds and chooses which one to play.
 */
package br.com.mivitec.app.model

data class Channel(
    val id: Int,
    val title: String,
    val alias: String,
    val type: String,
    val slogan: String?,
    val imageUrl: String?,
    val language: String,
    val countryCode: String?,
    val regionCode: String?,
    val locality: String?,
    val networkRole: String,
    val latitude: Double?,
    val longitude: Double?,
    val fallbackChannelId: Int?,
    val feeds: List<StreamFeed>,
) {
    fun playableFeed(): StreamFeed? {
        // Falls back from available-and-primary, to any available, to any primary, to the first
        // feed; returns null only when feeds is empty.
        return feeds.firstOrNull { it.available && it.primary }
            ?: feeds.firstOrNull { it.available }
            ?: feeds.firstOrNull { it.primary }
            ?: feeds.firstOrNull()
    }
}
