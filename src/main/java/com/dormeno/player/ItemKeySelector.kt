/*
 * Turns a per-item key function into a lookup by index over items.
 */
package com.dormeno.player

internal class ItemKeySelector(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
