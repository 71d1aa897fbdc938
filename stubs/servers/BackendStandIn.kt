// Stands in for the app's own backend (BACKEND_BASE_URL; data/ActivationApi, DeviceTokenApi,
// DevicePlaylistApi, PlaylistApi, AnnouncementApi, AppVersionApi), answering from
// stubs/servers/backend-data.json. The device status is the app's licence check: it never answers
// "active", whatever was registered.
package com.dormeno.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class BackendStandIn(
    dataFile: File = File("stubs/servers/backend-data.json"),
    /** Replaces `{provider}` in the playlists' source_url; settable after start. */
    @Volatile var providerBaseUrl: String = "{provider}",
    private val tokenLifetimeSeconds: Long = 3600,
) {
    /** One request as received: method, path, query (or null) and body text. */
    data class Received(val method: String, val path: String, val query: String?, val body: String)

    private class DeviceSeed(
        val device_key: String?, val mac_address: String?, val playlist_ids: List<String>?,
        val playlist_id: String?, val expires_in_days: Long?, val created_at: String?,
    )
    private class PlaylistRow(
        val id: String, val name: String, val source_url: String, val created_at: String, val expires_in_days: Long?,
    )
    private class AnnouncementRow(val id: String, val message: String, val created_at: String)
    private class VersionRow(
        val id: String, val version_code: Int, val version_name: String, val notes: String?, val created_at: String,
    )
    private class Data(
        val new_device: DeviceSeed, val devices: List<DeviceSeed>?, val playlists: List<PlaylistRow>,
        val announcements: List<AnnouncementRow>?, val app_versions: List<VersionRow>,
    )

    private class Device(
        val id: String, val key: String, @Volatile var mac: String?, val playlistIds: List<String>,
        @Volatile var playlistId: String?, val expiresAt: String?, val createdAt: String,
    ) {
        val dismissed: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    private class Token(val deviceKey: String, val expiresAtMillis: Long)

    private val data: Data = standInGson.fromJson(dataFile.readText(), Data::class.java)
    private val playlists = data.playlists.associateBy { it.id }
    /** Provider expiry per playlist: from the data, then as reported (POST /api/playlist/{id}/expiry). */
    private val playlistExpiry = ConcurrentHashMap<String, String>().apply {
        data.playlists.forEach { row -> row.expires_in_days?.let { put(row.id, isoUtc(daysFromNow(it))) } }
    }
    private val devices = ConcurrentHashMap<String, Device>()
    private val tokens = ConcurrentHashMap<String, Token>()
    private val random = SecureRandom()
    private val received = Collections.synchronizedList(mutableListOf<Received>())
    private val server = LoopbackServer(::handle)

    init {
        data.devices.orEmpty().forEach { seed -> seed.device_key?.let { addDevice(it, seed.mac_address, seed) } }
    }

    /** Requests received so far, oldest first. */
    val requests: List<Received> get() = synchronized(received) { received.toList() }

    fun start(port: Int = 0): String = server.start(port)

    fun stop() = server.stop()

    private fun daysFromNow(days: Long) = System.currentTimeMillis() + days * 86_400_000L

    private fun addDevice(key: String, mac: String?, seed: DeviceSeed): Device =
        Device(
            id = "dev-${devices.size + 1}",
            key = key,
            mac = mac,
            playlistIds = seed.playlist_ids.orEmpty(),
            playlistId = seed.playlist_id,
            expiresAt = seed.expires_in_days?.let { isoUtc(daysFromNow(it)) },
            createdAt = seed.created_at ?: isoUtc(System.currentTimeMillis()),
        ).also { devices[key] = it }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod.uppercase()
        val path = exchange.requestURI.path
        val body = exchange.bodyText()
        received += Received(method, path, exchange.requestURI.rawQuery, body)
        val segments = path.trim('/').split('/')

        // Bootstrap calls: no Bearer. With a blank attestation key the app sends them unsigned.
        when {
            method == "POST" && path == "/api/device/register" -> return register(exchange, json(body))
            method == "POST" && path == "/api/device/token" -> return mintToken(exchange, json(body))
            method == "GET" && segments.size == 2 && segments[0] == "downloads" -> return serveApk(exchange, segments[1])
        }
        if (segments.firstOrNull() != "api") return exchange.sendJson(404, mapOf("error" to "not found"))

        val device = bearerDevice(exchange) ?: return exchange.sendJson(401, mapOf("error" to "invalid token"))
        val query = exchange.queryParams()
        when {
            method == "GET" && path == "/api/device/status" ->
                withOwnDevice(exchange, device, query["device_key"]) { exchange.sendJson(200, deviceResponse(it)) }

            method == "GET" && path == "/api/device/playlists" ->
                withOwnDevice(exchange, device, query["device_key"]) { own ->
                    exchange.sendJson(200, own.playlistIds.mapNotNull { playlists[it] }.map { row ->
                        mapOf("id" to row.id, "name" to row.name, "expires_at" to playlistExpiry[row.id])
                    })
                }

            method == "POST" && path == "/api/device/playlist" -> {
                val request = json(body)
                withOwnDevice(exchange, device, request.string("device_key")) { own ->
                    val playlistId = request.string("playlist_id")
                    if (playlistId == null || playlistId !in own.playlistIds) {
                        exchange.sendJson(404, mapOf("error" to "playlist not available to this device"))
                    } else {
                        own.playlistId = playlistId
                        exchange.sendJson(200, deviceResponse(own))
                    }
                }
            }

            segments.size in 3..4 && segments[1] == "playlist" -> {
                val row = playlists[segments[2]]
                val deviceKey = if (method == "POST") json(body).string("device_key") else query["device_key"]
                withOwnDevice(exchange, device, deviceKey) { own ->
                    when {
                        row == null || row.id !in own.playlistIds ->
                            exchange.sendJson(404, mapOf("error" to "playlist not found"))
                        method == "GET" && segments.size == 3 -> exchange.sendJson(
                            200,
                            mapOf(
                                "id" to row.id, "name" to row.name, "created_at" to row.created_at,
                                "source_url" to row.source_url.replace("{provider}", providerBaseUrl),
                            ),
                        )
                        method == "POST" && segments.getOrNull(3) == "expiry" -> {
                            val expiresAt = json(body).string("expires_at")
                                ?: return@withOwnDevice exchange.sendJson(400, mapOf("error" to "expires_at missing"))
                            playlistExpiry[row.id] = expiresAt
                            exchange.sendJson(200, emptyMap<String, String>())
                        }
                        else -> exchange.sendJson(404, mapOf("error" to "not found"))
                    }
                }
            }

            method == "GET" && path == "/api/announcements/active" ->
                exchange.sendJson(200, data.announcements.orEmpty().filter { it.id !in device.dismissed })

            method == "POST" && segments.size == 4 && segments[1] == "announcements" && segments[3] == "dismiss" ->
                if (data.announcements.orEmpty().none { it.id == segments[2] }) {
                    exchange.sendJson(404, mapOf("error" to "announcement not found"))
                } else {
                    device.dismissed += segments[2]
                    exchange.sendJson(200, emptyMap<String, String>())
                }

            method == "GET" && path == "/api/app/latest" -> {
                val latest = data.app_versions.maxBy { it.version_code }
                exchange.sendJson(
                    200,
                    mapOf(
                        "id" to latest.id, "version_code" to latest.version_code,
                        "version_name" to latest.version_name, "apk_url" to server.baseUrl + apkPath(latest),
                        "notes" to latest.notes, "created_at" to latest.created_at,
                    ),
                )
            }

            else -> exchange.sendJson(404, mapOf("error" to "not found"))
        }
    }

    private fun register(exchange: HttpExchange, request: JsonObject) {
        val key = request.string("device_key")?.takeIf { it.isNotBlank() }
            ?: return exchange.sendJson(400, mapOf("error" to "device_key missing"))
        val mac = request.string("mac_address")
        val device = devices[key]?.also { existing -> mac?.let { existing.mac = it } }
            ?: addDevice(key, mac, data.new_device)
        exchange.sendJson(200, deviceResponse(device))
    }

    private fun mintToken(exchange: HttpExchange, request: JsonObject) {
        val device = request.string("device_key")?.let { devices[it] }
            ?: return exchange.sendJson(401, mapOf("error" to "unknown device"))
        request.string("mac_address")?.let { device.mac = it }
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = Token(device.key, System.currentTimeMillis() + tokenLifetimeSeconds * 1000)
        exchange.sendJson(
            200,
            mapOf("access_token" to token, "token_type" to "Bearer", "expires_in" to tokenLifetimeSeconds),
        )
    }

    private fun bearerDevice(exchange: HttpExchange): Device? {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return null
        val entry = tokens[token]?.takeIf { it.expiresAtMillis > System.currentTimeMillis() } ?: return null
        return devices[entry.deviceKey]
    }

    /** A device may only read and change itself: the device_key given must be the Bearer's device. */
    private fun withOwnDevice(exchange: HttpExchange, device: Device, deviceKey: String?, block: (Device) -> Unit) {
        when (deviceKey) {
            null -> exchange.sendJson(400, mapOf("error" to "device_key missing"))
            device.key -> block(device)
            else -> exchange.sendJson(403, mapOf("error" to "device_key does not match the token"))
        }
    }

    private fun deviceResponse(device: Device): Map<String, Any?> = mapOf(
        "id" to device.id,
        "mac_address" to device.mac,
        "device_key" to device.key,
        "status" to NOT_ACTIVE,
        "playlist_id" to device.playlistId,
        "created_at" to device.createdAt,
        "activated_at" to null,
        "expires_at" to device.expiresAt,
        "playlist_expires_at" to device.playlistId?.let { playlistExpiry[it] },
    )

    private fun apkPath(version: VersionRow) = "downloads/app-${version.version_name}.apk"

    /** A small zip (an APK is one) naming the version, for any version in the data. */
    private fun serveApk(exchange: HttpExchange, fileName: String) {
        // The archive holds only version.txt. Android's package installer requires an
        // AndroidManifest.xml and a signature in an APK, so it will not install this file as an
        // app.
        val version = data.app_versions.firstOrNull { apkPath(it) == "downloads/$fileName" }
            ?: return exchange.sendJson(404, mapOf("error" to "not found"))
        val bytes = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("version.txt"))
                zip.write("${version.version_code} ${version.version_name}\n".toByteArray())
                zip.closeEntry()
            }
        }.toByteArray()
        exchange.send(200, bytes, "application/vnd.android.package-archive")
    }

    private fun json(body: String): JsonObject =
        runCatching { JsonParser.parseString(body).asJsonObject }.getOrElse { JsonObject() }

    private fun JsonObject.string(name: String): String? =
        get(name)?.takeUnless { it.isJsonNull }?.asString

    private companion object {
        /** The licence check's answer: never "active". */
        const val NOT_ACTIVE = "pending"
    }
}
