package com.dormeno.data

// A expiração é opcional.
data class PlaylistSummary(
    val id: String,
    val name: String,
    val expires_at: String? = null
)
