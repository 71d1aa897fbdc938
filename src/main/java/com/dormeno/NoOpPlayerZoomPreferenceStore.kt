/*
 * Zoom preference kept in memory: it starts at FIT and keeps only the last written mode for this
 * instance.
 */
package com.dormeno

import com.dormeno.data.PlayerZoomMode
import com.dormeno.data.PlayerZoomPreferenceStore

private class NoOpPlayerZoomPreferenceStore : PlayerZoomPreferenceStore {
    private var zoomMode = PlayerZoomMode.FIT

    override fun readZoomMode(): PlayerZoomMode = zoomMode

    override fun writeZoomMode(value: PlayerZoomMode) {
        zoomMode = value
    }
}
