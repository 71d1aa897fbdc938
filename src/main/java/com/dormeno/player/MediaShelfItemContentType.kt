package com.dormeno.player

/**
 * Returns null for every index after reading items[index], which throws when the index is out of
 * range.
 */
private class MediaShelfItemContentType(
    private val items: List<ContinueItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
