package com.dormeno.player

/**
 * Returns null for every index, while an out-of-range index still throws.
 */
private class IndexedItemContentType(
    private val items: List<VodItem>,
) : (Int) -> Any? {
    // Items have no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
