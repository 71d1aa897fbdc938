/*
 * Retrofit endpoint that fetches the latest published app build.
 */
package com.dormeno.data

import retrofit2.http.GET

interface AppVersionApi {
    @GET("/api/app/latest")
    suspend fun getLatest(): AppVersionResponse
}
