/*
 * Ignores the item passed in and always reports the item bound at construction.
 */
package com.dormeno.player

internal class RelatedItemSelectedCallback(
    private val onRelatedItemSelected: (VodItem) -> Unit,
    private val relatedItem: VodItem
) : (VodItem) -> Unit {
    override fun invoke(item: VodItem) { onRelatedItemSelected(relatedItem) }
}
