/*
 * Builds one row of an indexed channel list from the item at the given index. It looks up that
 * channel's programmes, passes them to currentProgrammeFor with the current wall-clock time, and
 * checks the channel's url against the favorite set and the selected url. It then hands these to
 * ChannelRow with click and favorite callbacks bound to that channel.
 */
package com.dormeno.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.dormeno.epg.Programme
import com.dormeno.epg.currentProgrammeFor
import com.dormeno.parser.Channel

// Item content for the indexed channel list; the first row takes the search-result focus requester.
class IndexedChannelItemContent(
    private val items: List<Channel>,
    private val programmesByChannelUrl: Map<String, List<Programme>>,
    private val favoriteUrls: Set<String>,
    private val selectedChannelUrl: String?,
    private val firstSearchResultFocusRequester: FocusRequester,
    private val onChannelSelected: (Channel) -> Unit,
    private val onToggleFavorite: (Channel) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val channel = items[index]
        // A url with no map entry yields an empty list instead of null.
        val programme = programmesByChannelUrl[channel.url].orEmpty()
            .currentProgrammeFor(channel.url, System.currentTimeMillis())
        val isFavorite = channel.url in favoriteUrls
        val isSelected = channel.url == selectedChannelUrl
        // The keyed remember calls rebuild each bound lambda only when its callback or channel
        // changes; the unkeyed no-op lambda is made once.
        ChannelRow(
            channel,
            programme,
            isFavorite,
            remember { {} },
            isSelected = isSelected,
            onClick = remember(onChannelSelected, channel) { { onChannelSelected(channel) } },
            onToggleFavorite = remember(onToggleFavorite, channel) { { onToggleFavorite(channel) } },
            modifier = if (index == 0) {
                // Only index 0 gets the focus requester, so focus can be sent straight to the
                // first search result.
                Modifier.focusRequester(firstSearchResultFocusRequester)
            } else {
                Modifier
            },
        )
    }
}
