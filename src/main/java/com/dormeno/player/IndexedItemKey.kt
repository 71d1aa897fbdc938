/*
 * Maps a list index to a key computed from both the index and its item.
 */
package com.dormeno.player

private class IndexedItemKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
