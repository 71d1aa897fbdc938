package com.dormeno.player

// Key provider for indexed lazy list items: passes the index and the item to the key function.
class IndexedItemKeyFunction(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The key also receives the index, so two equal items can still get distinct keys.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
