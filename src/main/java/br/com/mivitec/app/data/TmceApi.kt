/*
 * Talks to the TMCE site's JSON API over HttpURLConnection and turns the replies into model
 * objects. Each public method builds a URL with endpoint (versioned resource calls) or
 * directEndpoint (task calls), sends it through request (GET) or post (JSON body), and calls
 * error() to throw IllegalStateException when "success" is not true. After that it parses "data"
 * with the private JSONObject helpers and parsers. The class holds no state: every call opens and
 * disconnects its own connection, and the site root comes from baseUrl(), so calls can be made in
 * any order. Every call is blocking network I/O.
 */
package br.com.mivitec.app.data

import br.com.mivitec.app.BuildConfig
import br.com.mivitec.app.model.AboutContent
import br.com.mivitec.app.model.AppRelease
import br.com.mivitec.app.model.ApplicationContent
import br.com.mivitec.app.model.Bootstrap
import br.com.mivitec.app.model.Channel
import br.com.mivitec.app.model.Communicator
import br.com.mivitec.app.model.CommunicatorProgram
import br.com.mivitec.app.model.ContactContent
import br.com.mivitec.app.model.DailySchedule
import br.com.mivitec.app.model.EpgProgramme
import br.com.mivitec.app.model.InstitutionalContent
import br.com.mivitec.app.model.OnAirProgram
import br.com.mivitec.app.model.Poll
import br.com.mivitec.app.model.PollOption
import br.com.mivitec.app.model.PollVoteResult
import br.com.mivitec.app.model.RoutingRules
import br.com.mivitec.app.model.SocialContent
import br.com.mivitec.app.model.StationStatus
import br.com.mivitec.app.model.StreamFeed
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses one poll object. "id", "title", "alias", "question", "language" and "options" are
 * required and throw JSONException when missing. The other fields fall back to null or false.
 */
