/*
 * Builds the app's color sets for TV Material selectable surfaces, cards, clickable surfaces and
 * pill-indicator tabs. Each is read from the current MaterialTheme color scheme during
 * composition, so the results follow any theme change. Focus mostly maps to secondary/onSecondary
 * and selection maps to primary/onPrimary, so focused items look alike across component types. Any
 * state not passed here keeps the library default.
 */
package com.dormeno.player

import androidx.compose.runtime.Composable
import androidx.tv.material3.CardColors
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.ClickableSurfaceColors
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.SelectableSurfaceColors
import androidx.tv.material3.SelectableSurfaceDefaults
import androidx.tv.material3.TabColors
import androidx.tv.material3.TabDefaults

/**
 * Focused-and-selected reuses the plain focused colors, so a selected item under focus looks the
 * same as an unselected focused one. Only an unfocused selected item shows primary.
 */
@Composable
fun playerAppSelectableSurfaceColors(): SelectableSurfaceColors =
    SelectableSurfaceDefaults.colors(
        focusedContainerColor = MaterialTheme.colorScheme.secondary,
        focusedContentColor = MaterialTheme.colorScheme.onSecondary,
        selectedContainerColor = MaterialTheme.colorScheme.primary,
        selectedContentColor = MaterialTheme.colorScheme.onPrimary,
        focusedSelectedContainerColor = MaterialTheme.colorScheme.secondary,
        focusedSelectedContentColor = MaterialTheme.colorScheme.onSecondary,
    )

/**
 * Unfocused cards sit on surface colors, and focus swaps them to secondary.
 */
@Composable
fun playerAppCardColors(): CardColors =
    CardDefaults.colors(
        containerColor = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface,
        focusedContainerColor = MaterialTheme.colorScheme.secondary,
        focusedContentColor = MaterialTheme.colorScheme.onSecondary,
    )

/**
 * Only the focused state is overridden here.
 */
@Composable
fun playerAppClickableSurfaceColors(): ClickableSurfaceColors =
    ClickableSurfaceDefaults.colors(
        focusedContainerColor = MaterialTheme.colorScheme.secondary,
        focusedContentColor = MaterialTheme.colorScheme.onSecondary,
    )

/**
 * Only content colors are set, so the pill indicator keeps its default colors. A focused
 * unselected tab stays onSurface and switches to onSecondary only when it is also selected. All
 * three disabled variants fall back to onSurfaceVariant.
 */
@Composable
fun playerAppTabColors(): TabColors =
    TabDefaults.pillIndicatorTabColors(
        contentColor = MaterialTheme.colorScheme.onSurface,
        inactiveContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        selectedContentColor = MaterialTheme.colorScheme.onPrimary,
        focusedContentColor = MaterialTheme.colorScheme.onSurface,
        focusedSelectedContentColor = MaterialTheme.colorScheme.onSecondary,
        disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        disabledInactiveContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        disabledSelectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
    )
