// Stands in for the playlist provider a playlist's source_url points at: the plain M3U text
// (/playlist.m3u, /get.php), the Xtream-style /player_api.php actions the app calls, and the stream
// and logo files they name. Everything is computed from one catalogue, stubs/servers/provider-data.json.
package com.dormeno.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.Base64
import java.util.Collections
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

class ProviderStandIn(dataFile: File = File("stubs/servers/provider-data.json")) {

    private class Account(
        val username: String, val password: String, val status: String, val expires_in_days: Long,
        val max_connections: Int?,
    )
    private class Category(val id: String, val name: String)
    private class Categories(val live: List<Category>?, val vod: List<Category>?, val series: List<Category>?)
    private class Programme(val title: String, val description: String?, val minutes: Long)
    private class Live(val id: Long, val name: String, val category_id: String, val logo: String?, val epg: List<Programme>?)
    private class Vod(
        val id: Long, val name: String, val category_id: String, val logo: String?, val ext: String?,
        val added: Long?, val plot: String?, val duration_secs: Long?, val trailer: String?,
    )
    private class Episode(val id: Long, val episode_num: Int, val title: String, val ext: String?, val duration_secs: Long?)
    private class Series(
        val id: Long, val name: String, val category_id: String, val cover: String?, val plot: String?,
        val episode_run_time: Long?, val last_modified: Long?, val trailer: String?,
        val seasons: Map<String, List<Episode>>?,
    )
    private class Data(
        val account: Account, val categories: Categories, val live: List<Live>?, val vod: List<Vod>?,
        val series: List<Series>?,
    )

    private val data: Data = standInGson.fromJson(dataFile.readText(), Data::class.java)
    private val live = data.live.orEmpty()
    private val vod = data.vod.orEmpty()
    private val series = data.series.orEmpty()
    private val episodes = series.flatMap { show -> show.seasons.orEmpty().values.flatten() }
    /** user_info.exp_date, unix seconds, fixed when the data is read. */
    private val expDate = System.currentTimeMillis() / 1000 + data.account.expires_in_days * 86_400
    private val requested = Collections.synchronizedList(mutableListOf<String>())
    private val server = LoopbackServer(::handle)

    /** Paths (with query) requested so far, oldest first. */
    val requestedPaths: List<String> get() = synchronized(requested) { requested.toList() }

    fun start(): String = server.start()

    fun stop() = server.stop()

    /** scheme://host:port without a trailing slash, as the app's Xtream base URL. */
    private val base get() = server.baseUrl.trimEnd('/')

    private fun logoUrl(name: String?) = name?.takeIf { it.isNotBlank() }?.let { "$base/logos/$it" } ?: ""

    private fun categoryName(categories: List<Category>?, id: String) = categories.orEmpty().firstOrNull { it.id == id }?.name.orEmpty()

    private fun validCredentials(username: String?, password: String?) =
        username == data.account.username && password == data.account.password

    private fun handle(exchange: HttpExchange) {
        requested += exchange.requestURI.toString()
        val path = exchange.requestURI.path
        val query = exchange.queryParams()
        val segments = path.trim('/').split('/')
        when {
            path == "/player_api.php" -> playerApi(exchange, query)
            path == "/get.php" ->
                if (validCredentials(query["username"], query["password"])) {
                    exchange.sendText(200, m3u(query["type"] ?: "m3u_plus", query["output"]), M3U_TYPE)
                } else {
                    exchange.sendText(401, "Invalid credentials")
                }
            path == "/playlist.m3u" -> exchange.sendText(200, m3u("m3u_plus", null), M3U_TYPE)
            segments.size == 2 && segments[0] == "logos" -> serveLogo(exchange, segments[1])
            segments.size == 4 && segments[0] in setOf("live", "movie", "series") -> serveStream(exchange, segments)
            else -> exchange.sendText(404, "Not found")
        }
    }

    // ── M3U ─────────────────────────────────────────────────────────────

