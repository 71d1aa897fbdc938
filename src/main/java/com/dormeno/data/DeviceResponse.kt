/*
 * Device record returned by DevicePlaylistApi.switchPlaylist; only the two trailing expiry fields
 * have default values.
 */
package com.dormeno.data

data class DeviceResponse(
    val id: String,
    val mac_address: String?,
    val device_key: String,
    val status: String,
    val playlist_id: String?,
    val created_at: String,
    val activated_at: String?,
    val expires_at: String? = null,
    val playlist_expires_at: String? = null,
)
