/*
 * Keeps the last main destination route in a private SharedPreferences file; reads yield null
 * before the first write, and each write replaces the previous route.
 */
package com.dormeno.data

import android.content.Context

internal class SharedPreferencesLastMainDestinationStore(
    context: Context
) : LastMainDestinationStore {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun readLastMainDestination(): String? {
        return prefs.getString(KEY_LAST_MAIN_DESTINATION, null)
    }

    override fun writeLastMainDestination(route: String) {
        // apply() updates memory at once and writes to disk in the background.
        prefs.edit().putString(KEY_LAST_MAIN_DESTINATION, route).apply()
    }

    private companion object {
        const val PREFS_NAME = "last_main_destination_prefs"
        const val KEY_LAST_MAIN_DESTINATION = "last_main_destination"
    }
}
