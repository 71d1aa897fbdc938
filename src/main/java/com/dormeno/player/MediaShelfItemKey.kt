package com.dormeno.player

/**
 * Adapts a key function that takes an index and an item into a key lambda that takes only the
 * index.
 */
private class MediaShelfItemKey(
    private val key: (Int, ContinueItem) -> Any,
    private val items: List<ContinueItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
