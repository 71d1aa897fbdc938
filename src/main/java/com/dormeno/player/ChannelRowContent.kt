/*
 * Draws one channel row: an avatar, the channel name, the current programme title when known, and
 * a circular favourite toggle at the end. The row keeps its own data and callback, and reads a
 * shared focus flag that something else writes. Reading that flag during composition means a focus
 * change recomposes the row, which switches the name's marquee on or off.
 */
package com.dormeno.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.dormeno.epg.Programme
import com.dormeno.parser.Channel

/**
 * Holds one row's data; isFocused is read here and written elsewhere, so the same MutableState
 * must be shared with whatever tracks the row's focus.
 */
internal class ChannelRowContent(
    private val channel: Channel,
    private val isFavorite: Boolean,
    private val onToggleFavorite: () -> Unit,
    private val programme: Programme?,
    private val isFocused: MutableState<Boolean>,
) {
    @Composable
    @Suppress("ModifierMissing")
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChannelAvatar(channel = channel)
            Column(
                modifier = Modifier.weight(1f).padding(start = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = channel.name,
                    // Scroll the channel name only while the row has focus
                    modifier = if (isFocused.value) {
                        Modifier.basicMarquee()
                    } else {
                        Modifier
                    },
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 14.sp, lineHeight = 16.sp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // When there is no programme, only the name line is drawn, so the row is shorter.
                if (programme != null) {
                    Text(
                        text = programme.title,
                        style = MaterialTheme.typography.labelSmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            Icon(
                imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = if (isFavorite) "Remover dos favoritos" else "Favoritar",
                modifier = Modifier
                    .clip(CircleShape)
                    .testTag("favorite_toggle_" + channel.url)
                    .focusable()
                    .clickable { onToggleFavorite() }
                    .padding(6.dp)
                    .size(20.dp),
                tint = if (isFavorite) {
                    MaterialTheme.colorScheme.error
                } else {
                    LocalContentColor.current
                },
            )
        }
    }
}
