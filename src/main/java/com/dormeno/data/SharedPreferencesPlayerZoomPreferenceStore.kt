/*
 * Saves the player zoom mode as its enum name in a private SharedPreferences file and falls back
 * to FIT when nothing usable is stored.
 */
package com.dormeno.data

import android.content.Context

internal class SharedPreferencesPlayerZoomPreferenceStore(
    context: Context
) : PlayerZoomPreferenceStore {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun readZoomMode(): PlayerZoomMode {
        val stored = prefs.getString(KEY_ZOOM_MODE, null) ?: return PlayerZoomMode.FIT
        // Matching by name with firstOrNull means an unknown stored string yields FIT rather than
        // throwing as valueOf would.
        return PlayerZoomMode.entries.firstOrNull { it.name == stored } ?: PlayerZoomMode.FIT
    }

    override fun writeZoomMode(value: PlayerZoomMode) {
        prefs.edit().putString(KEY_ZOOM_MODE, value.name).apply()
    }

    private companion object {
        const val PREFS_NAME = "player_zoom_prefs"
        const val KEY_ZOOM_MODE = "zoom_mode"
    }
}
