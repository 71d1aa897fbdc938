package com.dormeno

import androidx.compose.runtime.MutableState
import com.dormeno.player.PlaybackProgressEntity
import com.dormeno.player.PlaybackProgressRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Drops an item from Continue: from the rows on screen at once, and its progress row in Room. */
internal fun removeFromContinue(
    coroutineScope: CoroutineScope,
    recentProgress: MutableState<List<PlaybackProgressEntity>>,
    progressRepository: PlaybackProgressRepository,
    mediaId: String,
) {
    recentProgress.value = recentProgress.value.filterNot { it.mediaId == mediaId }
    coroutineScope.launch { progressRepository.remove(mediaId) }
}
