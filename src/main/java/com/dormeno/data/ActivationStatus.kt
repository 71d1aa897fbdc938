/*
 * Activation result: a status string plus optional playlist, expiry and MAC details.
 */
package com.dormeno.data

data class ActivationStatus(
    val status: String,
    val playlistId: String?,
    val expiresAt: String? = null,
    val playlistExpiresAt: String? = null,
    val macAddress: String? = null,
)
