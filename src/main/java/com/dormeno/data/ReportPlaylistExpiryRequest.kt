/*
 * Request body for PlaylistApi.reportPlaylistExpiry, pairing the device key with an expiry string.
 */
package com.dormeno.data

data class ReportPlaylistExpiryRequest(
    val device_key: String,
    val expires_at: String
)
