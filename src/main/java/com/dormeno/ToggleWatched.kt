/*
 * Flips a VOD item's watched mark: it reads the current mark from the status map on screen and
 * writes the new one through the progress repository in a coroutine.
 */
package com.dormeno

import androidx.compose.runtime.MutableState
import com.dormeno.player.PlaybackProgressEntity
import com.dormeno.player.PlaybackProgressRepository
import com.dormeno.player.VodItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Flips the watched mark of [item] in the progress table, then shows the stored row. */
internal fun toggleWatched(
    coroutineScope: CoroutineScope,
    vodStatusByMediaId: MutableState<Map<String, PlaybackProgressEntity>>,
    progressRepository: PlaybackProgressRepository,
    item: VodItem,
) {
    // A missing row or a null mark counts as unwatched, so the item becomes watched.
    val watched = vodStatusByMediaId.value[item.mediaId]?.watched != true
    coroutineScope.launch {
        progressRepository.setWatched(item.mediaId, watched)
        // The map changes only after the write finishes, and it takes whatever the repository
        // reads back for this id.
        vodStatusByMediaId.value = vodStatusByMediaId.value + progressRepository.getStatusFor(listOf(item.mediaId))
    }
}
