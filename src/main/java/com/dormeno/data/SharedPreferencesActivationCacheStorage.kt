/*
 * Persists activation cache fields (two expiry strings, playlist id, cache timestamp, source URL)
 * in a private SharedPreferences file, one key per field. Each read returns null when its key is
 * absent. Each write goes through apply(), which updates memory at once and writes to disk in the
 * background.
 */
package com.dormeno.data

import android.content.Context

class SharedPreferencesActivationCacheStorage(context: Context) : ActivationCacheStorage {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun readExpiresAt(): String? = prefs.getString(KEY_EXPIRES_AT, null)

    /**
     * Passing null removes the key, so the next read returns null again; the same holds for the
     * other String writers.
     */
    override fun writeExpiresAt(value: String?) {
        prefs.edit().putString(KEY_EXPIRES_AT, value).apply()
    }

    override fun readPlaylistExpiresAt(): String? = prefs.getString(KEY_PLAYLIST_EXPIRES_AT, null)

    override fun writePlaylistExpiresAt(value: String?) {
        prefs.edit().putString(KEY_PLAYLIST_EXPIRES_AT, value).apply()
    }

    override fun readPlaylistId(): String? = prefs.getString(KEY_PLAYLIST_ID, null)

    override fun writePlaylistId(value: String?) {
        prefs.edit().putString(KEY_PLAYLIST_ID, value).apply()
    }

    /**
     * -1 marks a missing value: any stored negative value reads back as null, while 0 comes back
     * as 0.
     */
    override fun readCachedAt(): Long? = prefs.getLong(KEY_CACHED_AT, -1L).takeIf { it >= 0 }

    override fun writeCachedAt(value: Long) {
        prefs.edit().putLong(KEY_CACHED_AT, value).apply()
    }

    override fun readSourceUrl(): String? = prefs.getString(KEY_SOURCE_URL, null)

    override fun writeSourceUrl(value: String?) {
        prefs.edit().putString(KEY_SOURCE_URL, value).apply()
    }

    private companion object {
        const val PREFS_NAME = "activation_cache_prefs"
        const val KEY_EXPIRES_AT = "expires_at"
        const val KEY_PLAYLIST_EXPIRES_AT = "playlist_expires_at"
        const val KEY_PLAYLIST_ID = "playlist_id"
        const val KEY_CACHED_AT = "cached_at"
        const val KEY_SOURCE_URL = "source_url"
    }
}
