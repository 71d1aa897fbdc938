/*
 * Turns a list index into a key by applying key to items[index].
 */
package com.dormeno.player

class VodItemKeyFunction(
    private val key: (VodItem) -> Any,
    private val items: List<VodItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
