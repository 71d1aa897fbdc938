package com.dormeno.data

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.dormeno.parser.Channel
import java.net.URI
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches live channels from the Xtream `player_api` as [Channel] entries,
 * or null on failure.
 */
suspend fun fetchXtreamLiveChannels(
    client: OkHttpClient,
    credentials: XtreamCredentials
): List<Channel>? {
    return try {
        // Categories come first because stream parsing needs their names and order. If this fetch
        // fails, the whole result is null.
        val categoryNames = fetchXtreamJson(client, credentials, "get_live_categories", ::parseXtreamCategoryNames)
            ?: return null
        // A failed stream fetch returns null here rather than an empty list.
        fetchXtreamJson(client, credentials, "get_live_streams") { reader ->
            parseXtreamLiveStreams(reader, categoryNames, credentials)
        }
    } catch (_: Exception) {
        null
    }
}

/**
 * Fetches the subscription expiry (`user_info.exp_date`, a Unix timestamp)
 * from the account-info response and returns it as an ISO-8601 instant,
 * or null when it is unavailable or the request fails.
 */
suspend fun fetchXtreamAccountExpiry(
    client: OkHttpClient,
    credentials: XtreamCredentials
): String? {
    return try {
        val url = "${credentials.baseUrl}/player_api.php?username=" +
            "${credentials.username}&password=${credentials.password}"
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) return null
            val body = response.body ?: return null
            JsonReader(body.charStream()).use { reader -> parseXtreamAccountExpiry(reader) }
        }
    } catch (_: Exception) {
        null
    }
}

/**
 * Reads `user_info.auth` and `user_info.status` from the account-info
 * response. Returns null when the request fails or `auth` is missing.
 */
suspend fun fetchXtreamAccountAuthStatus(
    client: OkHttpClient,
    credentials: XtreamCredentials
): XtreamAccountAuthStatus? {
    return try {
        val url = "${credentials.baseUrl}/player_api.php?username=" +
            "${credentials.username}&password=${credentials.password}"
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) return null
            val body = response.body ?: return null
            JsonReader(body.charStream()).use { reader -> parseXtreamAccountAuthStatus(reader) }
        }
    } catch (_: Exception) {
        null
    }
}

/** Streaming parser for the account-info response's `user_info` block. */
fun parseXtreamAccountAuthStatus(reader: JsonReader): XtreamAccountAuthStatus? {
    var auth: Boolean? = null
    var status: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
        when (reader.nextName()) {
            "user_info" -> {
                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        // `auth` may be a number, string or boolean.
                        "auth" -> auth = when (reader.peek()) {
                            // Any number other than 1 counts as false, and any string other than
                            // "1" does too.
                            JsonToken.NUMBER -> reader.nextInt() == 1
                            JsonToken.STRING -> reader.nextString() == "1"
                            JsonToken.BOOLEAN -> reader.nextBoolean()
                            else -> {
                                // A null or other token leaves auth null, so the function returns
                                // null.
                                reader.skipValue()
                                null
                            }
                        }
                        "status" -> status = if (reader.peek() == JsonToken.NULL) {
                            reader.nextNull()
                            null
                        } else {
                            reader.nextString()
                        }
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
            }
            else -> reader.skipValue()
        }
    }
    reader.endObject()
    // Status may be null even when auth is present.
    return auth?.let { XtreamAccountAuthStatus(it, status) }
}

/** Streaming parser for the account-info response's `user_info` block. */
fun parseXtreamAccountExpiry(reader: JsonReader): String? {
    var expiry: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
        when (reader.nextName()) {
            "user_info" -> {
                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "exp_date" -> expiry = if (reader.peek() == JsonToken.NULL) {
                            reader.nextNull()
                            null
                        } else {
                            // JsonReader.nextString also reads NUMBER tokens, so a numeric or
                            // quoted exp_date both work.
                            reader.nextString()
                        }
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
            }

            else -> reader.skipValue()
        }
    }
    reader.endObject()
    // Values that are missing or not numeric give null. Seconds are multiplied by 1000 because
    // Date takes milliseconds.
    val epochSeconds = (expiry ?: return null).toLongOrNull() ?: return null
    // The zone is UTC, so the literal 'Z' suffix is accurate.
    val instant = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(epochSeconds * 1000))
    return instant
}

/**
 * execute() runs synchronously. A non-2xx status or a missing body gives null, and exceptions
 * reach the caller.
 */
