/*
 * Renders a movie detail screen as a callable Compose object. Invoking it lays out a scrolling
 * column: a poster, then title, category, watch-state label, action buttons, optional progress
 * summary, trailer button and synopsis, then a horizontal row of related movies. All data comes in
 * through the constructor, and every user action is passed on to a supplied callback rather than
 * handled here. trailerUrl and synopsis are MutableState values read during composition, so
 * setting them later makes the trailer button and synopsis appear; playButtonFocused is only
 * written here, from the play button's focus callback. RelatedItemContent draws each related card
 * from the shared related lists, maps and callbacks plus an index.
 */
package com.dormeno.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * isWatched and hasProgress are taken separately from status, so the labels and the progress text
 * follow these flags and never inspect status on their own.
 */
internal class MovieDetailScreenContent(
    private val relatedItems: List<VodItem>,
    private val onRelatedItemSelected: (VodItem) -> Unit,
    private val relatedStatusByMediaId: Map<String, PlaybackProgressEntity>,
    private val onToggleWatchedRelated: (VodItem) -> Unit,
    private val relatedFavoriteMediaIds: Set<String>,
    private val onToggleFavoriteRelated: (VodItem) -> Unit,
    private val item: VodItem,
    private val isWatched: Boolean,
    private val hasProgress: Boolean,
    private val status: PlaybackProgressEntity?,
    private val onPlay: () -> Unit,
    private val playButtonFocusRequester: FocusRequester,
    private val playButtonFocused: MutableState<Boolean>,
    private val isFavorite: Boolean,
    private val onToggleFavorite: () -> Unit,
    private val onToggleWatched: () -> Unit,
    private val trailerUrl: MutableState<String?>,
    private val onWatchTrailer: (String) -> Unit,
    private val synopsis: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // verticalScroll covers the whole screen, including the related row, and
        // rememberScrollState keeps the scroll offset across recompositions.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The poster slot is fixed at 220dp tall with a 2:3 ratio, so its width comes to
                // about 146.7dp. The clip and surface background still draw a rounded placeholder
                // when logoUrl is null, because AsyncImage is added only for a non-null URL.
                Column(
                    modifier = Modifier
                        .height(220.dp)
                        .aspectRatio(2f / 3f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colorScheme.surface),
                ) {
                    item.logoUrl?.let { url ->
                        AsyncImage(
                            model = url,
                            contentDescription = item.title,
                            modifier = Modifier
                                .fillMaxSize()
                                .testTag("movie_detail_poster"),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
                // weight(1f) gives the text column all the width left after the poster and the
                // 24dp spacing.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(top = 8.dp),
                ) {
                    Text(
                        text = item.title,
                        style = MaterialTheme.typography.headlineSmall,
                        color = MaterialTheme.colorScheme.onBackground,
                        modifier = Modifier.testTag("movie_detail_title"),
                    )
                    Text(
                        text = item.category,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onBackground,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                    // Watched wins over progress. If both flags are true, only "Assistido" is
                    // shown, and the resume label appears only for an unwatched item with
                    // progress.
                    if (isWatched) {
                        Text(
                            text = "Assistido",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier
                                .padding(top = 8.dp)
                                .testTag("movie_detail_watched_label"),
                        )
                    } else if (hasProgress) {
                        Text(
                            text = "Continuar assistindo",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier
                                .padding(top = 8.dp)
                                .testTag("movie_detail_resume_label"),
                        )
                    }
                    Row(
                        modifier = Modifier.padding(top = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The focusRequester lets the holder of playButtonFocusRequester move
                        // focus to the play button. Every focus change is copied into
                        // playButtonFocused.value for code outside this class to read.
                        PlayButton(
                            onPlay = onPlay,
                            modifier = Modifier.focusRequester(playButtonFocusRequester),
                            onFocusChanged = { playButtonFocused.value = it },
                        )
                        // The icon and its content description switch together on isFavorite. The
                        // callback receives no value, so the caller decides the new state.
                        DetailIconButton(
                            icon = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                            contentDescription = if (isFavorite) "Remover dos favoritos" else "Favoritar",
                            onClick = onToggleFavorite,
                            testTag = "movie_detail_favorite_button",
                        )
                        // The watched toggle also reads isWatched, so it always agrees with the
                        // "Assistido" label above.
                        DetailIconButton(
                            icon = if (isWatched) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                            contentDescription = if (isWatched) "Marcar como não assistido" else "Marcar como assistido",
                            onClick = onToggleWatched,
                            testTag = "movie_detail_watched_button",
                        )
                    }
                    // The summary text appears only when hasProgress is true and status is
                    // non-null. The ?.let chain also drops it if the formatted summary is null.
                    // For example, hasProgress true with a null status shows nothing.
                    if (hasProgress) {
                        status?.let { saved ->
                            formatProgressSummary(saved.positionMs, saved.durationMs)
                        }?.let { summary ->
                            Text(
                                text = summary,
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onBackground,
                                modifier = Modifier
                                    .padding(top = 8.dp)
                                    .testTag("movie_detail_progress_summary"),
                            )
                        }
                    }
                    // The button appears once trailerUrl holds a URL. The lambda captures the url
                    // from the composition that drew it and passes it to onWatchTrailer.
                    trailerUrl.value?.let { url ->
                        TrailerButton(
                            onClick = { onWatchTrailer(url) },
                            testTag = "movie_detail_trailer_button",
                            modifier = Modifier.padding(top = 12.dp),
                        )
                    }
                    // The synopsis is absent while synopsis.value is null. Otherwise it is cut to
                    // four lines, and longer text ends with an ellipsis.
                    synopsis.value?.let { text ->
                        Text(
                            text = text,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onBackground,
                            maxLines = 4,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier
                                .padding(top = 16.dp)
                                .fillMaxWidth()
                                .testTag("movie_detail_synopsis"),
                        )
                    }
                }
            }
            // The heading and the row are left out entirely when there are no related items, so no
            // empty section is shown.
            if (relatedItems.isNotEmpty()) {
                Text(
                    text = "Filmes relacionados",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onBackground,
                    modifier = Modifier.padding(top = 20.dp),
                )
                LazyRow(
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .testTag("related_movies_row"),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Keying by mediaId ties each item's remembered state to its movie rather than
                    // its position. LazyRow requires unique keys, so relatedItems must not repeat
                    // a mediaId. A new RelatedItemContent is built for each item and invoked with
                    // the item scope and the index, and it picks its own entry from relatedItems.
                    items(relatedItems.size, key = { relatedItems[it].mediaId }) { index ->
                        RelatedItemContent(
                            relatedItems,
                            onRelatedItemSelected,
                            relatedStatusByMediaId,
                            onToggleWatchedRelated,
                            relatedFavoriteMediaIds,
                            onToggleFavoriteRelated,
                        )(this, index)
                    }
                }
            }
        }
    }
}

