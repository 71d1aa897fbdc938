package com.dormeno.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

// Item content for the category list: one CategoryPill per category.
class CategoryItemContent(
    private val items: List<String>,
    private val categoryLabelFor: (String) -> String,
    private val onCategorySelectedGate: (String, MutableState<String>) -> Unit,
    private val selectedCategory: MutableState<String>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        val label = categoryLabelFor(category)
        // Reading selectedCategory.value during composition makes this item recompose when the
        // selection changes.
        val selected = category == selectedCategory.value
        // Keyed on the gate and category, so the click lambda is rebuilt only when one of them
        // changes.
        val onSelected = remember(onCategorySelectedGate, category) {
            { onCategorySelectedGate(category, selectedCategory) }
        }
        CategoryPill(category, selected, onSelected, Modifier, 1, label)
    }
}
