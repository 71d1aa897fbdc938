/*
 * Draws a generic TV tab row inside the app theme, where moving focus onto a tab also selects it.
 * Each tab index gets its own remembered FocusRequester. A preview key handler sends Left and
 * Right to the neighbouring requesters through focusTabAt, swallows Up, and hands Down to an
 * optional callback. Left from the first tab falls back to onNavigateLeftFromFirst. The selected
 * index drives the pill indicator and decides which tab also carries the caller's requester.
 */
package com.dormeno.player

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Tab
import androidx.tv.material3.TabRow
import androidx.tv.material3.TabRowDefaults
import androidx.tv.material3.Text
import com.dormeno.ui.theme.PlayerAppTvTheme

/**
 * D-pad tab bar: the active tab uses a pill via [TabRowDefaults.PillIndicator];
 * each tab has its own remembered [FocusRequester] for left/right navigation, and
 * [selectedTabFocusRequester] lets callers focus the selected tab.
 */
@Composable
fun <T> PlayerAppTabRow(
    tabs: List<T>,
    selectedTab: T,
    label: (T) -> String,
    testTagFor: (T) -> String,
    onTabSelected: (T) -> Unit,
    modifier: Modifier = Modifier,
    selectedTabFocusRequester: FocusRequester? = null,
    onNavigateLeftFromFirst: (() -> Unit)? = null,
    onNavigateDown: (() -> Unit)? = null,
) {
    PlayerAppTvTheme {
        // Keyed on tabs, so a new list builds a fresh requester per index and the list size always
        // matches the number of tabs drawn below.
        val focusRequesters = remember(tabs) { List(tabs.size) { FocusRequester() } }
        // indexOf returns -1 when selectedTab is not in tabs, so the value is coerced to 0 and the
        // first tab is highlighted instead.
        val selectedIndex = tabs.indexOf(selectedTab).coerceAtLeast(0)
        TabRow(
            selectedTabIndex = selectedIndex,
            modifier = modifier,
            indicator = { tabPositions, doesTabRowHaveFocus ->
                tabPositions.getOrNull(selectedIndex)?.let { selectedTabPosition ->
                    TabRowDefaults.PillIndicator(
                        currentTabPosition = selectedTabPosition,
                        doesTabRowHaveFocus = doesTabRowHaveFocus,
                        activeColor = MaterialTheme.colorScheme.secondary,
                        inactiveColor = MaterialTheme.colorScheme.primary,
                    )
                }
            },
        ) {
            tabs.forEachIndexed { index, tab ->
                val tabModifier = Modifier
                    .testTag(testTagFor(tab))
                    .focusRequester(focusRequesters[index])
                    .let {
                        // Only the selected tab carries the caller's requester, so focusing
                        // through it lands on the current selection and not on the first tab.
                        if (tab == selectedTab && selectedTabFocusRequester != null) {
                            it.focusRequester(selectedTabFocusRequester)
                        } else {
                            it
                        }
                    }
                val isSelected = tab == selectedTab
                Tab(
                    selected = isSelected,
                    colors = playerAppTabColors(),
                    modifier = tabModifier
                        .onPreviewKeyEvent { event ->
                            if (event.type != KeyEventType.KeyDown) {
                                // Only KeyDown is acted on, so key-up events pass through without
                                // moving focus a second time.
                                return@onPreviewKeyEvent false
                            }
                            when (event.key) {
                                // Consumed even on the last tab: with three tabs, index 2 asks for
                                // index 3, focusTabAt returns false, and focus stays put.
                                Key.DirectionRight -> {
                                    focusTabAt(focusRequesters, index + 1)
                                    true
                                }
                                Key.DirectionLeft -> {
                                    // On the first tab, index - 1 is -1, getOrNull gives null, and
                                    // control passes to the optional callback.
                                    if (!focusTabAt(focusRequesters, index - 1)) {
                                        onNavigateLeftFromFirst?.invoke()
                                    }
                                    true
                                }
                                // Consumed only when a callback exists; otherwise false lets
                                // Compose's default focus search move down.
                                Key.DirectionDown -> {
                                    if (onNavigateDown != null) {
                                        onNavigateDown()
                                        true
                                    } else {
                                        false
                                    }
                                }
                                // Always consumed, so focus can never leave the row upward.
                                Key.DirectionUp -> true
                                else -> false
                            }
                        }
                        .tapToActivate { onTabSelected(tab) },
                    onFocus = { onTabSelected(tab) },
                    onClick = { onTabSelected(tab) },
                    content = {
                        Text(
                            text = label(tab),
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            softWrap = false,
                            maxLines = 1,
                        )
                    },
                )
            }
        }
    }
}

/**
 * Returns false when the index is outside the list or when requestFocus throws
 * IllegalStateException, so callers can tell that focus did not move.
 */
private fun focusTabAt(focusRequesters: List<FocusRequester>, index: Int): Boolean {
    val requester = focusRequesters.getOrNull(index) ?: return false
    return try {
        requester.requestFocus()
        true
    } catch (e: IllegalStateException) {
        false
    }
}
