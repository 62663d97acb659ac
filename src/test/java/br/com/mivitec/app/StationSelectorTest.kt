/*
 * Unit tests of the priority in StationSelector.select. A manual alias comes first, then the
 * nearest relay with coordinates, then routing by country, full language tag, language code and
 * default. After that comes the first radio, and the result is null when no radio exists. The
 * network mixes types, roles and missing coordinates so each rule has channels it must pass over.
 */
package br.com.mivitec.app

import br.com.mivitec.app.domain.StationSelector
import br.com.mivitec.app.model.ApplicationContent
import br.com.mivitec.app.model.Bootstrap
import br.com.mivitec.app.model.Channel
import br.com.mivitec.app.model.ContactContent
import br.com.mivitec.app.model.InstitutionalContent
import br.com.mivitec.app.model.RoutingRules
import br.com.mivitec.app.model.SocialContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StationSelectorTest {
    /**
     * Ids come from the alias length and can repeat, so the tests compare aliases only.
     */
    private fun channel(alias: String, type: String = "radio", role: String = "relay", latitude: Double? = null, longitude: Double? = null) =
        Channel(alias.length, alias, alias, type, null, null, "pt_BR", "BR", null, null, role, latitude, longitude, null, emptyList())

    private val application = ApplicationContent(false, null, null, null, null, InstitutionalContent(null, null, null),
        ContactContent(null, null, null, null, null, null, null), SocialContent(null, null, null))

    private fun bootstrap(vararg channels: Channel) = Bootstrap(channels.toList(), emptyList(),
        RoutingRules(mapOf("PT" to "lisboa"), mapOf("pt-BR" to "recife", "pt" to "porto", "es" to "missing"), "brasilia"), 30, application)

    private val network = bootstrap(
        channel("first"), channel("tv", type = "tv"), channel("podcast", type = "podcast"),
        channel("saopaulo", latitude = -23.55, longitude = -46.63), channel("recife", latitude = -8.05, longitude = -34.88),
        channel("origin", role = "origin", latitude = -23.0, longitude = -46.0), channel("nocoords"),
        channel("lisboa"), channel("porto"), channel("brasilia"),
    )

    private fun select(manual: String? = null, at: Pair<Double, Double>? = null, country: String? = null, language: String = "fr") =
        StationSelector.select(network, manual, at?.first, at?.second, country, language)?.alias

    @Test fun manualAliasComesFirstAndMayBeTv() {
        assertEquals("tv", select(manual = "tv", at = -8.0 to -35.0, country = "PT"))
        // A podcast is not taken as a manual choice, so selection falls through to the nearest
        // relay, recife.
        assertEquals("recife", select(manual = "podcast", at = -8.0 to -35.0))
    }

    @Test fun nearestRelayWithCoordinatesBeatsRoutingAndSkipsOtherRoles() {
        // From -23, -46 the origin lies closest but has the wrong role, so the nearest relay,
        // saopaulo, wins over the PT routing.
        assertEquals("saopaulo", select(at = -23.0 to -46.0, country = "PT"))
        assertEquals("recife", select(at = -10.0 to -36.0))
    }

    @Test fun thenCountryThenFullLanguageThenLanguageCodeThenDefault() {
        // A lowercase pt is expected to match the PT country rule.
        assertEquals("lisboa", select(country = "pt", language = "pt-BR"))
        assertEquals("recife", select(country = "US", language = "pt-BR"))
        assertEquals("porto", select(language = "pt-PT"))
        // es points to a missing alias, so es-ES falls through to the default brasilia.
        assertEquals("brasilia", select(language = "es-ES"))
    }

    @Test fun firstRadioWhenNothingMatchesAndNullWithoutRadios() {
        val noDefault = Bootstrap(network.channels.filter { it.alias != "brasilia" }, emptyList(), network.routing, 30, application)
        // With the default removed, the first radio in list order is returned.
        assertEquals("first", StationSelector.select(noDefault, null, null, null, null, "fr")?.alias)
        // An unknown manual alias with only a TV channel gives null.
        assertNull(StationSelector.select(bootstrap(channel("tv", type = "tv")), "none", null, null, null, "fr"))
    }
}
