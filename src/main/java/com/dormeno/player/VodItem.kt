/*
 * Holds one movie or series entry, with optional metadata left null when not known.
 */
package com.dormeno.player

data class VodItem(
    val mediaId: String,
    val title: String,
    val url: String,
    val type: VodType,
    val category: String = "Outros",
    val logoUrl: String? = null,
    val addedAt: Long? = null,
    val synopsis: String? = null,
    val durationMinutes: Int? = null,
)
