package com.dormeno.data

// ── Request Bodies ──────────────────────────────────────────────────────

data class SwitchPlaylistRequest(
    val device_key: String,
    val playlist_id: String
)
