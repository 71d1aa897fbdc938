/*
 * Builds the contents of a side navigation rail inside a column that the caller supplies. The nav
 * destinations are split into three runs: a plain top run, a tinted and bordered group of content
 * routes, and a trailing settings run. Below a divider sit the playlist expiry text, an expiry
 * badge, the version label, the MAC address and an optional footer, all in one scrolling area. An
 * optional logout button sits outside that scrolling area.
 */
package com.dormeno.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormeno.data.formatExpiryDate

/**
 * Keeps the parent's ColumnScope so that Content() can use weight(); Content() therefore only lays
 * out correctly when called inside that same Column's content lambda.
 */
internal class SideNavigationRailColumnContent(
    private val scope: ColumnScope,
    private val onLogout: (() -> Unit)?,
    private val playlistExpiresAt: String?,
    private val daysRemaining: Int?,
    private val macAddress: String?,
    private val footerContent: (@Composable () -> Unit)?,
    private val currentRoute: String?,
    private val pendingRoutes: Set<String>,
    private val onDestinationSelected: (String) -> Unit,
    private val firstDestinationFocusRequester: FocusRequester?,
    private val focusRequesters: Map<String, FocusRequester>,
) {
    companion object {
        /**
         * Routes listed here go in the bordered group, and the first of them in
         * PlayerAppDestinations also marks where the top run ends.
         */
        private val ContentGroupRoutes = setOf("channels", "movies", "series")
    }

    @Composable
    fun Content() {
        // Entering the stored scope is what makes Modifier.weight available in the code below.
        with(scope) {
            // weight(1f) makes the scrolling column take all the height that the logout button
            // leaves free, so that button stays pinned below it while the items scroll.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // takeWhile stops at the first content route. If none of the three routes were
                // present, this run would take every destination and the settings run would be
                // empty.
                val topDestinations = PlayerAppDestinations.takeWhile { it.route !in ContentGroupRoutes }
                val contentDestinations = PlayerAppDestinations.filter { it.route in ContentGroupRoutes }
                // Assumes the content routes sit together right after the top group in
                // PlayerAppDestinations; any other order would duplicate or skip items here. For
                // example, with [home, channels, movies, series, settings], top has 1, content has
                // 3, so drop(4) leaves [settings].
                val settingsDestinations = PlayerAppDestinations.drop(topDestinations.size + contentDestinations.size)

                // Only the first top item gets the externally supplied first-destination requester
                // and handleKeys = true. The other items look up their requester by route, which
                // yields null when the map has no entry.
                topDestinations.forEachIndexed { index, destination ->
                    RailItem(
                        destination = destination,
                        selected = destination.route == currentRoute,
                        isLoading = pendingRoutes.contains(destination.route),
                        onClick = { onDestinationSelected(destination.route) },
                        requester = if (index == 0) firstDestinationFocusRequester else focusRequesters.get(destination.route),
                        handleKeys = index == 0,
                    )
                }

                // The same shape is passed to clip and border, so the tint and the outline both
                // follow the 12dp rounded corners.
                val groupShape = RoundedCornerShape(12.dp)
                // Modifier order matters here: the 6dp padding before clip leaves a gap outside
                // the tinted box, and the 4dp padding after border insets the items inside it.
                Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)
                        .clip(groupShape).background(MaterialTheme.colorScheme.secondary.copy(alpha = 0.22f))
                        .border(1.dp, MaterialTheme.colorScheme.secondary, groupShape).padding(vertical = 4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Items in the group and the settings run do not pass handleKeys, so they use
                    // RailItem's default for that parameter.
                    contentDestinations.forEach { destination ->
                        RailItem(
                            destination = destination,
                            selected = destination.route == currentRoute,
                            isLoading = pendingRoutes.contains(destination.route),
                            onClick = { onDestinationSelected(destination.route) },
                            requester = focusRequesters.get(destination.route),
                        )
                    }
                }

                // Settings items are laid out after the bordered group and share the same
                // selection, loading and requester rules as the group items.
                settingsDestinations.forEach { destination ->
                    RailItem(
                        destination = destination,
                        selected = destination.route == currentRoute,
                        isLoading = pendingRoutes.contains(destination.route),
                        onClick = { onDestinationSelected(destination.route) },
                        requester = focusRequesters.get(destination.route),
                    )
                }

                Spacer(Modifier.height(12.dp))
                // The divider spans 70% of the rail width and separates the navigation items from
                // the info labels below.
                HorizontalDivider(
                    modifier = Modifier
                        .fillMaxWidth(0.7f)
                        .padding(bottom = 8.dp)
                        .testTag("nav_info_divider"),
                    color = MaterialTheme.colorScheme.outline,
                )

                // Display playlist expiration
                val formattedExpiry = formatExpiryDate(playlistExpiresAt)
                // The expiry line appears only when formatExpiryDate returns a non-null string.
                if (formattedExpiry != null) {
                    Text(
                        text = "Expira Em: $formattedExpiry",
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 8.sp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 4.dp).testTag("nav_playlist_expiry_date"),
                    )
                }
                // The badge depends only on daysRemaining, so it can appear even when the
                // formatted date above is missing, and the reverse is also possible.
                if (daysRemaining != null) {
                    ExpiryBadge(daysRemaining)
                }

                // Display version
                Text(
                    text = "v1.1.0",
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 8.sp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 4.dp).testTag("nav_version"),
                )

                // Display MAC address
                if (!macAddress.isNullOrBlank()) {
                    // The newline puts the "mac:" label on its own line above the address, and the
                    // address is shown in lowercase.
                    Text(
                        text = "mac:\n${macAddress.lowercase()}",
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 8.sp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 4.dp).testTag("nav_mac_address"),
                    )
                }
                // The footer is placed last inside the scrolling column, so it scrolls with the
                // info labels.
                footerContent?.invoke()
            }
            // The logout button sits outside the weighted column, so it never scrolls, and it is
            // left out entirely when no callback is given.
            if (onLogout != null) {
                RailIconButton(
                    icon = Icons.Filled.Logout,
                    contentDescription = "Sair",
                    tag = "nav_logout",
                    onClick = onLogout,
                )
            }
        }
    }
}
