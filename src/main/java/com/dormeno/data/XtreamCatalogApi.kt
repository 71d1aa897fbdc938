/*
 * Sends Xtream player API actions through fetchXtreamJson and parses each reply with a Gson
 * JsonReader into app models: category maps, movie Channels, SeriesShow stubs, a SeriesShow with
 * seasons filled in, and Programme lists. Each fetch function catches any Exception and returns a
 * fallback instead: null, an empty list, or the caller's fallbackShow. The parsers walk the JSON
 * token by token, skip keys they do not use, and drop any entry that lacks a required field.
 * Playback URLs are built from the credentials' baseUrl, username and password, plus the item id
 * and container extension. Series load in two steps: stubs per category first, then
 * get_series_info with a stub passed in as fallbackShow.
 */
package com.dormeno.data

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.dormeno.epg.Programme
import com.dormeno.parser.Channel
import com.dormeno.player.Episode
import com.dormeno.player.SeriesShow
import okhttp3.OkHttpClient
import okio.ByteString.Companion.decodeBase64
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Xtream catalog loaders: VOD and series categories, streams, series info and short EPG.

suspend fun fetchXtreamVodCategories(
    client: OkHttpClient,
    credentials: XtreamCredentials
): LinkedHashMap<String, String>? =
    try {
        // Any exception from the request or from parseXtreamCategoryNames becomes null here, not
        // an empty map.
        fetchXtreamJson(client, credentials, "get_vod_categories", ::parseXtreamCategoryNames)
    } catch (e: Exception) {
        null
    }

suspend fun fetchXtreamSeriesCategories(
    client: OkHttpClient,
    credentials: XtreamCredentials
): LinkedHashMap<String, String>? =
    try {
        // Same as the VOD loader, but with the series category action.
        fetchXtreamJson(client, credentials, "get_series_categories", ::parseXtreamCategoryNames)
    } catch (e: Exception) {
        null
    }

suspend fun fetchXtreamVodStreamsOfCategory(
    client: OkHttpClient,
    credentials: XtreamCredentials,
    categoryId: String,
    categoryName: String
): List<Channel> =
    try {
        // categoryId goes straight into the action string; categoryName is never sent and is only
        // stamped on each parsed Channel. A null result and any exception both become an empty
        // list.
        fetchXtreamJson(
            client,
            credentials,
            "get_vod_streams&category_id=$categoryId"
        ) { parseXtreamVodStreams(it, categoryName, credentials) }.orEmpty()
    } catch (e: Exception) {
        emptyList()
    }

suspend fun fetchXtreamSeriesStubsOfCategory(
    client: OkHttpClient,
    credentials: XtreamCredentials,
    categoryId: String,
    categoryName: String
): List<SeriesShow> =
    try {
        // Same fallback rule as the VOD stream loader: a null result or an exception gives an
        // empty list.
        fetchXtreamJson(
            client,
            credentials,
            "get_series&category_id=$categoryId"
        ) { parseXtreamSeriesStubs(it, categoryName) }.orEmpty()
    } catch (e: Exception) {
        emptyList()
    }

suspend fun fetchXtreamSeriesInfo(
    client: OkHttpClient,
    credentials: XtreamCredentials,
    seriesId: String,
    fallbackShow: SeriesShow
): SeriesShow =
    try {
        // The elvis after the catch covers both a null parse result and an exception, so the
        // caller always gets a show back, at worst the stub it passed in.
        fetchXtreamJson(
            client,
            credentials,
            "get_series_info&series_id=$seriesId"
        ) { parseXtreamSeriesInfo(it, credentials, fallbackShow) }
    } catch (e: Exception) {
        null
    } ?: fallbackShow

suspend fun fetchXtreamShortEpg(
    client: OkHttpClient,
    credentials: XtreamCredentials,
    streamId: String,
    channelUrl: String,
    limit: Int = 4
): List<Programme> =
    try {
        // channelUrl, not streamId, becomes each Programme's channelId, so the listings attach to
        // the channel they were requested for.
        fetchXtreamJson(
            client,
            credentials,
            "get_short_epg&stream_id=$streamId&limit=$limit"
        ) { parseXtreamShortEpg(it, channelUrl) }.orEmpty()
    } catch (e: Exception) {
        emptyList()
    }

/**
 * Expects a top-level array of movie objects; fields are read with nextString, which Gson also
 * accepts for JSON numbers, returning their text.
 */
