package com.dormeno

import com.dormeno.parser.Channel
import com.dormeno.player.VodItem

/**
 * The channels the Continue rails resolve their progress rows against, by URL. Outside Xtream
 * mode the Room channel cache holds the whole playlist, so its rows are enough. In Xtream mode
 * that cache is empty and the channels are known only in memory: the loaded live category, the
 * loaded VOD items and the VOD channels fetched by URL. Room rows win over the rest.
 */
internal fun resolveRecentChannelsByUrl(
    isXtream: Boolean,
    recentChannelsByUrl: Map<String, Channel>,
    liveCategoryChannels: List<Channel>,
    vodCategoryItems: List<VodItem>,
    existingVodByUrl: Map<String, Channel>,
): Map<String, Channel> {
    if (!isXtream) return recentChannelsByUrl
    val byUrl = liveCategoryChannels.associateByTo(LinkedHashMap()) { it.url }
    vodCategoryItems.forEach { byUrl[it.url] = Channel(it.title, it.url, it.category, it.logoUrl, it.addedAt) }
    return byUrl + existingVodByUrl + recentChannelsByUrl
}
