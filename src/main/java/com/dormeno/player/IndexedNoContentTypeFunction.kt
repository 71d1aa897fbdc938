package com.dormeno.player

// Content-type provider for indexed lazy list items that have no content type.
class IndexedNoContentTypeFunction(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup is kept so that an out-of-range index still throws, as in the other
        // providers.
        items[index]
        return null
    }
}
