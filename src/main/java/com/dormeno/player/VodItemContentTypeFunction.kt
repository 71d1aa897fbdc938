/*
 * Maps a list index to the content type of items[index]; out-of-range indexes throw.
 */
package com.dormeno.player

class VodItemContentTypeFunction(
    private val contentType: (VodItem) -> Any?,
    private val items: List<VodItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
