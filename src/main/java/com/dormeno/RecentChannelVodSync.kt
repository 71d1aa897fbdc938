/*
 * Adds VOD items derived from recent channels to the VOD category list, skipping media ids it
 * already holds. Channels that classifyVodItem maps to null are dropped, and the state is written
 * only when something new was found.
 */
package com.dormeno

import androidx.compose.runtime.MutableState
import com.dormeno.parser.Channel
import com.dormeno.player.VodItem
import com.dormeno.player.classifyVodItem

class RecentChannelVodSync(
    private val recentChannelsByUrl: Map<String, Channel>,
    private val vodCategoryItems: MutableState<List<VodItem>>
) {
    operator fun invoke() {
        if (recentChannelsByUrl.isEmpty()) return

        val existingMediaIds = vodCategoryItems.value.mapTo(mutableSetOf()) { it.mediaId }
        // Two recent channels that yield the same new mediaId both pass this filter; distinctBy
        // below keeps only the first one.
        val newVodItems = recentChannelsByUrl.values.mapNotNull { channel ->
            classifyVodItem(channel)?.takeIf { vodItem -> vodItem.mediaId !in existingMediaIds }
        }
        if (newVodItems.isNotEmpty()) {
            // Append recent VOD items, keeping the first entry per media id
            val mergedVodItems = (vodCategoryItems.value + newVodItems)
                .distinctBy { it.mediaId }
            // Assigning only when items were added avoids a state write, and any recomposition it
            // would trigger, when nothing changed.
            vodCategoryItems.value = mergedVodItems
        }
    }
}
