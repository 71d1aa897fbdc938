/*
 * Stores the last watched URL and its category for each content type in one private
 * SharedPreferences file. Each type gets two keys built by prefixing the type string, so entries
 * for different types stay apart and the URL and category of one type stay separate.
 */
package com.dormeno.data

import android.content.Context

internal class SharedPreferencesLastWatchedUrlStore(
    context: Context
) : LastWatchedUrlStore {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun readUrl(type: String): String? {
        return prefs.getString(urlKeyFor(type), null)
    }

    override fun writeUrl(type: String, url: String?) {
        // A null url removes the key instead of storing a value, so readUrl then returns null.
        prefs.edit().putString(urlKeyFor(type), url).apply()
    }

    override fun readCategory(type: String): String? {
        return prefs.getString(categoryKeyFor(type), null)
    }

    override fun writeCategory(type: String, category: String?) {
        prefs.edit().putString(categoryKeyFor(type), category).apply()
    }

    /**
     * For example, type "live" maps to key last_watched_url_live and, below,
     * last_watched_category_live.
     */
    private fun urlKeyFor(type: String) = "$URL_KEY_PREFIX$type"
    private fun categoryKeyFor(type: String) = "$CATEGORY_KEY_PREFIX$type"

    private companion object {
        const val PREFS_NAME = "last_watched_url_prefs"
        const val URL_KEY_PREFIX = "last_watched_url_"
        const val CATEGORY_KEY_PREFIX = "last_watched_category_"
    }
}
