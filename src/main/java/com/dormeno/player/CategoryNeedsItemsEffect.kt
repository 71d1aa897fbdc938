/*
 * Passes the candidate category string unchanged to the supplied suspending callback.
 */
package com.dormeno.player

suspend fun categoryNeedsItemsEffect(
    onCategoryNeedsItems: suspend (String) -> Unit,
    candidate: String,
) {
    onCategoryNeedsItems(candidate)
}
