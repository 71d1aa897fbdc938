package com.dormeno

import androidx.compose.runtime.MutableState
import com.dormeno.player.SeriesShow
import com.dormeno.player.VodItem
import com.dormeno.player.VodType
import com.dormeno.player.groupSeriesShows

// Groups the series items of the current VOD category into shows.
internal fun seriesShows(
    vodCategoryItems: MutableState<List<VodItem>>,
): List<SeriesShow> = groupSeriesShows(
    vodCategoryItems.value.filter { it.type == VodType.SERIES },
)
