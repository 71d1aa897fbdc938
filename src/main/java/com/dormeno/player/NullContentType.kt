/*
 * A content-type function that returns null for every item.
 */
package com.dormeno.player

internal class NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
