/*
 * Shows a horizontal strip of channel tiles on a translucent black band, outlining the highlighted
 * channel and scrolling to it whenever the highlight changes. Channels are matched to the
 * highlight by url, and the url also serves as each item's lazy key and test tag suffix. Each tile
 * shows the channel logo loaded through Coil, or the first letter of the name when there is no
 * logo url, above a one-line name. Tapping a tile passes that channel to onSelect.
 */
package com.dormeno.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dormeno.parser.Channel

@Composable
fun ChannelSurfCarousel(
    channels: List<Channel>,
    highlightedChannel: Channel,
    modifier: Modifier = Modifier,
    onSelect: (Channel) -> Unit = {},
) {
    val listState = rememberLazyListState()
    // Matches by url rather than by object equality, so a highlight built from a different Channel
    // instance with the same url still resolves. It is -1 when no channel in the list has that
    // url.
    val highlightedIndex = channels.indexOfFirst { it.url == highlightedChannel.url }

    // Keyed on the index, so the scroll runs on first composition and again each time the
    // highlight moves. A new index cancels any scroll animation still running.
    LaunchedEffect(highlightedIndex) {
        // When the highlight is not in the list, the row keeps its current scroll position.
        if (highlightedIndex >= 0) {
            listState.animateScrollToItem(highlightedIndex)
        }
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.75f))
            .padding(12.dp),
    ) {
        val itemWidth = 88.dp
        // Side padding that lets the first and last items sit in the middle of the row
        val edgePadding = ((maxWidth - itemWidth) / 2).coerceAtLeast(0.dp)
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("channel_surf_carousel"),
            state = listState,
            contentPadding = PaddingValues(horizontal = edgePadding),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // LazyRow requires unique keys, so two channels with the same url cannot both be
            // shown.
            items(channels, key = { it.url }) { channel ->
                val isHighlighted = channel.url == highlightedChannel.url
                Column(
                    modifier = Modifier
                        .width(itemWidth)
                        .testTag("channel_surf_item_${channel.url}")
                        .tapToActivate { onSelect(channel) },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.DarkGray)
                            .then(
                                if (isHighlighted) {
                                    // Uses the same 8dp rounded shape as the clip, so the outline
                                    // follows the clipped corners.
                                    Modifier.border(3.dp, MaterialTheme.colorScheme.secondary, RoundedCornerShape(8.dp))
                                } else {
                                    Modifier
                                },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Copied into a local val so the null check below can smart-cast it to
                        // non-null for AsyncImage.
                        val logoUrl = channel.logoUrl
                        if (logoUrl != null) {
                            AsyncImage(
                                model = logoUrl,
                                contentDescription = channel.name,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(6.dp),
                                contentScale = ContentScale.Fit,
                            )
                        } else {
                            // The fallback is the first character of the name, and an empty name
                            // shows nothing.
                            Text(
                                text = channel.name.take(1),
                                color = Color.White,
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                    }
                    // Limited to one line with an ellipsis, so long names do not make one tile
                    // taller than the others.
                    Text(
                        text = channel.name,
                        modifier = Modifier.padding(top = 4.dp),
                        color = Color.White,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
