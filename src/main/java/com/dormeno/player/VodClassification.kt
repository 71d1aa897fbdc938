package com.dormeno.player

import com.dormeno.parser.Channel

/**
 * A channel is VOD when its url has an Xtream "/movie/" or "/series/" path segment; the url is
 * also its media id. Any other channel is live.
 */
fun classifyVodItem(channel: Channel): VodItem? {
    val type = when {
        "/movie/" in channel.url -> VodType.MOVIE
        "/series/" in channel.url -> VodType.SERIES
        else -> return null
    }
    return VodItem(
        mediaId = channel.url,
        title = channel.name,
        url = channel.url,
        type = type,
        category = channel.categoryOrDefault(),
        logoUrl = channel.logoUrl,
        addedAt = channel.addedAt,
    )
}

fun classifyVodItems(channels: List<Channel>): List<VodItem> = channels.mapNotNull(::classifyVodItem)

fun isLiveChannel(channel: Channel): Boolean = classifyVodItem(channel) == null
