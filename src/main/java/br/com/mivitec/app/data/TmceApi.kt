package br.com.mivitec.app.data

import br.com.mivitec.app.model.OnAirProgram
import br.com.mivitec.app.model.Poll
import br.com.mivitec.app.model.PollOption
import org.json.JSONObject

private fun JSONObject.toPoll(): Poll {
    // A missing options array, or an option without id or title, throws JSONException.
    val votes = getJSONArray("options")
    val options = buildList {
        for (index in 0 until votes.length()) {
            val option = votes.getJSONObject(index)
            add(
                PollOption(
                    id = option.getInt("id"),
                    title = option.getString("title"),
                    votes = option.optNullableInt("votes"),
                    percentage = option.optNullableDouble("percentage"),
                ),
            )
        }
    }
    return Poll(
        id = getInt("id"),
        title = getString("title"),
        alias = getString("alias"),
        question = getString("question"),
        description = optNullableString("description"),
        language = getString("language"),
        startsAt = optNullableString("starts_at"),
        endsAt = optNullableString("ends_at"),
        open = optBoolean("open"),
        resultsVisible = optBoolean("results_visible"),
        totalVotes = optNullableInt("total_votes"),
        selectedOptionId = optNullableInt("selected_option_id"),
        options = options,
    )
}

private fun JSONObject.toProgram() = OnAirProgram(
    title = optString("title").ifBlank { "—" },
    presenter = optNullableString("presenter"),
    startsAt = optNullableString("starts_at"),
    endsAt = optNullableString("ends_at"),
)

/**
 * Missing keys, JSON null and blank strings all become null.
 */
private fun JSONObject.optNullableString(name: String): String? =
    if (isNull(name)) null else optString(name).takeIf(String::isNotBlank)

/**
 * optDouble returns NaN for missing or non-numeric values, mapped here to null.
 */
private fun JSONObject.optNullableDouble(name: String): Double? =
    if (isNull(name)) null else optDouble(name).takeIf { !it.isNaN() }

/**
 * A non-numeric value reads as 0, not null; 2.7 truncates to 2.
 */
private fun JSONObject.optNullableInt(name: String): Int? =
    if (isNull(name)) null else optInt(name)

private fun JSONObject.stringMap(): Map<String, String> = buildMap {
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        put(key, getString(key))
    }
}
