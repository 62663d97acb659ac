/*
 * Chooses a channel from a Bootstrap by trying, in order, a manual alias, the nearest relay radio,
 * a country fallback, a language fallback, the default alias and the first radio, returning at the
 * first match; only the manual alias can yield a TV channel.
 */
package br.com.mivitec.app.domain

import br.com.mivitec.app.model.Bootstrap
import br.com.mivitec.app.model.Channel
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object StationSelector {
    fun select(
        bootstrap: Bootstrap,
        manualAlias: String?,
        latitude: Double?,
        longitude: Double?,
        countryCode: String?,
        languageTag: String
    ): Channel? {
        val activeChannels = bootstrap.channels.filter { it.type == "radio" || it.type == "tv" }
        // A manual alias that matches no radio or TV channel is ignored, and selection falls
        // through to the automatic steps.
        manualAlias?.let { alias ->
            activeChannels.firstOrNull { it.alias == alias }?.let { return it }
        }

        val radios = activeChannels.filter { it.type == "radio" }
        // Both coordinates must be present; relays without coordinates are skipped, and a distance
        // tie keeps the earlier channel in list order.
        if (latitude != null && longitude != null) {
            radios
                .asSequence()
                .filter { it.networkRole == "relay" && it.latitude != null && it.longitude != null }
                .minByOrNull { distance(latitude, longitude, it.latitude!!, it.longitude!!) }
                ?.let { return it }
        }

        val routing = bootstrap.routing
        // The code is uppercased before lookup, so "br" and "BR" look up the same key.
        countryCode
            ?.uppercase()
            ?.let { routing.countryFallbacks[it] }
            ?.let { alias -> radios.firstOrNull { it.alias == alias } }
            ?.let { return it }

        // For "pt-BR" the full tag is tried first, then "pt"; a tag without '-' is tried twice.
        val languageCode = languageTag.substringBefore('-')
        sequenceOf(languageTag, languageCode)
            .mapNotNull { routing.languageFallbacks[it] }
            .mapNotNull { alias -> radios.firstOrNull { it.alias == alias } }
            .firstOrNull()
            ?.let { return it }

        radios.firstOrNull { it.alias == routing.defaultAlias }?.let { return it }
        // Null here means the bootstrap has no radio channels.
        return radios.firstOrNull()
    }

    // Great-circle distance in kilometres (haversine formula, Earth diameter 12742 km).
    private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val deltaLatitude = Math.toRadians(lat2 - lat1)
        val deltaLongitude = Math.toRadians(lon2 - lon1)
        val a = sin(deltaLatitude / 2).pow(2) +
            cos(Math.toRadians(lat1)) *
            cos(Math.toRadians(lat2)) *
            sin(deltaLongitude / 2).pow(2)
        return 12742 * asin(sqrt(a))
    }
}
