/*
 * Retrofit endpoints for loading a playlist by id, passing the device key as a query parameter,
 * and for posting that playlist's expiry back to the server.
 */
package com.dormeno.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface PlaylistApi {

    @GET("/api/playlist/{id}")
    suspend fun getPlaylist(
        @Path("id") id: String,
        @Query("device_key") deviceKey: String
    ): PlaylistResponse

    @POST("/api/playlist/{id}/expiry")
    suspend fun reportPlaylistExpiry(
        @Path("id") id: String,
        @Body request: ReportPlaylistExpiryRequest
    )
}
