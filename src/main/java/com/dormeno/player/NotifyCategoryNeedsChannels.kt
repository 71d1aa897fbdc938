/*
 * Hands the category to the optional callback; when the callback is null, the call does nothing.
 */
package com.dormeno.player

private suspend fun notifyCategoryNeedsChannels(
    onCategoryNeedsChannels: (suspend (String) -> Unit)?,
    category: String,
) {
    onCategoryNeedsChannels?.invoke(category)
}
