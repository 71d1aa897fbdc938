/*
 * Holds a required play/pause callback; the seek callbacks default to null.
 */
package com.dormeno.player

class PipMediaHandlers(
    val playPause: () -> Unit,
    val seekBack: (() -> Unit)? = null,
    val seekForward: (() -> Unit)? = null
)
