/*
 * Reports a null content type for every index after reading the item.
 */
package com.dormeno.player

private class IndexedNoContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
