/*
 * Request body for the token exchange; secret and MAC address may be null.
 */
package com.dormeno.data

data class DeviceTokenRequest(
    val device_key: String,
    val device_secret: String? = null,
    val mac_address: String? = null,
)
