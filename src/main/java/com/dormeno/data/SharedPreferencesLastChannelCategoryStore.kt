/*
 * Persists one nullable source-category string in its own private SharedPreferences file, so the
 * last channel category outlives the process; reads return null until something is written.
 */
package com.dormeno.data

import android.content.Context

internal class SharedPreferencesLastChannelCategoryStore(
    context: Context
) : LastChannelCategoryStore {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun readSourceCategory(): String? {
        return prefs.getString(KEY_SOURCE_CATEGORY, null)
    }

    override fun writeSourceCategory(category: String?) {
        // Passing null removes the key, so later reads return null again.
        prefs.edit().putString(KEY_SOURCE_CATEGORY, category).apply()
    }

    private companion object {
        const val PREFS_NAME = "last_channel_category_prefs"
        const val KEY_SOURCE_CATEGORY = "last_channel_source_category"
    }
}
