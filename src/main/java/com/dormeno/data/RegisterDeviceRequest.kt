/*
 * Device registration body; only the device key is required, and the other fields default to null.
 */
package com.dormeno.data

data class RegisterDeviceRequest(
    val device_key: String,
    val mac_address: String? = null,
    val app_version_code: Int? = null,
    val app_version_name: String? = null
)
