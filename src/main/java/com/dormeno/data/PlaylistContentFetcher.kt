/*
 * Loads channels from a URL; the expiry, auth-status and VOD-date lookups return null unless an
 * implementation overrides them.
 */
package com.dormeno.data

import com.dormeno.parser.Channel

interface PlaylistContentFetcher {
    suspend fun fetchChannels(url: String): List<Channel>
    suspend fun fetchAccountExpiry(url: String): String? = null
    suspend fun fetchAccountAuthStatus(url: String): XtreamAccountAuthStatus? = null

    suspend fun fetchVodAddedDates(url: String): VodAddedDates? = null
}
