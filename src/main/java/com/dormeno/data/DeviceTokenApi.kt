package com.dormeno.data

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Token-exchange API. Not authenticated via Bearer — it's a bootstrap call.
 */
interface DeviceTokenApi {
    /**
     * This path must match the interceptor's bootstrap check so the request is signed instead of
     * given a Bearer token.
     */
    @POST("/api/device/token")
    suspend fun exchange(@Body request: DeviceTokenRequest): DeviceTokenResponse
}
