/*
 * Lists the zoom modes in the order next() cycles through them, wrapping from FILL back to FIT.
 */
package com.dormeno.data

enum class PlayerZoomMode {
    FIT,
    ZOOM,
    FIXED_WIDTH,
    FIXED_HEIGHT,
    FILL,
    ;

    fun next(): PlayerZoomMode = entries[(ordinal + 1) % entries.size]
}
