/*
 * Draws a narrow TV side navigation rail: a header with the launcher icon and a clock that
 * refreshes once a minute, then a themed body. The body is handed to
 * SideNavigationRailColumnContent along with the selected route, pending routes, expiry data,
 * footer content and focus requesters. Focus that enters the rail from outside is sent to the
 * voice-search requester. RailItem draws one destination as a selectable surface with its icon
 * above its label; while loading it shows a spinner and is disabled. ExpiryBadge and
 * RailIconButton are small elements sized for the rail.
 */
package com.dormeno.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Surface
import com.dormeno.R
import com.dormeno.ui.theme.PlayerAppTvTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * The route strings are used as test-tag suffixes in RailItem (for example
 * "nav_destination_movies"). "voice-search" is the key SideNavigationRail looks up in requesters
 * to find its focus entry point.
 */
val PlayerAppDestinations = listOf(
    NavDestination(route = "voice-search", label = "Pesquisa de voz", icon = Icons.Filled.Mic),
    NavDestination(route = "continue", label = "Continue", icon = Icons.Filled.History),
    NavDestination(route = "favorites", label = "Favoritos", icon = Icons.Filled.Favorite),
    NavDestination(route = "channels", label = "Canais", icon = Icons.Filled.Tv),
    NavDestination(route = "movies", label = "Filmes", icon = Icons.Filled.Movie),
    NavDestination(route = "series", label = "Séries", icon = Icons.Filled.VideoLibrary),
    NavDestination(route = "settings", label = "Configurações", icon = Icons.Filled.Settings),
)

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun SideNavigationRail(
    selectedRoute: String?,
    onDestinationSelected: (String) -> Unit,
    expiryDays: Int? = null,
    playlistExpiresAt: String? = null,
    macAddress: String? = null,
    onNavigationClick: (() -> Unit)? = null,
    pendingRoutes: Set<String> = emptySet(),
    content: (@Composable () -> Unit)? = null,
    requesters: Map<String, FocusRequester> = emptyMap(),
) {
    // Only the voice-search item is pinned as the DPAD entry point into the rail; a local
    // requester is used when the caller does not provide one.
    val fallbackRequester = remember { FocusRequester() }
    // A caller-supplied requester under "voice-search" becomes both the rail's enter target and
    // the first destination's requester below, so the caller can also focus that item directly.
    val voiceSearchRequester = requesters["voice-search"] ?: fallbackRequester
    // The background comes before the padding, so the surface colour fills the whole 68dp, padding
    // included. Items are left 60dp of width (68 minus 4dp on each side).
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .width(68.dp)
            .background(MaterialTheme.colorScheme.surface)
            .focusProperties { enter = { voiceSearchRequester } }
            .testTag("nav_rail")
            .padding(start = 4.dp, top = 12.dp, end = 4.dp, bottom = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        RailHeader()
        // Only the items use PlayerAppTvTheme; the header above keeps the outer theme. The body
        // scrolls, so every item and the information lines can be reached on a short screen.
        PlayerAppTvTheme {
            // The ColumnScope is passed on so the body can use column-only modifiers. No logout
            // handler is given, and Content() is called at once inside the theme.
            SideNavigationRailColumnContent(
                scope = this@Column,
                onLogout = null,
                playlistExpiresAt = playlistExpiresAt,
                daysRemaining = expiryDays,
                macAddress = macAddress,
                footerContent = content,
                currentRoute = selectedRoute,
                pendingRoutes = pendingRoutes,
                onDestinationSelected = onDestinationSelected,
                firstDestinationFocusRequester = voiceSearchRequester,
                focusRequesters = requesters,
            ).Content()
        }
    }
}

@Composable
private fun RailHeader() {
    // The first value is formatted during composition, so the clock shows a time before the effect
    // first runs.
    var currentTime by remember { mutableStateOf(formatCurrentTime()) }
    // Keyed on Unit, the loop starts once when the header enters composition and runs until it is
    // cancelled. The 60s delay is not aligned to minute boundaries: if it starts at 10:00:59,
    // "10:00" stays on screen until about 10:01:59.
    LaunchedEffect(key1 = Unit) {
        while (true) {
            currentTime = formatCurrentTime()
            delay(60_000L)
        }
    }
    val context = LocalContext.current
    // With no keys, the drawable is converted to a bitmap only once while the header stays
    // composed. checkNotNull throws IllegalStateException if the launcher drawable cannot be
    // loaded.
    val appIconBitmap = remember {
        val d = checkNotNull(ContextCompat.getDrawable(context, R.mipmap.ic_launcher))
        d.toBitmap().asImageBitmap()
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .testTag("nav_header"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is decorative, so it has no content description.
        Image(
            bitmap = appIconBitmap,
            contentDescription = null,
            modifier = Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)),
        )
        Text(
            text = currentTime,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 4.dp).testTag("nav_header_clock"),
        )
    }
}

