/*
 * Runs an in-process HTTP server for the tests. Requests to / are parsed into Call records,
 * appended to calls and answered by the reply registered for their name, while /stream/ serves a
 * fixed audio body. The init block publishes the server address through the tmce.base.url system
 * property and close() removes it, so only one instance should be open at a time. Companion
 * helpers build the JSON that tests pass to ok().
 */
package br.com.mivitec.app

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/** A TMCE server on 127.0.0.1 with JSON replies per resource or task; tmce.base.url points at it until close(). */
internal class TmceTestServer : Closeable {
    class Call(val name: String, val query: Map<String, String>, val headers: Map<String, String>, val body: String)

    /**
     * Port 0 lets the OS pick a free port, and baseUrl reads the port actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val routes = ConcurrentHashMap<String, (Call) -> Pair<Int, String>>()
    /**
     * Handlers run on pool threads while tests read this list, so both collections are concurrent.
     */
    val calls = CopyOnWriteArrayList<Call>()
    val baseUrl = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            // resource takes precedence over task, so task=api.vote gives the name vote, and a
            // request with neither gets an empty name.
            val name = query["resource"] ?: query["task"].orEmpty().removePrefix("api.")
            // Headers normalizes each key to a capital first letter and a lower-case rest, so
            // tests look up forms such as X-tmce-voter; only each header's first value is kept.
            val call = Call(name, query, exchange.requestHeaders.mapValues { it.value.first() },
                exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            calls += call
            // Unregistered names get a 404 with no body.
            val (status, body) = routes[name]?.invoke(call) ?: (404 to "")
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // A length of -1 tells HttpServer there is no body, while 0 would mean a chunked one.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        // an MP3 stream: 52 s of silent frames at once (the player stays ready under Robolectric)
        server.createContext("/stream/") { exchange ->
            exchange.responseHeaders.add("Content-Type", "audio/mpeg")
            // 0 selects chunked transfer, so the length need not be known up front.
            exchange.sendResponseHeaders(200, 0)
            val frame = byteArrayOf(-1, -5, -112, 100) + ByteArray(413)
            // Writes 2000 frames of 417 bytes; runCatching ignores the write failure if the client
            // disconnects early.
            runCatching { exchange.responseBody.use { out -> repeat(2000) { out.write(frame) } } }
        }
        // A cached pool keeps a long stream from blocking API requests served at the same time.
        server.executor = Executors.newCachedThreadPool()
        server.start()
        System.setProperty("tmce.base.url", baseUrl)
    }

    /**
     * put replaces any earlier reply, which lets tests change an answer partway through.
     */
    fun route(name: String, reply: (Call) -> Pair<Int, String>) = routes.put(name, reply)

    /** Answers [name] with success and [data]. */
    fun ok(name: String, data: String) = route(name) { 200 to """{"success":true,"data":$data}""" }

    override fun close() {
        server.stop(0)
        System.clearProperty("tmce.base.url")
    }

    companion object {
        /**
         * starts_at is the UTC wall-clock time without an offset, ends_at is one hour later, and
         * starts_at_utc is the ISO instant; scheduleId defaults to programId.
         */
        fun programme(programId: Int, title: String, start: Instant, scheduleId: Int = programId) =
            """{"schedule_id":$scheduleId,"program_id":$programId,"title":"$title","starts_at":"${LocalDateTime.ofInstant(start, ZoneOffset.UTC)}",
               "ends_at":"${LocalDateTime.ofInstant(start.plusSeconds(3600), ZoneOffset.UTC)}","starts_at_utc":"$start"}"""

        fun epg(vararg programmes: String) = """{"channels":[{"title":"Station","timezone":"UTC","programmes":[${programmes.joinToString(",")}]}]}"""

        fun channel(id: Int, alias: String, type: String = "radio", locality: String = alias, country: String = "BR",
                    latitude: Double? = null, longitude: Double? = null, role: String = "relay", feed: String? = "http://127.0.0.1:9/$alias") =
            """{"id":$id,"title":"Station $alias","alias":"$alias","type":"$type","language":"pt_BR","country_code":"$country",
               "region_code":"R$id","locality":"$locality","network_role":"$role","latitude":$latitude,"longitude":$longitude,
               "feeds":[${feed?.let { """{"url":"$it","type":"audio","primary":true,"available":true}""" } ?: ""}]}"""

        /**
         * extra is spliced into application right after territorial_routing, so it must begin with
         * a comma.
         */
        fun bootstrap(vararg channels: String, countries: String = "{}", languages: String = "{}", default: String = "none",
                      extra: String = "") =
            """{"channels":[${channels.joinToString(",")}],"application":{"territorial_routing":{
               "country_fallbacks":$countries,"language_fallbacks":$languages,"default_alias":"$default"}$extra}}"""
    }
}