    private fun m3u(type: String, output: String?): String {
        val user = data.account.username
        val pass = data.account.password
        val liveExt = if (output == "m3u8" || output == "hls") "m3u8" else "ts"
        val plus = type == "m3u_plus"
        val text = StringBuilder("#EXTM3U\n")
        fun entry(name: String, logo: String?, group: String, url: String, tvgId: String = "") {
            text.append("#EXTINF:-1")
            if (plus) text.append(" tvg-id=\"$tvgId\" tvg-name=\"$name\" tvg-logo=\"${logoUrl(logo)}\" group-title=\"$group\"")
            text.append(",").append(name).append('\n').append(url).append('\n')
        }
        live.forEach { entry(it.name, it.logo, categoryName(data.categories.live, it.category_id), "$base/live/$user/$pass/${it.id}.$liveExt", "ch${it.id}") }
        vod.forEach { entry(it.name, it.logo, categoryName(data.categories.vod, it.category_id), "$base/movie/$user/$pass/${it.id}.${it.ext ?: "mp4"}") }
        series.forEach { show ->
            show.seasons.orEmpty().entries.sortedBy { it.key.toIntOrNull() }.forEach { (season, list) ->
                list.sortedBy { it.episode_num }.forEach { ep ->
                    val name = "%s S%02dE%02d".format(show.name, season.toInt(), ep.episode_num)
                    entry(name, show.cover, categoryName(data.categories.series, show.category_id), "$base/series/$user/$pass/${ep.id}.${ep.ext ?: "mp4"}")
                }
            }
        }
        return text.toString()
    }

    // ── player_api.php ──────────────────────────────────────────────────

    private fun playerApi(exchange: HttpExchange, query: Map<String, String>) {
        if (!validCredentials(query["username"], query["password"])) {
            return exchange.sendJson(200, mapOf("user_info" to mapOf("auth" to 0)))
        }
        val categoryId = query["category_id"]
        fun <T> List<T>.inCategory(id: (T) -> String) = if (categoryId == null) this else filter { id(it) == categoryId }
        val answer: Any = when (query["action"]) {
            null -> accountInfo()
            "get_live_categories" -> categoryRows(data.categories.live)
            "get_vod_categories" -> categoryRows(data.categories.vod)
            "get_series_categories" -> categoryRows(data.categories.series)
            "get_live_streams" -> live.inCategory { it.category_id }.mapIndexed { i, it ->
                mapOf(
                    "num" to i + 1, "name" to it.name, "stream_type" to "live", "stream_id" to it.id,
                    "stream_icon" to logoUrl(it.logo), "epg_channel_id" to "ch${it.id}", "category_id" to it.category_id,
                )
            }
            "get_vod_streams" -> vod.inCategory { it.category_id }.mapIndexed { i, it ->
                mapOf(
                    "num" to i + 1, "name" to it.name, "stream_type" to "movie", "stream_id" to it.id,
                    "stream_icon" to logoUrl(it.logo), "added" to (it.added ?: 0).toString(),
                    "category_id" to it.category_id, "container_extension" to (it.ext ?: "mp4"),
                )
            }
            "get_series" -> series.inCategory { it.category_id }.mapIndexed { i, it ->
                mapOf(
                    "num" to i + 1, "name" to it.name, "series_id" to it.id, "cover" to logoUrl(it.cover),
                    "plot" to it.plot, "last_modified" to (it.last_modified ?: 0).toString(),
                    "episode_run_time" to it.episode_run_time?.toString(), "category_id" to it.category_id,
                )
            }
            "get_series_info" -> seriesInfo(query["series_id"])
            "get_vod_info" -> vodInfo(query["vod_id"])
            "get_short_epg" -> shortEpg(query["stream_id"], query["limit"]?.toIntOrNull() ?: 4)
            else -> return exchange.sendJson(400, mapOf("error" to "unknown action"))
        }
        exchange.sendJson(200, answer)
    }

    private fun accountInfo(): Map<String, Any> {
        val now = System.currentTimeMillis()
        val account = data.account
        return mapOf(
            "user_info" to mapOf(
                "username" to account.username, "password" to account.password, "message" to "", "auth" to 1,
                "status" to if (expDate * 1000 <= now) "Expired" else account.status,
                "exp_date" to expDate.toString(), "is_trial" to "0", "active_cons" to "0",
                "max_connections" to (account.max_connections ?: 1).toString(),
                "allowed_output_formats" to listOf("m3u8", "ts"),
            ),
            "server_info" to mapOf(
                "url" to "127.0.0.1", "port" to base.substringAfterLast(':'), "server_protocol" to "http",
                "timezone" to "UTC", "timestamp_now" to now / 1000, "time_now" to utcPattern("yyyy-MM-dd HH:mm:ss", now),
            ),
        )
    }

