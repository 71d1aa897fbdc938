package com.dormeno.player

/**
 * Ignores its argument, so every item gets the same null content type.
 */
private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(contentType: Any?): Nothing? = null
}
