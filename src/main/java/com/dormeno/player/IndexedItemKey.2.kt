package com.dormeno.player

/** Resolves the grid key for the item at an index. */
private class IndexedItemKey(
    private val key: (Int, VodItem) -> Any,
    private val items: List<VodItem>,
) : (Int) -> Any {
    /**
     * Throws if index lies outside items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