fun <T> fetchXtreamJson(
    client: OkHttpClient,
    credentials: XtreamCredentials,
    action: String,
    parse: (JsonReader) -> T
): T? {
    // The credentials are encoded, so a reserved character such as "&" stays inside its value.
    val url = "${credentials.baseUrl}/player_api.php?username=" +
        "${URLEncoder.encode(credentials.username, "UTF-8")}&password=" +
        "${URLEncoder.encode(credentials.password, "UTF-8")}&action=$action"
    client.newCall(Request.Builder().url(url).build()).execute().use { response ->
        if (!response.isSuccessful) return null
        val body = response.body ?: return null
        // Parse straight from the response stream.
        return JsonReader(body.charStream()).use(parse)
    }
}

/** Reads a string, or null for a JSON null, which nextString refuses. */
private fun JsonReader.nextStringOrNull(): String? =
    if (peek() == JsonToken.NULL) {
        nextNull()
        null
    } else {
        nextString()
    }

/** Streaming parser for the `[{"category_id":"1","category_name":"News"}, ...]` response. */
fun parseXtreamCategoryNames(reader: JsonReader): LinkedHashMap<String, String> {
    val names = linkedMapOf<String, String>()
    reader.beginArray()
    while (reader.hasNext()) {
        var categoryId: String? = null
        var categoryName: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "category_id" -> categoryId = reader.nextStringOrNull()
                "category_name" -> categoryName = reader.nextStringOrNull()
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // Entries without an id or name are skipped. A repeated id keeps its first position but
        // takes the later name.
        if (categoryId != null && categoryName != null) names[categoryId] = categoryName.trim()
    }
    reader.endArray()
    return names
}

/** Streaming parser for the `[{"stream_id":1,"name":"…","stream_icon":"…","category_id":"1"}, ...]` response. */
fun parseXtreamLiveStreams(
    reader: JsonReader,
    categoryNames: Map<String, String>,
    credentials: XtreamCredentials
): List<Channel> {
    // Empty buckets are created in category order, so the output follows category order rather
    // than stream order.
    val channels = categoryNames.keys.associateWithTo(linkedMapOf()) { mutableListOf<Channel>() }
    val others = mutableListOf<Channel>()
    reader.beginArray()
    while (reader.hasNext()) {
        var streamId: String? = null
        var name: String? = null
        var icon: String? = null
        var categoryId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "stream_id" -> streamId = reader.nextStringOrNull()
                "name" -> name = reader.nextStringOrNull()
                "stream_icon" -> icon = reader.nextStringOrNull()?.takeUnless { it.isBlank() }
                "category_id" -> categoryId = reader.nextStringOrNull()
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // Entries without a numeric stream_id or a name are dropped.
        val id = streamId?.toLongOrNull() ?: continue
        val streamName = name ?: continue
        // For example, stream 145 with extension "ts" gives "<baseUrl>/live/<user>/<pass>/145.ts".
        val url = "${credentials.baseUrl}/live/${credentials.username}/" +
            "${credentials.password}/$id.${credentials.outputExtension}"
        val channel = Channel(
            name = streamName,
            url = url,
            group = categoryId?.let { categoryNames[it] },
            logoUrl = icon
        )
        (categoryId?.let { channels[it] } ?: others).add(channel)
    }
    reader.endArray()
    // Ordered by category; channels without a known category come last.
    return channels.values.flatten() + others
}

/**
 * Merges Xtream live channels with M3U channels. An M3U entry is dropped only
 * when its URL looks like a live stream (no `/movie/` or `/series/` segment)
 * and its trailing numeric ID already appears among the live channels.
 */
fun mergeLiveChannelsWithM3u(liveChannels: List<Channel>, m3uChannels: List<Channel>): List<Channel> {
    // With no live channels, the M3U list is returned unchanged.
    if (liveChannels.isEmpty()) return m3uChannels
    // Live URLs without a numeric tail add no ID.
    val liveIds = liveChannels.mapNotNullTo(HashSet()) { extractTrailingId(it.url) }
    val extras = m3uChannels.filter { channel ->
        if (!isPlausiblyLiveUrl(channel.url)) return@filter true
        // Entries without a trailing ID are kept.
        extractTrailingId(channel.url)?.let { it !in liveIds } ?: true
    }
    // Live channels come first, then the remaining M3U entries in their original order.
    return liveChannels + extras
}

/** The numeric ID at the end of a URL ("…/live/u/p/145.ts" → 145), if any. */
private fun extractTrailingId(url: String): Long? =
    url.substringAfterLast('/').substringBefore('.').toLongOrNull()

/** False for unparsable URLs and for paths with a `movie` or `series` segment. */
private fun isPlausiblyLiveUrl(url: String): Boolean {
    val segments = try {
        // An opaque URI has a null path and counts as not live.
        URI(url).path?.trim('/')?.split("/") ?: return false
    } catch (_: Exception) {
        return false
    }
    // Whole segments are matched, so "movies" does not match.
    return segments.none { it.equals("movie", ignoreCase = true) || it.equals("series", ignoreCase = true) }
}