    private fun categoryRows(categories: List<Category>?) =
        categories.orEmpty().map { mapOf("category_id" to it.id, "category_name" to it.name, "parent_id" to 0) }

    private fun duration(seconds: Long) = "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)

    private fun seriesInfo(seriesId: String?): Map<String, Any?> {
        val show = series.firstOrNull { it.id.toString() == seriesId }
            ?: return mapOf("seasons" to emptyList<Any>(), "info" to emptyList<Any>(), "episodes" to emptyList<Any>())
        val seasons = show.seasons.orEmpty().entries.sortedBy { it.key.toIntOrNull() }
        val runSeconds = show.episode_run_time?.times(60)
        return mapOf(
            "seasons" to seasons.map { (season, list) ->
                mapOf("season_number" to season.toInt(), "name" to "Temporada $season", "episode_count" to list.size)
            },
            "info" to mapOf(
                "name" to show.name, "cover" to logoUrl(show.cover), "plot" to show.plot.orEmpty(),
                "youtube_trailer" to show.trailer.orEmpty(), "episode_run_time" to show.episode_run_time?.toString(),
                "duration_secs" to runSeconds?.toString(), "duration" to runSeconds?.let(::duration),
                "category_id" to show.category_id, "last_modified" to (show.last_modified ?: 0).toString(),
            ),
            "episodes" to seasons.associate { (season, list) ->
                season to list.sortedBy { it.episode_num }.map { ep ->
                    mapOf(
                        "id" to ep.id.toString(), "episode_num" to ep.episode_num, "title" to ep.title,
                        "container_extension" to (ep.ext ?: "mp4"), "season" to season.toInt(),
                        "info" to mapOf("duration_secs" to (ep.duration_secs ?: runSeconds ?: 0)),
                    )
                }
            },
        )
    }

    private fun vodInfo(vodId: String?): Map<String, Any?> {
        val movie = vod.firstOrNull { it.id.toString() == vodId }
            ?: return mapOf("info" to emptyList<Any>(), "movie_data" to emptyList<Any>())
        return mapOf(
            "info" to mapOf(
                "name" to movie.name, "movie_image" to logoUrl(movie.logo), "plot" to movie.plot.orEmpty(),
                "youtube_trailer" to movie.trailer.orEmpty(), "duration_secs" to movie.duration_secs,
                "duration" to movie.duration_secs?.let(::duration),
            ),
            "movie_data" to mapOf(
                "stream_id" to movie.id, "name" to movie.name, "added" to (movie.added ?: 0).toString(),
                "category_id" to movie.category_id, "container_extension" to (movie.ext ?: "mp4"),
                "stream_icon" to logoUrl(movie.logo),
            ),
        )
    }

    /**
     * The channel's programmes repeat back to back from 00:00 UTC; the answer is the one on air now
     * and those after it, up to [limit], titles and descriptions in base64.
     */
    private fun shortEpg(streamId: String?, limit: Int): Map<String, Any> {
        val channel = live.firstOrNull { it.id.toString() == streamId }
        val programmes = channel?.epg.orEmpty().filter { it.minutes > 0 }
        if (channel == null || programmes.isEmpty()) return mapOf("epg_listings" to emptyList<Any>())
        val now = System.currentTimeMillis() / 1000
        val cycle = programmes.sumOf { it.minutes * 60 }
        var start = now - Math.floorMod(now - Math.floorDiv(now, 86_400L) * 86_400L, cycle)
        val listings = mutableListOf<Map<String, String>>()
        var index = 0
        while (listings.size < limit) {
            val programme = programmes[index % programmes.size]
            val stop = start + programme.minutes * 60
            if (stop > now) {
                listings += mapOf(
                    "id" to "${channel.id}${start}", "epg_id" to "ch${channel.id}", "channel_id" to "ch${channel.id}",
                    "title" to base64(programme.title), "description" to base64(programme.description.orEmpty()),
                    "lang" to "pt", "start" to utcPattern("yyyy-MM-dd HH:mm:ss", start * 1000),
                    "end" to utcPattern("yyyy-MM-dd HH:mm:ss", stop * 1000),
                    "start_timestamp" to start.toString(), "stop_timestamp" to stop.toString(),
                )
            }
            start = stop
            index++
        }
        return mapOf("epg_listings" to listings)
    }

