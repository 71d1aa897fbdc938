/*
 * Bundles one settings entry's test tag, label, icon and click action as plain immutable data.
 */
package com.dormeno.player

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The focus requester and description default to null, so callers may leave them out.
 */
internal data class SettingsItem(
    val testTag: String,
    val label: String,
    val icon: ImageVector,
    val onClick: () -> Unit,
    val focusRequester: FocusRequester? = null,
    val description: String? = null
)
