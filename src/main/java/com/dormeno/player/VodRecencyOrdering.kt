/*
 * Sorts VOD channels newest first within each category, while each category keeps the list
 * positions it already held. A movie's date comes from the number at the end of its URL. A series'
 * date is looked up by a key built from its category and show title.
 */
package com.dormeno.player

import com.dormeno.data.VodAddedDates
import com.dormeno.data.buildSeriesRecencyKey
import com.dormeno.parser.Channel

fun reorderVodByRecency(channels: List<Channel>, dates: VodAddedDates): List<Channel> {
    // Returns the input untouched when both date maps are empty or when no channel matched a date.
    if (dates.movieAddedByStreamId.isEmpty() && dates.seriesLastModifiedByKey.isEmpty()) return channels
    val recencyByIndex = channels.map { channel -> recencyOf(dates, channel) }
    val hasDate = recencyByIndex.any { it != null }
    if (!hasDate) return channels
    val withRecency = channels.mapIndexed { i, channel ->
        recencyByIndex[i]?.let { channel.copy(addedAt = it) } ?: channel
    }
    val result = withRecency.toMutableList()
    // Within each category, reorder only the slots of that category, newest first
    channels.indices.groupBy { channels[it].categoryOrDefault() }
        .values
        .filter { it.size >= 2 && it.any { idx -> recencyByIndex[idx] != null } }
        .forEach { indices ->
            val sorted = indices.sortedByDescending { recencyByIndex[it] ?: Long.MIN_VALUE }
            // Slots 2, 5 and 9 dated 10, none and 30 sort to 9, 2, 5, so undated items go last and
            // equal dates keep their order.
            indices.forEachIndexed { i, idx -> result[idx] = withRecency[sorted[i]] }
        }
    return result
}

private fun recencyOf(dates: VodAddedDates, channel: Channel): Long? {
    val item = classifyVodItem(channel) ?: return null
    return when (item.type) {
        VodType.MOVIE -> extractTrailingStreamId(channel.url)?.let { dates.movieAddedByStreamId[it] }
        VodType.SERIES -> dates.seriesLastModifiedByKey[buildSeriesRecencyKey(item.category, parseEpisodeOrSingle(item.title).showTitle)]
    }
}

private fun extractTrailingStreamId(url: String): Long? =
    url.substringAfterLast('/').substringBefore('.').toLongOrNull()
