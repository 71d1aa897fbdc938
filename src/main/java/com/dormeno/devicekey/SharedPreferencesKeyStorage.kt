/*
 * Backs KeyStorage with one string entry in an app-private preferences file.
 */
package com.dormeno.devicekey

import android.content.Context
import android.content.SharedPreferences

/** Persists the device key in plain SharedPreferences. */
class SharedPreferencesKeyStorage(context: Context) : KeyStorage {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Returns null until the first write, which makes DeviceKeyProvider create a key.
     */
    override fun read(): String? = prefs.getString(KEY_DEVICE_KEY, null)
    /**
     * apply() writes to disk in the background, but reads see the new value at once.
     */
    override fun write(value: String) = prefs.edit().putString(KEY_DEVICE_KEY, value).apply()

    private companion object {
        const val PREFS_NAME = "device_key_prefs"
        const val KEY_DEVICE_KEY = "device_key"
    }
}