    private fun base64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8))

    // ── Files ───────────────────────────────────────────────────────────

    /**
     * /live|movie|series/<user>/<pass>/<id>.<ext>; the live form may end in a bare dot
     * ("<id>."), as the app builds it. Live answers an MPEG-TS of silent audio, movies and
     * episodes an MP4 `ftyp` box, followed, when the catalogue gives their duration, by a silent
     * audio track of that many one-second samples, so a player learns the duration and plays it.
     */
    private fun serveStream(exchange: HttpExchange, segments: List<String>) {
        if (!validCredentials(segments[1], segments[2])) return exchange.sendText(403, "Forbidden")
        // Everything from the first dot on is dropped, so a live URL ending in .m3u8 still gets
        // MPEG-TS bytes rather than the HLS playlist text that the .m3u8 form names on a real
        // provider.
        val id = segments[3].substringBefore('.').toLongOrNull()
        val known = when (segments[0]) {
            "live" -> live.any { it.id == id }
            "movie" -> vod.any { it.id == id }
            else -> episodes.any { it.id == id }
        }
        if (!known) return exchange.sendText(404, "Not found")
        if (segments[0] == "live") {
            // The body ends after LIVE_SECONDS of audio, so a player reaches the end of the
            // channel, unlike a real live channel, which keeps sending.
            exchange.send(200, silentTransportStream(LIVE_SECONDS), "video/mp2t")
        } else {
            val ftyp = ByteArrayOutputStream().also { out ->
                DataOutputStream(out).apply {
                    writeInt(24); writeBytes("ftyp"); writeBytes("isom"); writeInt(0x200); writeBytes("isom"); writeBytes("mp41")
                }
            }.toByteArray()
            val seconds = when (segments[0]) {
                "movie" -> vod.first { it.id == id }.duration_secs
                else -> series.firstNotNullOfOrNull { show ->
                    show.seasons.orEmpty().values.flatten().firstOrNull { it.id == id }
                        ?.let { it.duration_secs ?: show.episode_run_time?.times(60) }
                }
            }
            // When the catalogue gives no duration, the body is the 24-byte ftyp box alone, with
            // no moov or mdat, so a player finds no track to play, unlike a real provider's movie
            // or episode file.
            exchange.send(200, ftyp + (seconds?.let { silentTrack(it.toInt(), ftyp.size) } ?: ByteArray(0)), "video/mp4")
        }
    }

    /** `moov` (one AAC track, timescale 1 s, [seconds] samples of one byte) and its `mdat`, placed after [offset] bytes. */
    private fun silentTrack(seconds: Int, offset: Int): ByteArray {
        fun ints(vararg values: Int) = ByteBuffer.allocate(4 * values.size).apply { values.forEach { putInt(it) } }.array()
        fun box(type: String, vararg parts: ByteArray): ByteArray {
            val body = parts.fold(ByteArray(0)) { all, part -> all + part }
            return ints(8 + body.size) + type.toByteArray() + body
        }
        val matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
        // ES descriptor: AAC (0x40) audio stream, its config AAC LC, 44.1 kHz, mono.
        val esds = box("esds", ints(0), byteArrayOf(3, 22, 0, 1, 0, 4, 17, 0x40, 0x15) + ByteArray(11) + byteArrayOf(5, 2, 0x12, 8))
        fun moov(chunkOffset: Int) = box(
            "moov",
            box("mvhd", ints(0, 0, 0, 1, seconds, 0x10000), byteArrayOf(1, 0), ByteArray(10), matrix, ByteArray(24), ints(2)),
            box(
                "trak",
                box("tkhd", ints(7, 0, 0, 1, 0, seconds, 0, 0, 0), byteArrayOf(1, 0, 0, 0), matrix, ints(0, 0)),
                box(
                    "mdia",
                    box("mdhd", ints(0, 0, 0, 1, seconds, 0x55C40000)),
                    box("hdlr", ints(0, 0), "soun".toByteArray(), ByteArray(13)),
                    box(
                        "minf",
                        box("smhd", ints(0, 0)),
                        box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))),
                        box(
                            "stbl",
                            box("stsd", ints(0, 1), box("mp4a", ints(0, 1, 0, 0, 0x10010, 0, 44_100 shl 16), esds)),
                            box("stts", ints(0, 1, seconds, 1)),
                            box("stsc", ints(0, 1, 1, seconds, 1)),
                            box("stsz", ints(0, 1, seconds)),
                            box("stco", ints(0, 1, chunkOffset)),
                        ),
                    ),
                ),
            ),
        )
        val moovSize = moov(0).size
        return moov(offset + moovSize + 8) + box("mdat", ByteArray(seconds))
    }

    /**
     * An MPEG-TS (PAT, PMT, then one PES per frame) carrying [seconds] of silent AAC LC audio in
     * ADTS frames, 44.1 kHz mono: what a player reads from a live channel.
     */
    private fun silentTransportStream(seconds: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val continuity = mutableMapOf<Int, Int>()
        fun packet(pid: Int, payload: ByteArray) {
            val counter = continuity.merge(pid, 0) { old, _ -> (old + 1) and 0x0F }!!
            val packet = ByteArray(188) { 0xFF.toByte() }
            packet[0] = 0x47
            packet[1] = (0x40 or (pid shr 8)).toByte()
            packet[2] = pid.toByte()
            // Adaptation field with stuffing before the payload, which ends the packet.
            packet[3] = (0x30 or counter).toByte()
            packet[4] = (183 - payload.size).toByte()
            if (payload.size < 183) packet[5] = 0
            payload.copyInto(packet, 188 - payload.size)
            out.write(packet)
        }
        fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
        fun section(tableId: Int, idExtension: Int, body: ByteArray): ByteArray {
            val length = 5 + body.size + 4
            val head = bytes(tableId, 0xB0 or (length shr 8), length, idExtension shr 8, idExtension, 0xC1, 0, 0)
            // CRC-32/MPEG-2 over the section.
            var crc = -1
            (head + body).forEach { byte ->
                crc = crc xor ((byte.toInt() and 0xFF) shl 24)
                repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
            }
            return bytes(0) + head + body + bytes(crc ushr 24, crc ushr 16, crc ushr 8, crc)
        }
        packet(0, section(0, 1, bytes(0, 1, 0xF0, 0x00)))
        packet(0x1000, section(2, 1, bytes(0xE1, 0x00, 0xF0, 0x00, 0x0F, 0xE1, 0x00, 0xF0, 0x00)))
        val raw = bytes(0x01, 0x40, 0x20, 0x07)
        val frameLength = 7 + raw.size
        val adts = bytes(0xFF, 0xF1, 0x50, 0x40, frameLength shr 3, ((frameLength and 7) shl 5) or 0x1F, 0xFC) + raw
        repeat(seconds * 44_100 / 1024) { frame ->
            val pts = frame * 1024L * 90_000 / 44_100
            val header = bytes(
                0, 0, 1, 0xC0, 0, 8 + adts.size, 0x80, 0x80, 5,
                0x21 or ((pts shr 29).toInt() and 0x0E), (pts shr 22).toInt(), ((pts shr 14).toInt() and 0xFE) or 1,
                (pts shr 7).toInt(), ((pts shl 1).toInt() and 0xFE) or 1,
            )
            packet(0x100, header + adts)
        }
        return out.toByteArray()
    }

    /** A 1×1 PNG whose colour comes from the file name, for every logo/cover the catalogue names. */
    private fun serveLogo(exchange: HttpExchange, name: String) {
        val named = live.any { it.logo == name } || vod.any { it.logo == name } || series.any { it.cover == name }
        if (!named) return exchange.sendText(404, "Not found")
        val rgb = name.hashCode()
        val raw = byteArrayOf(0, (rgb shr 16).toByte(), (rgb shr 8).toByte(), rgb.toByte())
        val png = ByteArrayOutputStream()
        val out = DataOutputStream(png)
        fun chunk(type: String, body: ByteArray) {
            out.writeInt(body.size)
            val typed = type.toByteArray() + body
            out.write(typed)
            out.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk("IHDR", ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(1); writeInt(1); write(byteArrayOf(8, 2, 0, 0, 0)) } }.toByteArray())
        chunk("IDAT", ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> z.write(raw) } }.toByteArray())
        chunk("IEND", ByteArray(0))
        exchange.send(200, png.toByteArray(), "image/png")
    }

    private companion object {
        const val M3U_TYPE = "audio/x-mpegurl; charset=utf-8"
        /** Length of the audio a live channel answers. */
        const val LIVE_SECONDS = 10
    }
}
