package com.dormeno

import androidx.compose.runtime.MutableState
import com.dormeno.data.PlayerZoomMode
import com.dormeno.data.PlayerZoomPreferenceStore

/** Applies the zoom mode to the player screens and keeps it for the next start. */
internal fun MutableState<PlayerZoomMode>.setZoomMode(store: PlayerZoomPreferenceStore, mode: PlayerZoomMode) {
    value = mode
    store.writeZoomMode(mode)
}
