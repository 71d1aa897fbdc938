package com.dormeno.player

// Content-type provider for lazy list items: returns the content type of the item at the given index.
class ItemContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * A null from contentType is passed through unchanged as the item's content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
