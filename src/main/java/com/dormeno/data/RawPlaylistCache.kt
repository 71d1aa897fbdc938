/*
 * Identifies a cached raw playlist and when it was cached; either may be null.
 */
package com.dormeno.data

data class RawPlaylistCache(val playlistId: String?, val cachedAt: Long?)
