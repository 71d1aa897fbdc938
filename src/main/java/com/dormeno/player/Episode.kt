/*
 * Immutable episode record whose generated equality compares all six fields.
 */
package com.dormeno.player

/**
 * addedAt is optional and stays null unless a caller supplies it.
 */
data class Episode(
    val mediaId: String,
    val url: String,
    val season: Int,
    val episodeNumber: Int,
    val title: String,
    val addedAt: Long? = null
)
