/*
 * Renders a TV-style movie detail page. The title, runtime, synopsis, saved progress and a row of
 * action buttons sit over a cover backdrop, with an optional column of similar titles on the
 * right. Extra details come from synopsisApi and fill per-movie state that starts empty, then are
 * replaced whenever the movie's url or the api changes. The play button reports its focus back to
 * the screen, which keeps asking its focus requester to focus it until that report arrives. The
 * buttons and image slots below each keep their own focus flag and swap theme colours on it, and
 * every click goes straight to a caller callback.
 */
package com.dormeno.player

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dormeno.data.XtreamInfoApi

/**
 * Progress comes only from entity; a null entity counts as not watched with position zero. The
 * favourite, watched, trailer and download buttons just call back with item or with nothing. The
 * screen keeps no copy of those states, so labels change only when the caller passes a new
 * isFavorite or entity.
 */
@Composable
fun MovieDetailScreen(
    item: VodItem,
    entity: PlaybackProgressEntity?,
    onPlay: () -> Unit,
    synopsisApi: XtreamInfoApi? = null,
    onTrailerSelected: (String) -> Unit = {},
    similarItems: List<VodItem> = emptyList(),
    onSimilarClick: (VodItem) -> Unit = {},
    progressByMediaId: Map<String, PlaybackProgressEntity> = emptyMap(),
    watchedIds: Set<String> = emptySet(),
    onFavoriteClick: (VodItem) -> Unit = {},
    onWatchedClick: (VodItem) -> Unit = {},
    isFavorite: Boolean = false,
    onTrailerClick: () -> Unit = {},
    onDownloadClick: () -> Unit = {}
) {
    val isWatched = entity?.watched == true
    // A watched movie never counts as resumable, even with a saved position: watched true and
    // positionMs 60_000 gives hasResume false.
    val hasResume = !isWatched && (entity?.positionMs ?: 0L) > 0L
    val mediaId = item.mediaId
    // These three states are keyed on mediaId. Opening another movie resets them to null or to its
    // own durationMinutes until the fetch below overwrites them.
    var synopsis by remember(mediaId) { mutableStateOf<String?>(null) }
    var trailerUrl by remember(mediaId) { mutableStateOf<String?>(null) }
    var runtimeMinutes by remember(mediaId) { mutableStateOf(item.durationMinutes) }
    // Keyed on url and api rather than mediaId. With no api, or when the details come back null,
    // synopsis and trailer become null and runtime falls back to item.durationMinutes. Details
    // without a duration fall back the same way.
    LaunchedEffect(item.url, synopsisApi) {
        val details = synopsisApi?.getMovieDetails(item.url)
        synopsis = details?.synopsis
        trailerUrl = details?.trailerUrl
        runtimeMinutes = details?.durationMinutes ?: item.durationMinutes
    }
    // The requester and the focus flag are recreated for each movie, so the focus loop below
    // starts over on each new item. The flag is written only by PlayButton's focus callback.
    val playButtonFocusRequester = remember(mediaId) { FocusRequester() }
    var playButtonFocused by remember(mediaId) { mutableStateOf(false) }
    LaunchedEffect(mediaId) {
        // Keep requesting focus until the play button reports that it is focused.
        playButtonFocusRequester.requestFocusUntilConfirmed(
            { playButtonFocused }
        )
    }
    // The item's logoUrl serves as the full-screen cover image.
    DetailCoverBackdrop(item.logoUrl) {
        // Local copies let the compiler smart-cast the delegated state to non-null inside the
        // checks below. They also fix the trailer url that the click lambda captures at
        // composition.
        val currentSynopsis = synopsis
        val currentTrailerUrl = trailerUrl
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            // Takes all width not used by the 240 dp similar column and scrolls on its own when
            // the synopsis is long.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text(
                    text = item.title,
                    style = MaterialTheme.typography.headlineMedium.copy(fontSize = 24.sp),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                )
                // Shown only when a runtime is known, either from the details or from the item.
                runtimeMinutes?.let { minutes ->
                    Text(
                        text = "$minutes min",
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.testTag("detail_runtime")
                    )
                }
                // A blank or missing synopsis shows nothing rather than an empty text.
                if (!currentSynopsis.isNullOrBlank()) {
                    Text(
                        text = currentSynopsis,
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
                // Since hasResume already needs a position above zero, this shows the bar whenever
                // the saved position is above zero (watched or not) and the runtime is known. A
                // positive position also means entity is non-null here, so the fallbacks below are
                // not used.
                if ((hasResume || (entity?.positionMs ?: 0L) > 0L) && runtimeMinutes != null) {
                    // The fraction uses the entity's own durationMs; runtimeMinutes only decides
                    // whether the bar shows. For example, 1_800_000 of 7_200_000 ms fills a
                    // quarter.
                    ProgressBar(
                        positionMs = entity?.positionMs ?: 0L,
                        durationMs = entity?.durationMs ?: 0L
                    )
                }
                if (isWatched) {
                    // For a watched movie the small bar reads full when any position was saved and
                    // empty otherwise. Watched with positionMs 0 shows the check beside an empty
                    // bar.
                    VodProgressCheckbox(
                        progress = if ((entity?.positionMs ?: 0L) > 0L) 1.0f else 0.0f,
                        isWatched = true
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The focus callback feeds playButtonFocused, which is the flag that ends the
                    // focus loop started above.
                    PlayButton(
                        onPlay = onPlay,
                        modifier = Modifier
                            .focusRequester(playButtonFocusRequester),
                        onFocusChanged = { playButtonFocused = it }
                    )
                    // The labelled trailer button appears only once the details supply a non-blank
                    // trailer url, and it hands that url to onTrailerSelected.
                    if (!currentTrailerUrl.isNullOrBlank()) {
                        TrailerButton(
                            onClick = { onTrailerSelected(currentTrailerUrl) },
                            testTag = "movie_detail_trailer_button"
                        )
                    }
                    // The description flips with isFavorite here and with isWatched on the next
                    // button, but the icons stay the same in both states.
                    DetailIconButton(
                        icon = Icons.Filled.Bookmark,
                        contentDescription = if (isFavorite) "Remove from My List" else "Add to My List",
                        testTag = "detail_my_list_button",
                        onClick = { onFavoriteClick(item) }
                    )
                    DetailIconButton(
                        icon = Icons.Filled.Check,
                        contentDescription = if (isWatched) "Mark as Unwatched" else "Mark as Watched",
                        testTag = "detail_watch_button",
                        onClick = { onWatchedClick(item) }
                    )
                    // This trailer icon is always shown and calls onTrailerClick without a url,
                    // apart from the labelled trailer button above.
                    DetailIconButton(
                        icon = Icons.Filled.PlayCircle,
                        contentDescription = "Trailer",
                        testTag = "detail_trailer_button",
                        onClick = onTrailerClick
                    )
                    DetailIconButton(
                        icon = Icons.Filled.CloudDownload,
                        contentDescription = "Download",
                        testTag = "detail_download_button",
                        onClick = onDownloadClick
                    )
                }
            }
            // With no similar titles the side column is left out entirely, so the left column
            // spans the whole row.
            if (similarItems.isNotEmpty()) {
                val listState = rememberLazyListState()
                Column(
                    modifier = Modifier
                        .width(240.dp)
                ) {
                    Text(
                        text = "Similar",
                        style = MaterialTheme.typography.titleLarge.copy(fontSize = 18.sp),
                        color = MaterialTheme.colorScheme.onBackground,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                    LazyColumn(
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // Each row remembers its own focus flag inside its lazy item, so focus
                        // styling follows whichever row holds focus.
                        items(similarItems) { sim ->
                            var isFocused by remember { mutableStateOf(false) }
                            // A bouncy, low-stiffness spring grows the focused row to 102 percent.
                            // graphicsLayer scales the drawing only, so neighbouring rows do not
                            // move.
                            val scale by animateFloatAsState(
                                targetValue = if (isFocused) 1.02f else 1.0f,
                                animationSpec = spring(
                                    dampingRatio = Spring.DampingRatioMediumBouncy,
                                    stiffness = Spring.StiffnessLow
                                ),
                                label = "similar_scale"
                            )
                            // onFocusChanged sits before focusable so it sees that node's focus.
                            // Background and border come before padding so they cover the padded
                            // area. While unfocused the border is zero wide and transparent.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .graphicsLayer(scaleX = scale, scaleY = scale)
                                    .background(
                                        color = if (isFocused)
                                            MaterialTheme.colorScheme.surfaceVariant
                                        else Color.Transparent,
                                        shape = RoundedCornerShape(8.dp)
                                    )
                                    .border(
                                        width = if (isFocused) 2.dp else 0.dp,
                                        color = if (isFocused) MaterialTheme.colorScheme.primary else Color.Transparent,
                                        shape = RoundedCornerShape(8.dp)
                                    )
                                    .padding(8.dp)
                                    .testTag("detail_similar_${sim.mediaId}")
                                    .onFocusChanged { isFocused = it.isFocused }
                                    .focusable()
                                    .clickable { onSimilarClick(sim) },
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // The poster slot is a fixed 40 by 60 dp and cropped to fill it.
                                LogoImage(
                                    logoUrl = sim.logoUrl,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier
                                        .width(40.dp)
                                        .height(60.dp),
                                    contentDescription = "${sim.title} logo"
                                )
                                // Takes the rest of the 240 dp row and cuts long titles to two
                                // lines with an ellipsis.
                                Text(
                                    text = sim.title,
                                    style = MaterialTheme.typography.labelLarge.copy(fontSize = 12.sp),
                                    color = MaterialTheme.colorScheme.onBackground,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * With a null or blank url only the theme background shows. Otherwise the cover fills the screen
 * under a left-to-right scrim.
 */
@Composable
fun DetailCoverBackdrop(
    coverUrl: String?,
    content: @Composable () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        if (!coverUrl.isNullOrBlank()) {
            AsyncImage(
                model = coverUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("detail_cover_backdrop")
            )
            // Background opacity runs from 92 percent at the left edge through 78 at the middle to
            // 28 at the right. The cover therefore shows most on the right, while the text column
            // on the left sits on a nearly solid colour.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.horizontalGradient(
                            0f to MaterialTheme.colorScheme.background.copy(alpha = 0.92f),
                            0.55f to MaterialTheme.colorScheme.background.copy(alpha = 0.78f),
                            1f to MaterialTheme.colorScheme.background.copy(alpha = 0.28f)
                        )
                    )
            )
        }
        // Drawn last so the screen content sits above the image and the scrim.
        content()
    }
}

/**
 * Swaps from primary to secondary colours while focused. Every focus change goes both to its own
 * flag and to onFocusChanged.
 */
@Composable
fun PlayButton(
    onPlay: () -> Unit,
    modifier: Modifier = Modifier,
    onFocusChanged: (Boolean) -> Unit = {}
) {
    var isFocused by remember { mutableStateOf(false) }
    val bgColor = if (isFocused) {
        MaterialTheme.colorScheme.secondary
    } else {
        MaterialTheme.colorScheme.primary
    }
    val contentColor = if (isFocused) {
        MaterialTheme.colorScheme.onSecondary
    } else {
        MaterialTheme.colorScheme.onPrimary
    }
    // clip comes before background so the fill is rounded, and onFocusChanged precedes focusable
    // so it observes this node's focus. Padding comes last, so it lies inside the clickable area.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(24.dp))
            .background(bgColor)
            .testTag("play_button")
            .onFocusChanged { 
                isFocused = it.isFocused
                onFocusChanged(it.isFocused)
            }
            .focusable()
            .clickable(onClick = onPlay)
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Icon and text share contentColor, so both swap along with the background.
        Icon(
            imageVector = Icons.Filled.PlayArrow,
            contentDescription = null,
            tint = contentColor,
            modifier = Modifier.clip(CircleShape)
        )
        Text(
            text = "Play",
            style = MaterialTheme.typography.titleMedium,
            color = contentColor,
            modifier = Modifier.padding(start = 8.dp)
        )
    }
}

/**
 * Works like PlayButton but rests on surfaceVariant and keeps its focus to itself. testTag has no
 * default, so each caller must give its own.
 */
@Composable
fun TrailerButton(
    onClick: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier
) {
    var isFocused by remember { mutableStateOf(false) }
    val bgColor = if (isFocused) {
        MaterialTheme.colorScheme.secondary
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }
    val contentColor = if (isFocused) {
        MaterialTheme.colorScheme.onSecondary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(24.dp))
            .background(bgColor)
            .testTag(testTag)
            .onFocusChanged { isFocused = it.isFocused }
            .focusable()
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Filled.PlayCircle,
            contentDescription = null,
            tint = contentColor
        )
        Text(
            text = "Trailer",
            style = MaterialTheme.typography.titleMedium,
            color = contentColor,
            modifier = Modifier.padding(start = 8.dp)
        )
    }
}

/**
 * Circular icon-only button with the same modifier order as PlayButton. contentDescription is its
 * only label, so it carries whatever state-dependent text the caller passes.
 */
@Composable
fun DetailIconButton(
    icon: ImageVector,
    contentDescription: String,
    testTag: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    var isFocused by remember { mutableStateOf(false) }
    val bgColor = if (isFocused) {
        MaterialTheme.colorScheme.secondary
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }
    val contentColor = if (isFocused) {
        MaterialTheme.colorScheme.onSecondary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(bgColor)
            .testTag(testTag)
            .onFocusChanged { isFocused = it.isFocused }
            .focusable()
            .clickable(onClick = onClick)
            .padding(12.dp),
        contentAlignment = androidx.compose.ui.Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = contentColor
        )
    }
}

// Saved position over the duration, as a bar.
@Composable
private fun ProgressBar(positionMs: Long, durationMs: Long) {
    // With durationMs zero or below, the bar stays empty instead of dividing by zero. Positions
    // past the duration are clamped to a full bar.
    LinearProgressIndicator(
        progress = { if (durationMs > 0L) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f },
        modifier = Modifier
            .fillMaxWidth()
            .testTag("detail_progress_bar")
    )
}

// The watched check, with the bar it completes.
@Composable
private fun VodProgressCheckbox(progress: Float, isWatched: Boolean) {
    Row(
        modifier = Modifier.testTag("detail_watched_check"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The icon gets a description only when isWatched is true. The bar beside it is fixed at
        // 80 dp wide.
        Icon(
            imageVector = Icons.Filled.CheckCircle,
            contentDescription = if (isWatched) "Assistido" else null,
            tint = MaterialTheme.colorScheme.primary
        )
        LinearProgressIndicator(progress = { progress }, modifier = Modifier.width(80.dp))
    }
}

// A logo or poster image; without a url only the surface colour shows.
@Composable
private fun LogoImage(
    logoUrl: String?,
    contentScale: ContentScale,
    modifier: Modifier,
    contentDescription: String
) {
    // The surface colour fills the slot while the image loads, or whenever there is no url.
    Box(modifier = modifier.background(MaterialTheme.colorScheme.surface)) {
        if (!logoUrl.isNullOrBlank()) {
            AsyncImage(
                model = logoUrl,
                contentDescription = contentDescription,
                contentScale = contentScale,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}
