package com.dormeno.data

import com.google.gson.stream.JsonReader
import okhttp3.OkHttpClient

/** Key used to look up a series in the `last_modified` map: normalized category and title joined by "::". */
fun buildSeriesRecencyKey(category: String, title: String): String =
    normalizeForSearch(category) + "::" + normalizeForSearch(title)

/**
 * Fetches "date added" for Movies (get_vod_streams → `added`) and
 * Series (get_series → `last_modified`, keyed by
 * category-name+series-title). A request that yields nothing counts as
 * an empty map; returns null when both are empty or on any failure.
 */
suspend fun fetchXtreamVodAddedDates(
    client: OkHttpClient,
    credentials: XtreamCredentials,
): VodAddedDates? {
    return try {
        // A failed or empty movie request becomes an empty map, so series dates are still fetched.
        val movieAdded = fetchXtreamJson(client, credentials, "get_vod_streams") { reader ->
            parseXtreamMovieAddedDates(reader)
        } ?: emptyMap()
        val categoryNames = fetchXtreamJson(client, credentials, "get_series_categories") { reader ->
            parseXtreamCategoryNames(reader)
        } ?: emptyMap()
        // Series keys use the category name, so without names every entry would be dropped; the
        // get_series request is skipped.
        val seriesLastModified = if (categoryNames.isEmpty()) {
            emptyMap()
        } else {
            fetchXtreamJson(client, credentials, "get_series") { reader ->
                parseXtreamSeriesLastModified(reader, categoryNames)
            } ?: emptyMap()
        }
        // Null only when both maps are empty. One empty side still yields a result.
        if (movieAdded.isEmpty() && seriesLastModified.isEmpty()) null
        else VodAddedDates(movieAdded, seriesLastModified)
    } catch (e: Exception) {
        // An exception from any request or parse discards both maps, even one already fetched.
        null
    }
}

/** Entries without a usable `stream_id`/`added` (missing, 0 or less, non-numeric) are skipped. */
fun parseXtreamMovieAddedDates(reader: JsonReader): Map<Long, Long> {
    val map = HashMap<Long, Long>()
    reader.beginArray()
    while (reader.hasNext()) {
        reader.beginObject()
        var streamId: Long? = null
        var addedSeconds: Long? = null
        while (reader.hasNext()) {
            // Gson's nextString also returns numeric tokens as text, so numbers and numeric
            // strings both parse.
            when (reader.nextName()) {
                "stream_id" -> streamId = reader.nextString().toLongOrNull()
                "added" -> addedSeconds = reader.nextString().toLongOrNull()
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // Duplicate stream_id entries overwrite, so the last one in the array wins.
        if (streamId != null && addedSeconds != null && addedSeconds > 0) {
            map[streamId] = addedSeconds
        }
    }
    reader.endArray()
    return map
}

/** Entries without a name, whose category_id has no name (not in categoryNames) or with no usable last_modified are skipped. */
fun parseXtreamSeriesLastModified(
    reader: JsonReader,
    categoryNames: Map<String, String>,
): Map<String, Long> {
    val map = HashMap<String, Long>()
    reader.beginArray()
    while (reader.hasNext()) {
        reader.beginObject()
        var categoryId: String? = null
        var seriesName: String? = null
        var lastModified: Long? = null
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "category_id" -> categoryId = reader.nextString()
                "name" -> seriesName = reader.nextString()
                "last_modified" -> lastModified = reader.nextString().toLongOrNull()
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // A category_id with no name in categoryNames leaves categoryName null, so the entry is
        // skipped.
        val categoryName = categoryId?.let { categoryNames[it] }
        if (seriesName != null && categoryName != null && lastModified != null && lastModified > 0) {
            // Series with the same normalized category and title collapse to one key; the last
            // entry wins.
            map[buildSeriesRecencyKey(categoryName, seriesName)] = lastModified
        }
    }
    reader.endArray()
    return map
}
