/*
 * A content-type lambda that ignores its argument and always returns null.
 */
package com.dormeno.player

object ItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
