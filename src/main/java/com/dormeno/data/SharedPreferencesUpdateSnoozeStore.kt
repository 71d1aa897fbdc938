/*
 * Stores the update snooze deadline as a Long in private SharedPreferences and reports its absence
 * as null.
 */
package com.dormeno.data

import android.content.Context

internal class SharedPreferencesUpdateSnoozeStore(context: Context) : UpdateSnoozeStore {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun readSnoozedUntil(): Long? {
        // -1 marks a missing value, so a written -1 also reads back as null.
        val value = prefs.getLong(KEY_SNOOZED_UNTIL, -1L)
        return if (value == -1L) null else value
    }

    override fun writeSnoozedUntil(value: Long) {
        prefs.edit().putLong(KEY_SNOOZED_UNTIL, value).apply()
    }

    private companion object {
        const val PREFS_NAME = "update_snooze_prefs"
        const val KEY_SNOOZED_UNTIL = "snoozed_until"
    }
}
