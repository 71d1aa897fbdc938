/*
 * Holds two flags: whether media is playing and whether it is live.
 */
package com.dormeno.player

data class PipMediaState(val isPlaying: Boolean, val isLive: Boolean)
