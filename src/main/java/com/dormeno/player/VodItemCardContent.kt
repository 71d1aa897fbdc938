/*
 * Draws one VOD card for a TV grid: a poster box, then the title below it. All inputs are fixed at
 * construction, apart from two observed states, fastScrolling and isFocusedState. The poster box
 * shows the logo image, nothing while the logo is deferred, or the title's first character as a
 * fallback. Over it sit an optional resume badge, a watched toggle at top right and a favorite
 * toggle at top left. While fastScrolling is true, logo loading is held back and resumes 200 ms
 * after scrolling stops. The title reads isFocusedState during composition, so a change to that
 * state made elsewhere recomposes the title.
 */
package com.dormeno.player

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.transform.RoundedCornersTransformation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/**
 * The plain vals are read as given, so a changed item, flag or callback reaches the card only
 * through a new instance; only the two State fields are observed.
 */
internal class VodItemCardContent(
    private val compactPoster: Boolean,
    private val item: VodItem,
    private val fastScrolling: State<Boolean>?,
    private val hasProgress: Boolean,
    private val isWatched: Boolean,
    private val painters: VodCardIconPainters,
    private val onToggleWatched: () -> Unit,
    private val isFavorite: Boolean,
    private val onToggleFavorite: () -> Unit,
    private val isFocusedState: MutableState<Boolean>
) {
    /**
     * The operator form lets an instance be called like a composable function, with a ColumnScope
     * passed as the argument.
     */
    @Composable
    operator fun invoke(card: ColumnScope) {
        Column(modifier = Modifier.padding(8.dp)) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (compactPoster) Modifier.height(88.dp) else Modifier.aspectRatio(2f / 3f))
                    .background(MaterialTheme.colorScheme.background, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The initial value is read without subscribing this scope to scroll changes
                val showLogo = remember {
                    // remember keeps this first decision for the card's lifetime in composition; a
                    // null or false fastScrolling shows the logo at once, and only true defers it.
                    mutableStateOf(Snapshot.withoutReadObservation { fastScrolling?.value != true })
                }
                // The collector runs only for a card that started deferred. Once showLogo turns
                // true this branch leaves composition, which cancels the LaunchedEffect, so a logo
                // already shown is never hidden again by later fast scrolling.
                if (!showLogo.value && fastScrolling != null) {
                    LaunchedEffect(Unit) {
                        snapshotFlow { fastScrolling.value }
                            .collectLatest { isFast ->
                                if (!isFast) {
                                    // collectLatest cancels this delay if scrolling becomes fast
                                    // again within 200 ms, so brief pauses during a fling never
                                    // start an image load.
                                    delay(200)
                                    showLogo.value = true
                                } else {
                                    showLogo.value = false
                                }
                            }
                    }
                }

                if (item.logoUrl != null && showLogo.value) {
                    val context = LocalContext.current
                    val density = LocalDensity.current
                    // The pixel radius makes the image's clipped corners match the 8 dp background
                    // shape; at density 2.0 this gives 16 px.
                    val cornerRadiusPx = with(density) { 8.dp.toPx() }
                    // The request is rebuilt only when the URL or radius changes, not on every
                    // recomposition.
                    val request = remember(item.logoUrl, cornerRadiusPx) {
                        ImageRequest.Builder(context)
                            .data(item.logoUrl)
                            .transformations(RoundedCornersTransformation(cornerRadiusPx))
                            .build()
                    }
                    AsyncImage(
                        model = request,
                        contentDescription = item.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else if (!showLogo.value && item.logoUrl != null) {
                    // Nothing is drawn while the logo is deferred
                } else {
                    // take(1) gives the first character, or an empty string for an empty title.
                    Text(text = item.title.take(1), style = MaterialTheme.typography.headlineLarge)
                }

                // The badge is aligned to the bottom and rounds only its bottom corners, so it
                // lines up with the rounded poster edge.
                if (hasProgress) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(bottomStart = 8.dp, bottomEnd = 8.dp))
                            .testTag("vod_resume_badge_${item.mediaId}")
                            .padding(vertical = 3.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "Continuar assistindo",
                            color = MaterialTheme.colorScheme.onPrimary,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }

                // The icon, label and tint are chosen from isWatched. A click only calls
                // onToggleWatched; the icon changes only when the caller supplies a new isWatched
                // value.
                val watchedIcon = if (isWatched) painters.watched else painters.unwatched
                val watchedDescription = if (isWatched) "Marcar como não assistido" else "Marcar como assistido"
                val watchedTint = if (isWatched) MaterialTheme.colorScheme.primary else Color.White
                Icon(
                    painter = watchedIcon,
                    contentDescription = watchedDescription,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .background(
                            color = MaterialTheme.colorScheme.background.copy(alpha = 0.6f),
                            shape = CircleShape
                        )
                        .testTag("vod_watched_toggle_${item.mediaId}")
                        .focusable()
                        .clickable(onClick = onToggleWatched)
                        .padding(4.dp)
                        .size(14.dp),
                    tint = watchedTint
                )
                // Works the same way as the watched toggle, using isFavorite, the error color as
                // the active tint, and onToggleFavorite.
                val favoriteIcon = if (isFavorite) painters.favorite else painters.notFavorite
                val favoriteDescription = if (isFavorite) "Remover dos favoritos" else "Favoritar"
                val favoriteTint = if (isFavorite) MaterialTheme.colorScheme.error else Color.White
                Icon(
                    painter = favoriteIcon,
                    contentDescription = favoriteDescription,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .background(
                            color = MaterialTheme.colorScheme.background.copy(alpha = 0.6f),
                            shape = CircleShape
                        )
                        .testTag("vod_favorite_toggle_${item.mediaId}")
                        .clickable(onClick = onToggleFavorite)
                        .padding(4.dp)
                        .size(14.dp),
                    tint = favoriteTint
                )
            }
            // A fixed 12 sp size with 14 sp line height means two lines fill exactly the 28 dp
            // minimum height below, so titles of one or two lines take the same space.
            val tvTextStyle = MaterialTheme.typography.labelSmall.copy(
                fontSize = 12.sp,
                lineHeight = 14.sp
            )
            // basicMarquee is applied only while focused, so only the focused card's title
            // scrolls.
            val textModifier = Modifier
                .padding(top = 6.dp)
                .heightIn(min = 28.dp)
                .let { baseModifier ->
                    if (isFocusedState.value) {
                        baseModifier.basicMarquee()
                    } else {
                        baseModifier
                    }
                }
            // When focused, the title is one scrolling line; otherwise it wraps to at most two
            // lines and ends in an ellipsis.
            Text(
                text = item.title,
                modifier = textModifier,
                style = tvTextStyle,
                maxLines = if (isFocusedState.value) 1 else 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
