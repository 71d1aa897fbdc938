// Shared plumbing of the two local stand-in servers (BackendStandIn, ProviderStandIn): a JDK
// HttpServer on the loopback address and small request/response helpers. Stands in for nothing.
package com.dormeno.stubs

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal val standInGson = GsonBuilder().disableHtmlEscaping().create()

/** A loopback server on a port chosen at start (or the one given); every request goes to [handle]. */
internal class LoopbackServer(private val handle: (HttpExchange) -> Unit) {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}/"

    fun start(port: Int = 0): String {
        val pool = Executors.newCachedThreadPool()
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
            createContext("/") { exchange ->
                try {
                    handle(exchange)
                } catch (e: Exception) {
                    exchange.sendText(500, "${e.javaClass.simpleName}: ${e.message}")
                } finally {
                    exchange.close()
                }
            }
            setExecutor(pool)
            start()
        }
        executor = pool
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }
}

internal fun HttpExchange.send(code: Int, body: ByteArray, contentType: String) {
    responseHeaders.set("Content-Type", contentType)
    sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.write(body)
}

internal fun HttpExchange.sendText(code: Int, text: String, contentType: String = "text/plain; charset=utf-8") =
    send(code, text.toByteArray(Charsets.UTF_8), contentType)

internal fun HttpExchange.sendJson(code: Int, value: Any?) =
    sendText(code, standInGson.toJson(value), "application/json; charset=utf-8")

/** Query parameters, decoded; the first value of a repeated name wins. */
internal fun HttpExchange.queryParams(): Map<String, String> {
    val params = LinkedHashMap<String, String>()
    for (pair in requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }) {
        params.putIfAbsent(
            URLDecoder.decode(pair.substringBefore('='), "UTF-8"),
            URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8"),
        )
    }
    return params
}

internal fun HttpExchange.bodyText(): String = requestBody.readBytes().toString(Charsets.UTF_8)

/** ISO-8601 with milliseconds and an offset (always "Z"), as data/ActivationExpiry.kt parses. */
internal fun isoUtc(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(millis))

internal fun utcPattern(pattern: String, millis: Long): String =
    SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))
