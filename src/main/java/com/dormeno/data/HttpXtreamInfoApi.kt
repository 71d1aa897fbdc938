/*
 * Fetches descriptive metadata for Xtream-style stream URLs from the server's player_api.php
 * endpoint, running on the IO dispatcher. Each public method first splits the stream URL into base
 * URL, credentials and stream id with parseXtreamStreamUrl. It then builds a get_vod_info or
 * get_series_info query and reads the body through fetchVodInfoJson on the shared client. Finally
 * it picks fields out of the returned info or movie_data objects. Request and JSON errors inside
 * the fetch and parse steps, a null body and a missing required field all yield null.
 */
package com.dormeno.data

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.dormeno.parser.Channel
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * The default client gives each request 10-second connect and read timeouts and adds the
 * user-agent interceptor; callers may supply their own client instead.
 */
class HttpXtreamInfoApi(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .addInterceptor(getUserAgentInterceptor())
        .build(),
) : XtreamInfoApi {
    override suspend fun getSynopsis(url: String): String? = withContext(Dispatchers.IO) {
        val stream = parseXtreamStreamUrl(url) ?: return@withContext null
        // Username and password are URL-encoded as UTF-8 so reserved characters cannot split the
        // query, while the stream id is inserted exactly as parsed.
        val infoUrl =
            "${stream.baseUrl}/player_api.php?username=${URLEncoder.encode(stream.username, "UTF-8")}" +
                "&password=${URLEncoder.encode(stream.password, "UTF-8")}&action=get_vod_info&vod_id=${stream.streamId}"
        val body = try {
            client.fetchVodInfoJson(infoUrl)
        } catch (_: Exception) {
            return@withContext null
        }
        try {
            // A null body returns null, and an info object whose plot is missing or blank after
            // trimming also yields null.
            val root = JSONObject(body ?: return@withContext null)
            root.optJSONObject("info")
                ?.optString("plot", "")
                ?.trim()
                ?.takeIf(String::isNotBlank)
        } catch (_: Exception) {
            null
        }
    }

    override suspend fun getMovieDetails(url: String): XtreamMediaDetails? = withContext(Dispatchers.IO) {
        val stream = parseXtreamStreamUrl(url) ?: return@withContext null
        // Only URLs whose first path segment is movie qualify, e.g. /movie/user/pass/12.mp4; a URI
        // that fails to parse also gives null.
        if (runCatching { URI(url).path.trim('/').substringBefore('/') }.getOrNull() != "movie") {
            return@withContext null
        }
        fetchMediaDetails(stream, action = "get_vod_info", idParameter = "vod_id", id = stream.streamId)
    }

    override suspend fun getSeriesDetails(episodeUrl: String, seriesId: String): XtreamMediaDetails? =
        withContext(Dispatchers.IO) {
            val stream = parseXtreamStreamUrl(episodeUrl) ?: return@withContext null
            if (runCatching { URI(episodeUrl).path.trim('/').substringBefore('/') }.getOrNull() != "series") {
                return@withContext null
            }
            // The series id must be non-empty and all digits, so 42 passes while 42a or an empty
            // string returns null before any request is made.
            if (seriesId.isBlank() || !seriesId.all(Char::isDigit)) return@withContext null
            fetchMediaDetails(stream, action = "get_series_info", idParameter = "series_id", id = seriesId)
        }

    private suspend fun fetchMediaDetails(
        stream: XtreamStreamInfo,
        action: String,
        idParameter: String,
        id: String,
    ): XtreamMediaDetails? {
        // HttpUrl encodes each query parameter itself, so the credentials are added here without
        // manual escaping.
        val infoUrl = stream.baseUrl.toHttpUrl()
            .newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", stream.username)
            .addQueryParameter("password", stream.password)
            .addQueryParameter("action", action)
            .addQueryParameter(idParameter, id)
            .build()
        val body = try {
            client.fetchVodInfoJson(infoUrl.toString())
        } catch (_: Exception) {
            return null
        }
        return try {
            // A root that is not an object, or an info member that is missing or not an object,
            // ends in null through either the early return or the catch.
            val response = JsonParser.parseString(body ?: return null).asJsonObject
            val info = response.getAsJsonObject("info") ?: return null
            val synopsis = info.getAsString("plot").orEmpty().trim().takeIf(String::isNotBlank)
            val trailerUrl = normalizeYouTubeTrailerUrl(info.getAsString("youtube_trailer"))
            // Only positive whole-second values count, e.g. 5430 becomes (5430 + 30) / 60 = 91
            // minutes, while 0 or non-numeric text falls back to the textual duration.
            val durationSeconds = info.getAsString("duration_secs")
                ?.toLongOrNull()
                ?.takeIf { it > 0L }
            // Seconds are rounded to the nearest minute; otherwise fall back to the textual duration.
            val runtimeMinutes = durationSeconds
                ?.let { ((it + 30L) / 60L).toInt() }
                ?: parseRuntimeMinutes(info.getAsString("duration"))

            XtreamMediaDetails(
                synopsis = synopsis,
                trailerUrl = trailerUrl,
                durationMinutes = runtimeMinutes,
            )
        } catch (_: Exception) {
            null
        }
    }

    override suspend fun getVodChannel(url: String): Channel? = withContext(Dispatchers.IO) {
        val stream = parseXtreamStreamUrl(url) ?: return@withContext null
        val infoUrl =
            "${stream.baseUrl}/player_api.php?username=${URLEncoder.encode(stream.username, "UTF-8")}" +
                "&password=${URLEncoder.encode(stream.password, "UTF-8")}&action=get_vod_info&vod_id=${stream.streamId}"
        val body = try {
            client.fetchVodInfoJson(infoUrl)
        } catch (_: Exception) {
            return@withContext null
        }
        try {
            val root = JSONObject(body ?: return@withContext null)
            // A channel needs a movie_data object with a non-blank name; the logo prefers
            // movie_data.stream_icon, then info.movie_image, otherwise null.
            val movieData = root.optJSONObject("movie_data") ?: return@withContext null
            val info = root.optJSONObject("info")
            val title = movieData.optString("name").trim().takeIf(String::isNotBlank) ?: return@withContext null
            val logoUrl = movieData.optString("stream_icon").trim().takeIf(String::isNotBlank)
                ?: info?.optString("movie_image")?.trim()?.takeIf(String::isNotBlank)
            Channel(title, url, null, logoUrl)
        } catch (_: Exception) {
            null
        }
    }

    // Reads a member as a string, treating a missing or JSON null member as null.
    private fun JsonObject.getAsString(key: String): String? =
        get(key)?.takeUnless { it.isJsonNull }?.asString
}