/**
 * Builds a new formatter on each call and gives 24-hour time in the default locale, such as
 * "14:05".
 */
private fun formatCurrentTime(): String =
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

/**
 * Item individual do side rail. O [requester] opcional permite que o contentor direcione o
 * foco de entrada para este item.
 */
@Composable
internal fun RailItem(
    destination: NavDestination,
    selected: Boolean,
    isLoading: Boolean = false,
    onClick: () -> Unit,
    requester: FocusRequester? = null,
    handleKeys: Boolean = false,
) {
    // Selectable colours let the surface show the selected state separately from focus.
    val colors = playerAppSelectableSurfaceColors()
    Surface(
        selected = selected,
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .let { baseModifier ->
                requester?.let { baseModifier.focusRequester(it) } ?: baseModifier
            }
            .testTag("nav_destination_" + destination.route)
            .let { baseModifier ->
                if (handleKeys) {
                    // Returning true consumes only the key-down of DPAD up. Key-up and all other
                    // keys pass through, so down, left and right navigation still work.
                    baseModifier.onPreviewKeyEvent { event ->
                        // Impede que DPAD para cima tire o foco do primeiro item do rail.
                        event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp
                    }
                } else baseModifier
            }
            // Toque ativa o item, exceto enquanto estiver carregando.
            .tapToActivate { if (!isLoading) onClick() },
        enabled = !isLoading,
        colors = colors,
    ) {
        // O ícone fica acima do rótulo dentro de uma célula estreita.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The Box stacks the spinner over the icon at the same 22dp size, so loading does not
            // change the item's height.
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = destination.icon,
                    contentDescription = destination.label,
                    modifier = Modifier.size(22.dp),
                    tint = LocalContentColor.current,
                )
                // Besides the spinner, loading also sets enabled to false and makes the tap lambda
                // do nothing, so neither DPAD nor touch can activate a pending route.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(22.dp)
                            .testTag("nav_destination_" + destination.route + "_loading"),
                        color = MaterialTheme.colorScheme.error,
                        strokeWidth = 2.dp,
                    )
                }
            }
            // The label uses the TV Text and type scale, shrunk to 9sp with no letter spacing. It
            // may wrap to two lines to fit the 60dp cell, and an icon plus label still count as
            // one item.
            androidx.tv.material3.Text(
                text = destination.label,
                textAlign = TextAlign.Center,
                maxLines = 2,
                style = androidx.tv.material3.MaterialTheme.typography.labelSmall.copy(
                    fontSize = 9.sp,
                    letterSpacing = 0.sp,
                ),
                modifier = Modifier.padding(top = 1.dp),
            )
        }
    }
}

@Composable
internal fun ExpiryBadge(daysUntilExpiry: Int) {
    // The day count is printed as given, so 5 becomes "EXP 5d" and -2 becomes "EXP -2d".
    val label = "EXP ${daysUntilExpiry}d"
    val textStyle = MaterialTheme.typography.labelSmall.copy(
        fontSize = 8.sp,
    )
    // The order clip, background, then padding makes the rounded outline colour extend under the
    // padding. Turning off soft wrap keeps the badge on one line even in the narrow rail.
    Text(
        text = label,
        color = MaterialTheme.colorScheme.onSurface,
        style = textStyle,
        softWrap = false,
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.outline)
            .testTag("nav_expiry_badge")
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

@Composable
internal fun RailIconButton(
    icon: ImageVector,
    contentDescription: String?,
    tag: String,
    onClick: () -> Unit,
) {
    // These are clickable colours rather than selectable ones, because this button has no selected
    // state.
    val colors = playerAppClickableSurfaceColors()
    // The 16dp top padding comes before the surface, so it adds a gap above the button that cannot
    // be clicked. onClick is wired to both DPAD confirm and tapToActivate.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .padding(top = 16.dp)
            .testTag(tag)
            .tapToActivate(onClick),
        colors = colors,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.padding(8.dp).size(24.dp),
            tint = LocalContentColor.current,
        )
    }
}
