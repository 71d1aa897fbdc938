/*
 * Retrofit calls that fetch the active announcements and dismiss one by its id.
 */
package com.dormeno.data

import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface AnnouncementApi {
    @GET("/api/announcements/active")
    suspend fun getActive(): List<AnnouncementResponse>

    @POST("/api/announcements/{id}/dismiss")
    suspend fun dismiss(@Path("id") id: String)
}
