/*
 * Token exchange result; expires_in is in seconds, and device_secret is optional.
 */
package com.dormeno.data

data class DeviceTokenResponse(
    val access_token: String,
    val token_type: String,
    val expires_in: Long,
    val device_secret: String? = null,
)
