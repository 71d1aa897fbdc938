/*
 * Playlist as returned by PlaylistApi.getPlaylist, including the source URL for its content.
 */
package com.dormeno.data

data class PlaylistResponse(
    val id: String,
    val name: String,
    val source_url: String,
    val created_at: String
)
