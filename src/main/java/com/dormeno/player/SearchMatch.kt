/*
 * Checks a title or a channel name against a search query. The query is split into term groups and
 * the text is normalized, and every group must match the normalized text.
 */
package com.dormeno.player

import com.dormeno.data.channelSearchTermGroups
import com.dormeno.data.matches
import com.dormeno.data.normalizeForSearch
import com.dormeno.data.searchTermGroups

fun matchesSearch(title: String, query: String): Boolean {
    val groups = searchTermGroups(query)
    // A query that yields no groups matches every title.
    if (groups.isEmpty()) return true

    val normalized = normalizeForSearch(title)

    return groups.all { group ->
        group.matches(normalized)
    }
}

fun matchesChannelSearch(name: String, query: String): Boolean {
    val groups = channelSearchTermGroups(query)
    if (groups.isEmpty()) return true

    val normalized = normalizeForSearch(name)

    return groups.all { group ->
        group.matches(normalized)
    }
}
