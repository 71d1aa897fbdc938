/*
 * Storage for cached activation details as read/write pairs. The string setters accept null, while
 * writeCachedAt always needs a value.
 */
package com.dormeno.data

interface ActivationCacheStorage {
    fun readSourceUrl(): String?
    fun writeSourceUrl(value: String?)

    fun readPlaylistId(): String?
    fun writePlaylistId(value: String?)

    fun readPlaylistExpiresAt(): String?
    fun writePlaylistExpiresAt(value: String?)

    fun readExpiresAt(): String?
    fun writeExpiresAt(value: String?)

    fun readCachedAt(): Long?
    fun writeCachedAt(value: Long)
}
