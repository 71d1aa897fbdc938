package com.dormeno.parser

/**
 * Represents a single channel extracted from an M3U playlist entry.
 *
 * @property name Human readable channel name.
 * @property url Playable URL/URI provided in the playlist.
 * @property group Optional group or category label.
 * @property logoUrl Optional channel logo supplied via `tvg-logo`.
 */
data class Channel(
    val name: String,
    val url: String,
    val group: String?,
    val logoUrl: String?,
    val addedAt: Long? = null
)
