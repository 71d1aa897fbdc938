package com.dormeno.player

import androidx.compose.runtime.MutableState

private class CategorySelectAction(
    private val onCategorySelectedGate: (String, () -> Unit) -> Unit,
    private val category: String,
    private val selectedCategory: MutableState<String>,
) : () -> Unit {
    /*
     * The category only becomes the selected one once the gate invokes the callback.
     */
    override fun invoke() {
        // Selection changes only if and when the gate calls back; otherwise it stays as it was.
        onCategorySelectedGate(category) {
            selectedCategory.value = category
        }
    }
}
