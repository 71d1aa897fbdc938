/*
 * Stores the row index as the pending focus target before calling the item's own remove callback.
 */
package com.dormeno.player

import androidx.compose.runtime.MutableState

internal class ContinueRemoveAction(
    private val index: Int,
    private val item: ContinueItem,
    private val pendingRemovalFocusIndex: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        pendingRemovalFocusIndex.value = index
        item.onRemove()
    }
}
