package com.dormeno

import androidx.compose.runtime.MutableState
import com.dormeno.player.SeriesShow
import com.dormeno.player.VodItem
import com.dormeno.player.VodType
import com.dormeno.player.groupSeriesShows

/**
 * Agrupador das séries de `vodItemsState` em "shows" navegáveis, sem estado próprio.
 */
internal class SeriesShowGrouper(
    private val vodItemsState: MutableState<List<VodItem>>,
) {
    /** Os agrupamentos de séries derivados de `vodItemsState`. */
    suspend operator fun invoke(): List<SeriesShow> =
        groupSeriesShows(vodItemsState.value.filter { it.type == VodType.SERIES })
}
