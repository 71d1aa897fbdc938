/*
 * Retrofit calls to register a device and to check its status by device key. Both return a
 * DeviceResponse.
 */
package com.dormeno.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ActivationApi {

    @POST("/api/device/register")
    suspend fun register(@Body request: RegisterDeviceRequest): DeviceResponse

    @GET("/api/device/status")
    suspend fun status(@Query("device_key") deviceKey: String): DeviceResponse
}
