/*
 * Singleton function that ignores its argument and always returns null.
 */
package com.dormeno.player

object VodNullKeyFunction : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
