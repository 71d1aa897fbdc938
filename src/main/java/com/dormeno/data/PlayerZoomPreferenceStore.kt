/*
 * Reads and writes the player zoom mode; reads may return null, writes need a mode.
 */
package com.dormeno.data

interface PlayerZoomPreferenceStore {
    fun readZoomMode(): PlayerZoomMode?

    fun writeZoomMode(value: PlayerZoomMode)
}
