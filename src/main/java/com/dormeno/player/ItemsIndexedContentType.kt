package com.dormeno.player

/**
 * Gives a null content type for every index in items.
 */
class ItemsIndexedContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is still read, so an out-of-range index throws.
        items[index]
        return null
    }
}