fun parseXtreamVodStreams(
    reader: JsonReader,
    categoryName: String,
    credentials: XtreamCredentials
): List<Channel> {
    val items = mutableListOf<Channel>()
    reader.beginArray()
    while (reader.hasNext()) {
        // These are reset for each array element, so a missing field in one object never inherits
        // a value from the previous one.
        var streamIdToken: String? = null
        var name: String? = null
        var logoUrl: String? = null
        var extension: String? = null
        // added is in epoch seconds; a non-numeric or non-positive value gives null, otherwise it
        // is scaled to millis, e.g. 1700000000 becomes 1700000000000.
        var addedAtMillis: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "stream_id" -> streamIdToken = reader.nextString()
                "name" -> name = reader.nextString()
                "stream_icon" -> logoUrl = reader.nextString().ifBlank { null }
                "container_extension" -> extension = reader.nextString().ifBlank { null }
                "added" -> addedAtMillis =
                    reader.nextString().toLongOrNull()?.takeIf { it > 0 }?.times(1000)
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // stream_id must parse as a Long; an item with an unparseable id or without a name is
        // dropped without error.
        val streamId = streamIdToken?.toLongOrNull()
        if (name != null && streamId != null) {
            // Gives {baseUrl}/movie/{username}/{password}/{id}.{ext}, with mp4 used when
            // container_extension is missing or blank.
            val url = "${credentials.baseUrl}/movie/${credentials.username}/" +
                "${credentials.password}/$streamId.${extension ?: "mp4"}"
            items.add(Channel(name, url, categoryName, logoUrl, addedAtMillis))
        }
    }
    reader.endArray()
    return items
}

/**
 * Builds stubs with empty seasons; the key is xtream-series: followed by the raw series_id text,
 * which, unlike VOD ids, is not checked to be numeric.
 */
fun parseXtreamSeriesStubs(reader: JsonReader, categoryName: String): List<SeriesShow> {
    val items = mutableListOf<SeriesShow>()
    reader.beginArray()
    while (reader.hasNext()) {
        var seriesIdToken: String? = null
        var name: String? = null
        var cover: String? = null
        var lastModifiedMillis: Long? = null
        var plot: String? = null
        var runtimeMinutes: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "series_id" -> seriesIdToken = reader.nextString()
                "name" -> name = reader.nextString()
                "cover" -> cover = reader.nextString().ifBlank { null }
                "last_modified" -> lastModifiedMillis =
                    reader.nextString().toLongOrNull()?.takeIf { it > 0 }?.times(1000)
                "plot" -> plot = if (reader.peek() == JsonToken.NULL) {
                    // plot and episode_run_time can be JSON null, and nextString would throw on a
                    // null token, so the null is consumed with nextNull first.
                    reader.nextNull()
                    null
                } else {
                    reader.nextString().trim().ifBlank { null }
                }
                "episode_run_time" -> runtimeMinutes = if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    null
                } else {
                    parseRuntimeMinutes(reader.nextString())
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // Only name and series_id are required; a blank cover becomes a null logoUrl.
        if (name != null && seriesIdToken != null) {
            items.add(
                SeriesShow(
                    key = "xtream-series:$seriesIdToken",
                    title = name,
                    category = categoryName,
                    logoUrl = cover,
                    seasons = emptyMap(),
                    addedAt = lastModifiedMillis,
                    synopsis = plot,
                    durationMinutes = runtimeMinutes
                )
            )
        }
    }
    reader.endArray()
    return items
}

/**
 * Only the episodes object is read, with season numbers as keys and episode arrays as values;
 * every other show field comes from fallbackShow.
 */
fun parseXtreamSeriesInfo(
    reader: JsonReader,
    credentials: XtreamCredentials,
    fallbackShow: SeriesShow
): SeriesShow {
    val episodesBySeason = sortedMapOf<Int, MutableList<Episode>>()
    reader.beginObject()
    while (reader.hasNext()) {
        when (reader.nextName()) {
            "episodes" -> {
                // When episodes is not an object, for example an array or null, it is skipped and
                // no seasons are added from it.
                if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                    reader.skipValue()
                    continue
                }
                reader.beginObject()
                while (reader.hasNext()) {
                    val seasonKey = reader.nextName()
                    // A season's array must be consumed even when its key is not numeric, so it is
                    // parsed under season 0 and then discarded by the check below.
                    val season = seasonKey.toIntOrNull() ?: 0
                    val episodes = parseXtreamSeasonEpisodes(
                        reader, credentials, season, fallbackShow.addedAt
                    )
                    if (seasonKey.toIntOrNull() != null && episodes.isNotEmpty()) {
                        // The sorted map orders seasons numerically, e.g. keys 10, 2, 1 come out
                        // as 1, 2, 10 rather than in text order; a repeated season key appends to
                        // the same list.
                        episodesBySeason.getOrPut(season) { mutableListOf() }.addAll(episodes)
                    }
                }
                reader.endObject()
            }
            else -> reader.skipValue()
        }
    }
    reader.endObject()
    // With no usable episodes, the stub is returned unchanged, still with empty seasons.
    if (episodesBySeason.isEmpty()) return fallbackShow
    // Episodes are sorted by number within each season; sortedBy is stable, so equal numbers keep
    // the server's order.
    return fallbackShow.copy(
        seasons = episodesBySeason.mapValues { (_, episodes) ->
            episodes.sortedBy { it.episodeNumber }
        }
    )
}

