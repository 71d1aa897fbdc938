/*
 * Lays out the home page as a vertical list of titled horizontal rows of channel tiles. Each tile
 * shows the channel's avatar and a one-line name, and both the Surface click and tapToActivate
 * call onOpenChannel with that tile's channel.
 */
package com.dormeno.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.dormeno.parser.Channel

/** The home page: one titled row of channel tiles per [HomeRow]; a tile opens its channel. */
@Composable
fun HomeScreen(rows: List<HomeRow>, onOpenChannel: (Channel) -> Unit) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp).testTag("home_rows"),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Rows are keyed by title, so two rows with the same title would give duplicate keys,
        // which the lazy list rejects.
        items(rows, key = { it.title }) { row ->
            Column {
                Text(text = row.title, style = MaterialTheme.typography.titleMedium)
                LazyRow(
                    modifier = Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Tiles have no key, so they are tracked by their position within the row.
                    items(row.channels) { channel ->
                        Surface(
                            onClick = { onOpenChannel(channel) },
                            modifier = Modifier.width(120.dp).tapToActivate { onOpenChannel(channel) },
                            colors = playerAppClickableSurfaceColors(),
                        ) {
                            Column(
                                modifier = Modifier.padding(8.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                ChannelAvatar(channel)
                                // Long names are cut to a single line ending in an ellipsis.
                                Text(
                                    text = channel.name,
                                    modifier = Modifier.padding(top = 4.dp),
                                    style = MaterialTheme.typography.labelSmall,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
