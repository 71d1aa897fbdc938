/*
 * Retrofit endpoints for listing a device's playlists and switching the one it uses.
 */
package com.dormeno.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface DevicePlaylistApi {
    /**
     * Not a bootstrap path, so the interceptor adds the device Bearer token when one is available.
     */
    @GET("/api/device/playlists")
    suspend fun listPlaylists(@Query("device_key") deviceKey: String): List<PlaylistSummary>

    @POST("/api/device/playlist")
    suspend fun switchPlaylist(@Body request: SwitchPlaylistRequest): DeviceResponse
}