/**
 * The season comes from the enclosing map key, not from the episode object, and every episode
 * takes the show's addedAt as its own.
 */
private fun parseXtreamSeasonEpisodes(
    reader: JsonReader,
    credentials: XtreamCredentials,
    season: Int,
    showAddedAt: Long?
): List<Episode> {
    val items = mutableListOf<Episode>()
    reader.beginArray()
    while (reader.hasNext()) {
        var episodeIdToken: String? = null
        var extension: String? = null
        var episodeNumber: Int? = null
        var title: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "id" -> episodeIdToken = reader.nextString()
                "container_extension" -> extension = reader.nextString().ifBlank { null }
                "episode_num" -> episodeNumber = readFlexibleInt(reader)
                "title" -> title = reader.nextString()
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        val episodeId = episodeIdToken?.toLongOrNull()
        // An episode needs a numeric id, an episode_num readable as an Int, and a title; otherwise
        // it is dropped.
        if (episodeId != null && episodeNumber != null && title != null) {
            val url = "${credentials.baseUrl}/series/${credentials.username}/" +
                "${credentials.password}/$episodeId.${extension ?: "mp4"}"
            // The same URL is passed as both of the first two Episode arguments.
            items.add(Episode(url, url, season, episodeNumber, title, showAddedAt))
        }
    }
    reader.endArray()
    return items
}

// episode_num may arrive as a string or as a number.
private fun readFlexibleInt(reader: JsonReader): Int? = when (reader.peek()) {
    JsonToken.STRING -> reader.nextString().toIntOrNull()
    // nextInt throws for a non-integral number such as 2.5; the enclosing fetch catches that and
    // returns fallbackShow.
    JsonToken.NUMBER -> reader.nextInt()
    else -> {
        reader.skipValue()
        null
    }
}

/**
 * Reads the epg_listings array from the top-level object; the start and stop values are
 * epoch-second strings.
 */
fun parseXtreamShortEpg(reader: JsonReader, channelUrl: String): List<Programme> {
    val programmes = mutableListOf<Programme>()
    reader.beginObject()
    while (reader.hasNext()) {
        when (reader.nextName()) {
            "epg_listings" -> {
                reader.beginArray()
                while (reader.hasNext()) {
                    var encodedTitle: String? = null
                    var startTimestamp: Long? = null
                    var endTimestamp: Long? = null
                    var encodedDescription: String? = null
                    reader.beginObject()
                    while (reader.hasNext()) {
                        when (reader.nextName()) {
                            "title" -> encodedTitle = reader.nextString()
                            "start_timestamp" -> startTimestamp = reader.nextString().toLongOrNull()
                            "stop_timestamp" -> endTimestamp = reader.nextString().toLongOrNull()
                            "description" -> encodedDescription = reader.nextString()
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                    // The title is decoded before the check, so a title that decodes to blank
                    // drops the programme.
                    val title = encodedTitle?.let(::decodeXtreamEpgText)
                    if (title != null && startTimestamp != null && endTimestamp != null) {
                        programmes.add(
                            Programme(
                                channelId = channelUrl,
                                title = title,
                                start = formatAsXmltvUtc(startTimestamp),
                                stop = formatAsXmltvUtc(endTimestamp),
                                description = encodedDescription?.let(::decodeXtreamEpgText)
                            )
                        )
                    }
                }
                reader.endArray()
            }
            else -> reader.skipValue()
        }
    }
    reader.endObject()
    return programmes
}

// Decodes base64 EPG text, falling back to the raw value; blank results become null.
private fun decodeXtreamEpgText(value: String): String? {
    // Okio's decodeBase64 returns null for text that is not valid base64, and in that case the raw
    // value is kept.
    val decoded = value.decodeBase64()?.utf8() ?: value
    return decoded.trim().ifBlank { null }
}

private fun formatAsXmltvUtc(epochSeconds: Long): String =
    SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date(epochSeconds * 1000)) + " +0000"
