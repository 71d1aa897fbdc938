package com.dormeno.data

/**
 * The persistence boundary behind [DeviceTokenProvider]: the raw `device_secret` plus the cached
 * token.
 */
interface DeviceCredentialsStorage {
    /** The raw `device_secret`, or null if none is stored. */
    fun readSecret(): String?

    fun writeSecret(secret: String)

    /** The cached token, or null if none is stored. */
    fun readToken(): String?

    /** Unix seconds at which [readToken]'s token expires. */
    fun readTokenExpiry(): Long

    /**
     * The expiry is in Unix seconds, the same unit readTokenExpiry returns.
     */
    fun writeToken(token: String, expiresAtEpochSeconds: Long)

    fun clearToken()
}
