package com.dormeno

import androidx.compose.runtime.MutableState
import com.dormeno.player.isAdultCategory

/**
 * Runs [action] at once, unless [category] is adult and the PIN has not been given in this
 * session: then the action waits in [pendingAdultContentAction] for the PIN dialog.
 */
internal fun openGatedByCategory(
    unlockedAdultContent: MutableState<Boolean>,
    pendingAdultContentAction: MutableState<(() -> Unit)?>,
    category: String,
    action: () -> Unit,
) {
    if (isAdultCategory(category) && !unlockedAdultContent.value) {
        pendingAdultContentAction.value = action
    } else {
        action()
    }
}