private fun JSONObject.toPoll(): Poll {
    val jsonOptions = getJSONArray("options")
    val options = buildList {
        for (index in 0 until jsonOptions.length()) {
            // Each option needs id and title, and options keep the server's array order. Votes and
            // percentage become null when absent or JSON null.
            val option = jsonOptions.getJSONObject(index)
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
    // open and resultsVisible use optBoolean, so a missing key reads as false.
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

/**
 * A missing or blank title becomes an em dash, so the UI always has text to show. The other fields
 * stay nullable.
 */
private fun JSONObject.toProgram() = OnAirProgram(
    title = optString("title").ifBlank { "—" },
    presenter = optNullableString("presenter"),
    startsAt = optNullableString("starts_at"),
    endsAt = optNullableString("ends_at"),
)

/**
 * isNull is true for both a missing key and a JSON null, and it is checked before optString does
 * any conversion. Blank text also becomes null. Other values come back untrimmed in string form,
 * so 42 gives "42".
 */
private fun JSONObject.optNullableString(name: String): String? =
    if (isNull(name)) null else optString(name).takeIf(String::isNotBlank)

/**
 * optDouble gives NaN for a value it cannot read as a number. The NaN becomes null, so "n/a" gives
 * null while "-3.5" gives -3.5.
 */
private fun JSONObject.optNullableDouble(name: String): Double? =
    if (isNull(name)) null else optDouble(name).takeIf { !it.isNaN() }

/**
 * A missing key or JSON null gives null. A present but non-numeric value falls back to optInt's
 * default of 0, not to null.
 */
private fun JSONObject.optNullableInt(name: String): Int? =
    if (isNull(name)) null else optInt(name)

/**
 * Copies every top-level key of the object into a map, reading each value with getString. The
 * routing fallback tables are built this way.
 */
private fun JSONObject.stringMap(): Map<String, String> = buildMap {
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        put(key, getString(key))
    }
}

/**
 * Has no fields, so callers such as loadPolls and loadTeam create a new instance per call.
 */
class TmceApi {
    /**
     * Looks for a release published for this exact package on the android-mobile platform. It
     * returns null when "data" is absent or empty, when the first entry names another package, or
     * when that entry's download URL is blank. A reply without success=true throws instead. Only
     * the first entry is examined.
     */
    fun availableApplication(language: String): AppRelease? {
        val packageName = BuildConfig.APPLICATION_ID
        val data = request(
            directEndpoint("applications", language) +
                "&platform=android-mobile&package_name=${URLEncoder.encode(packageName, Charsets.UTF_8.name())}",
        )
        if (!data.optBoolean("success")) error("TMCE rejected applications")
        val applications = data.optJSONArray("data") ?: return null
        if (applications.length() == 0) return null

        val item = applications.getJSONObject(0)
        // The reply must echo the installed package name, otherwise the release is treated as not
        // meant for this app.
        if (item.optString("package_name") != packageName) return null
        // Trimmed so that a whitespace-only URL counts as blank and a kept URL has no padding.
        val downloadUrl = item.optString("download_url").trim()
        if (downloadUrl.isBlank()) return null

        // Missing fields fall back as follows: title becomes "Example Station", updatePriority
        // becomes "optional", and versionCode becomes 0.
        return AppRelease(
            title = item.optString("title").ifBlank { "Example Station" },
            versionName = item.optString("version_name"),
            versionCode = item.optInt("version_code"),
            updatePriority = item.optString("update_priority", "optional"),
            downloadUrl = downloadUrl,
            storeUrl = item.optNullableString("store_url"),
            summary = item.optNullableString("summary"),
            releaseNotes = item.optNullableString("release_notes"),
        )
    }

    /**
     * Registers this installation's FCM token and notification preference with a JSON POST. It
     * throws on a non-2xx status (from post) or when success is not true.
     */
    fun registerPushDevice(
        installationId: String,
        fcmToken: String,
        language: String,
        channelAlias: String?,
        enabled: Boolean,
    ) {
        // A null channel alias is sent as an empty string, so the "channel" key is always present.
        // Platform and app version are filled in here, not by the caller.
        val payload = JSONObject()
            .put("installation_id", installationId)
            .put("fcm_token", fcmToken)
            .put("platform", "android")
            .put("language", language)
            .put("channel", channelAlias.orEmpty())
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("notifications_enabled", enabled)
        val response = post(directEndpoint("pushregister", language), payload)
        if (!response.optBoolean("success")) error("TMCE rejected push registration")
    }

    /**
     * Only installation_id goes in the body. The language just sets the lang query parameter.
     */
    fun unregisterPushDevice(installationId: String, language: String) {
        val payload = JSONObject().put("installation_id", installationId)
        val response = post(directEndpoint("pushunregister", language), payload)
        if (!response.optBoolean("success")) error("TMCE rejected push unregistration")
    }

    /**
     * The voter token travels in the X-TMCE-Voter header, so the server can report this voter's
     * selected option per poll.
     */
    fun polls(
        channelAlias: String,
        language: String,
        voterToken: String,
    ): List<Poll> {
        val endpoint = directEndpoint("polls", language) +
            "&channel=${URLEncoder.encode(channelAlias, Charsets.UTF_8.name())}"
        val data = request(endpoint, voterToken)
        if (!data.optBoolean("success")) error("TMCE rejected polls")

        val polls = mutableListOf<Poll>()
        // getJSONArray throws when "data" is missing, unlike communicators and team, which treat a
        // missing array as empty. One malformed poll makes the whole call fail.
        val pollData = data.getJSONArray("data")
        for (index in 0 until pollData.length()) {
            polls += pollData.getJSONObject(index).toPoll()
        }
        return polls
    }

    /**
     * Casts a vote and returns the server's verdict together with the refreshed poll. post already
     * throws on non-2xx statuses. The success check here covers a 2xx reply that refuses the vote,
     * using the server's "message" as the exception text when it is non-blank.
     */
    fun vote(
        pollId: Int,
        optionId: Int,
        channelAlias: String?,
        language: String,
        voterToken: String?,
    ): PollVoteResult {
        // JSONObject.put with a null value removes the key, so a null channel alias leaves
        // "channel" out of the body entirely.
        val payload = JSONObject()
            .put("poll_id", pollId)
            .put("option_id", optionId)
            .put("channel", channelAlias)
        val data = post(directEndpoint("vote", language), payload, voterToken)
        if (!data.optBoolean("success")) error(data.optString("message").ifBlank { "TMCE rejected vote" })

        // selected_option_id and the nested poll are required. Their absence throws JSONException.
        val result = data.getJSONObject("data")
        return PollVoteResult(
            accepted = result.optBoolean("accepted"),
            status = result.optString("status"),
            selectedOptionId = result.getInt("selected_option_id"),
            poll = result.getJSONObject("poll").toPoll(),
        )
    }

    /**
     * Loads the startup configuration through the versioned API, then hands "data" to
     * parseBootstrap.
     */
    fun bootstrap(language: String): Bootstrap {
        val data = request(endpoint("bootstrap", language))
        if (!data.optBoolean("success")) error("TMCE rejected bootstrap")
        return parseBootstrap(data.getJSONObject("data"))
    }

    /**
     * Reads live status for one channel from the first entry of data.channels. An empty array
     * throws.
     */
    fun stationStatus(channelAlias: String, language: String): StationStatus {
        val endpoint = endpoint("summary", language) + "&channel=${URLEncoder.encode(channelAlias, Charsets.UTF_8.name())}"
        val data = request(endpoint)
        if (!data.optBoolean("success")) error("TMCE rejected summary")

        val channels = data.getJSONObject("data").getJSONArray("channels")
        if (channels.length() == 0) error("TMCE channel not found")
        val summary = channels.getJSONObject(0)
        // Both sections are optional. Without "programming" both programs are null, and without
        // "live" the track fields are null and metadataStale is false.
        val programming = summary.optJSONObject("programming")
        val live = summary.optJSONObject("live")

        return StationStatus(
            currentProgram = programming?.optJSONObject("current")?.toProgram(),
            nextProgram = programming?.optJSONObject("next")?.toProgram(),
            nowPlaying = live?.optNullableString("now_playing"),
            nextTrack = live?.optNullableString("next_track"),
            streamStatus = live?.optNullableString("status"),
            metadataStale = live?.optBoolean("stale", false) ?: false,
        )
    }

    /**
     * A missing "data" array yields an empty list, because parseCommunicators accepts null.
     */
    fun communicators(channelAlias: String, language: String): List<Communicator> {
        val endpoint = endpoint("communicators", language) +
            "&channel=${URLEncoder.encode(channelAlias, Charsets.UTF_8.name())}"
        val data = request(endpoint)
        if (!data.optBoolean("success")) error("TMCE rejected communicators")
        return parseCommunicators(data.optJSONArray("data"))
    }

    /**
     * Same parsing as communicators but without a channel filter.
     */
    fun team(language: String): List<Communicator> {
        val data = request(endpoint("team", language))
        if (!data.optBoolean("success")) error("TMCE rejected team")
        return parseCommunicators(data.optJSONArray("data"))
    }

    /**
     * One day of programming, through schedule.
     */
    fun dailySchedule(channelAlias: String, language: String): DailySchedule =
        schedule(channelAlias, language, 1)

    /**
     * Seven days of programming, through schedule.
     */
    fun upcomingSchedule(channelAlias: String, language: String): DailySchedule =
        schedule(channelAlias, language, 7)

    /**
     * Days are clamped to 1..14, so 30 becomes 14 and 0 becomes 1. Only the first returned channel
     * is read, and an empty channel list throws.
     */
    private fun schedule(channelAlias: String, language: String, days: Int): DailySchedule {
        val endpoint = endpoint("epg", language) +
            "&days=${days.coerceIn(1, 14)}&channel=${URLEncoder.encode(channelAlias, Charsets.UTF_8.name())}"
        val data = request(endpoint)
        if (!data.optBoolean("success")) error("TMCE rejected EPG")

        val channels = data.getJSONObject("data").getJSONArray("channels")
        if (channels.length() == 0) error("TMCE EPG channel not found")
        val channel = channels.getJSONObject(0)
        // "programmes" is required. Each entry needs schedule_id, program_id, title, starts_at and
        // ends_at, so one incomplete entry fails the whole schedule with JSONException.
        val programmes = channel.getJSONArray("programmes")
        return DailySchedule(
            channelTitle = channel.getString("title"),
            timezone = channel.getString("timezone"),
            programmes = List(programmes.length()) { index ->
                val item = programmes.getJSONObject(index)
                EpgProgramme(
                    scheduleId = item.getInt("schedule_id"),
                    programId = item.getInt("program_id"),
                    title = item.getString("title"),
                    subtitle = item.optNullableString("subtitle"),
                    presenter = item.optNullableString("presenter"),
                    startsAt = item.getString("starts_at"),
                    endsAt = item.getString("ends_at"),
                    startsAtUtc = item.optNullableString("starts_at_utc"),
                    endsAtUtc = item.optNullableString("ends_at_utc"),
                    replayUrl = item.optNullableString("replay_url"),
                )
            },
        )
    }

    /**
     * Builds a versioned-API URL where the name goes in the resource parameter. Only the language
     * is URL-encoded, and every caller passes a fixed resource word. For example, ("epg", "pt-BR")
     * ends with "task=api.v1&resource=epg&format=json&lang=pt-BR".
     */
    private fun endpoint(resource: String, language: String): String {
        val encodedLanguage = URLEncoder.encode(language, Charsets.UTF_8.name())
        return baseUrl() +
            "?option=com_transcendentalmedia&task=api.v1&resource=$resource&format=json&lang=$encodedLanguage"
    }

    /**
     * Builds a task URL where the name becomes part of the task value, such as task=api.vote. The
     * query already starts with "?", so callers append extra parameters beginning with "&".
     */
    private fun directEndpoint(task: String, language: String): String {
        val encodedLanguage = URLEncoder.encode(language, Charsets.UTF_8.name())
        return baseUrl() +
            "?option=com_transcendentalmedia&task=api.$task&format=json&lang=$encodedLanguage"
    }

    /**
     * Performs a GET. Any non-2xx status throws "TMCE HTTP <code>" without reading the body. A 2xx
     * body is read whole as UTF-8 and parsed, so non-JSON text throws JSONException.
     */
    private fun request(endpoint: String, voterToken: String? = null): JSONObject {
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            // 10 s to connect and 15 s per read, so a dead server fails the call instead of
            // hanging.
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            // The header is only added when a token is given. request and post both use the same
            // header name.
            voterToken?.let { setRequestProperty("X-TMCE-Voter", it) }
        }
        return try {
            // Reading responseCode is what actually sends the request.
            if (connection.responseCode !in 200..299) {
                error("TMCE HTTP ${connection.responseCode}")
            }
            JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
        } finally {
            // Runs on success and on every exception, so no connection is left open.
            connection.disconnect()
        }
    }

    /**
     * Sends the payload as a UTF-8 JSON POST and returns the parsed reply. It throws a short code
     * on any failure.
     */
    private fun post(
        endpoint: String,
        payload: JSONObject,
        voterToken: String? = null,
    ): JSONObject {
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // A redirect is not followed. It arrives as a 3xx status and is reported through the
            // non-2xx path below.
            instanceFollowRedirects = false
            doOutput = true
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            voterToken?.let { setRequestProperty("X-TMCE-Voter", it) }
        }
        return try {
            // Closing the writer finishes the request body before the status is read.
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use {
                it.write(payload.toString())
            }
            // Error replies are read from errorStream, which can be null. A null body becomes ""
            // and fails to parse.
            val body = (if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
            // Any unparseable body, such as an empty reply or an HTML error page, collapses to
            // "HTTP_<code>", e.g. "HTTP_500".
            val json = try {
                JSONObject(body.orEmpty())
            } catch (e: Throwable) {
                error("HTTP_${connection.responseCode}")
            }
            // For a non-2xx reply that is valid JSON, the message is error.code when present and
            // non-blank, otherwise "HTTP_<code>". A 2xx reply is returned even if success is
            // false, so callers check it themselves.
            if (connection.responseCode !in 200..299) {
                error(json.optJSONObject("error")?.optString("code").orEmpty().ifBlank {
                    "HTTP_${connection.responseCode}"
                })
            }
            json
        } finally {
            connection.disconnect()
        }
    }

    // Drops the "#joomlaImage://" metadata suffix and resolves relative paths against the site root.
    private fun mediaUrl(value: String?): String? {
        // Null, empty and whitespace-only values all end up blank here and give null.
        val raw = value?.substringBefore("#joomlaImage://")?.trim().orEmpty()
        if (raw.isBlank()) return null
        // A relative path such as "images/logo.png" is joined to the site root, while an absolute
        // URL replaces the root entirely. If either part cannot be parsed, the raw text is
        // returned unchanged.
        return runCatching { URL(URL(baseUrl()), raw).toString() }.getOrDefault(raw)
    }

    /**
     * "application", its "territorial_routing" and "channels" are required. Missing institutional,
     * contacts or social blocks are replaced by empty objects, so all their fields read as null.
     */
    private fun parseBootstrap(data: JSONObject): Bootstrap {
        val application = data.getJSONObject("application")
        val jsonRouting = application.getJSONObject("territorial_routing")
        val institutional = application.optJSONObject("institutional") ?: JSONObject()
        val contacts = application.optJSONObject("contacts") ?: JSONObject()
        val social = application.optJSONObject("social") ?: JSONObject()
        val jsonChannels = data.getJSONArray("channels")
        val channels = buildList {
            repeat(jsonChannels.length()) { i ->
                val jsonChannel = jsonChannels.getJSONObject(i)
                // Feeds are optional per channel, and a missing array gives an empty list.
                val jsonFeeds = jsonChannel.optJSONArray("feeds")
                val feeds = buildList {
                    if (jsonFeeds != null) repeat(jsonFeeds.length()) { j ->
                        val feed = jsonFeeds.getJSONObject(j)
                        // The arguments are positional, so they depend on StreamFeed's parameter
                        // order. "url" is required, and fallback_order defaults to 0.
                        add(
                            StreamFeed(
                                feed.getString("url"), feed.optString("type"),
                                feed.optNullableString("format"),
                                feed.optBoolean("primary"), feed.optBoolean("available"),
                                feed.optInt("fallback_order"),
                            ),
                        )
                    }
                }
                // Each channel needs id, title and alias. The image path is resolved through
                // mediaUrl.
                add(
                    Channel(
                        id = jsonChannel.getInt("id"), title = jsonChannel.getString("title"),
                        alias = jsonChannel.getString("alias"), type = jsonChannel.optString("type"),
                        slogan = jsonChannel.optNullableString("slogan"),
                        imageUrl = mediaUrl(jsonChannel.optNullableString("image")),
                        language = jsonChannel.optString("language"),
                        countryCode = jsonChannel.optNullableString("country_code"),
                        regionCode = jsonChannel.optNullableString("region_code"),
                        locality = jsonChannel.optNullableString("locality"),
                        networkRole = jsonChannel.optString("network_role"),
                        latitude = jsonChannel.optNullableDouble("latitude"),
                        longitude = jsonChannel.optNullableDouble("longitude"),
                        fallbackChannelId = jsonChannel.optNullableInt("fallback_channel_id"),
                        feeds = feeds, 
                    ),
                )
            }
        }
        // refreshSeconds defaults to 30 and is clamped to 15..300, so 5 becomes 15 and 600 becomes
        // 300. The routing tables and default_alias are required.
        return Bootstrap(
            channels = channels,
            communicators = parseCommunicators(data.optJSONArray("communicators")),
            routing = RoutingRules(
                countryFallbacks =
                    jsonRouting.getJSONObject("country_fallbacks").stringMap(),
                languageFallbacks =
                    jsonRouting.getJSONObject("language_fallbacks").stringMap(),
                defaultAlias = jsonRouting.getString("default_alias"),
            ),
            refreshSeconds = application.optInt("refresh_seconds", 30).coerceIn(15, 300),
            application = ApplicationContent(
                maintenance = application.optBoolean("maintenance", false),
                maintenanceMessage = application.optNullableString("maintenance_message"),
                supportUrl = application.optNullableString("support_url"),
                privacyUrl = application.optNullableString("privacy_url"),
                termsUrl = application.optNullableString("terms_url"),
                institutional = InstitutionalContent(
                    homeUrl = institutional.optNullableString("home_url"),
                    officeText = institutional.optNullableString("office_text"),
                    about = institutional.optJSONObject("about")?.let {
                        // Built only when an "about" object is present, otherwise about is null.
                        AboutContent(
                            language = it.optNullableString("language"),
                            title = it.optNullableString("title"),
                            text = it.optNullableString("text"),
                        )
                    },
                ),
                contacts = ContactContent(
                    generalEmail = contacts.optNullableString("general_email"),
                    productionEmail = contacts.optNullableString("production_email"),
                    pressEmail = contacts.optNullableString("press_email"),
                    commercialEmail = contacts.optNullableString("commercial_email"),
                    supportEmail = contacts.optNullableString("support_email"),
                    phone = contacts.optNullableString("phone"),
                    whatsappUrl = contacts.optNullableString("whatsapp_url"),
                ),
                social = SocialContent(
                    youtubeUrl = social.optNullableString("youtube_url"),
                    instagramUrl = social.optNullableString("instagram_url"),
                    facebookUrl = social.optNullableString("facebook_url"),
                ),
            ),
        )
    }

    /**
     * Shared by bootstrap, communicators and team. A null array gives an empty list, and each
     * entry needs "id" and "name".
     */
    private fun parseCommunicators(communicatorsJson: JSONArray?): List<Communicator> =
        buildList {
            if (communicatorsJson != null) repeat(communicatorsJson.length()) { i ->
                val communicator = communicatorsJson.getJSONObject(i)
                val programsJson = communicator.optJSONArray("programs")
                val programs = buildList {
                    // A missing "programs" array leaves the communicator with no programs.
                    if (programsJson != null) repeat(programsJson.length()) { j ->
                        val program = programsJson.getJSONObject(j)
                        // The id prefers "program_id", then "id", then 0. So {"id":9} gives 9, and
                        // {"program_id":4,"id":9} gives 4.
                        add(
                            CommunicatorProgram(
                                id = program.optInt(
                                    "program_id",
                                    program.optInt("id"),
                                ),
                                title = program.optNullableString("title"),
                                alias = program.optNullableString("alias"),
                                role = program.optNullableString("role"),
                            ),
                        )
                    }
                }
                // A missing alias becomes "", while the other optional text fields become null.
                // The image is resolved through mediaUrl.
                add(
                    Communicator(
                        id = communicator.getInt("id"), name = communicator.getString("name"),
                        alias = communicator.optString("alias"),
                        role = communicator.optNullableString("role"),
                        biography = communicator.optNullableString("biography"),
                        imageUrl = mediaUrl(communicator.optNullableString("image")),
                        email = communicator.optNullableString("email"),
                        phone = communicator.optNullableString("phone"),
                        whatsappUrl = communicator.optNullableString("whatsapp_url"),
                        websiteUrl = communicator.optNullableString("website_url"),
                        youtubeUrl = communicator.optNullableString("youtube_url"),
                        instagramUrl = communicator.optNullableString("instagram_url"),
                        facebookUrl = communicator.optNullableString("facebook_url"),
                        programs = programs, 
                    ),
                )
            }
        }
}

// The TMCE site root: BuildConfig.TMCE_BASE_URL, or the system property tmce.base.url when set.
private fun baseUrl(): String = System.getProperty("tmce.base.url") ?: BuildConfig.TMCE_BASE_URL
