/*
 * Keeps one auto-launch flag in its own private SharedPreferences file; it reads false until
 * setEnabled stores a value.
 */
package com.dormeno.data

import android.content.Context

class SharedPreferencesAutoLaunchPreferenceStore(context: Context) : AutoLaunchPreferenceStore {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun isEnabled(): Boolean = prefs.getBoolean(KEY_ENABLED, false)

    override fun setEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    private companion object {
        const val PREFS_NAME = "auto_launch_prefs"
        /**
         * The stored key name differs from the constant name; renaming it would drop saved values.
         */
        const val KEY_ENABLED = "open_on_boot"
    }
}
