package com.dormeno.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the device-token lifecycle:
 *  • mints/refreshes token through the backend by server-side device_key
 *  • caches it in [storage] along with its expiry
 *  • applies a 5-minute safety margin so callers never get a token that's about to die
 *  • survives concurrent callers via a single Mutex (no duplicate exchanges)
 *
 * Use from anywhere: `tokenProvider.currentToken()` returns a fresh string.
 */
class DeviceTokenProvider(
    private val api: DeviceTokenApi,
    private val storage: DeviceCredentialsStorage,
    private val deviceKeyProvider: () -> String,
    private val macAddressProvider: () -> String,
    private val nowSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    private val mutex = kotlinx.coroutines.sync.Mutex()

    // The lock covers both the freshness check and the refresh, so concurrent callers wait and
    // then reuse the token the first caller stored, with only one exchange.
    suspend fun currentToken(): String? = mutex.withLock {
        cachedTokenIfFresh()?.let { return it }
        refreshLocked()
    }

    suspend fun forceRefresh(): String? = mutex.withLock {
        // The cached token is cleared first, so if the exchange fails, the next currentToken call
        // retries instead of reusing the old token.
        storage.clearToken()
        refreshLocked()
    }

    private fun cachedTokenIfFresh(): String? {
        val token = storage.readToken() ?: return null
        val expiresAt = storage.readTokenExpiry()
        // Fresh only while more than 300 s remain. For example, with expiry 1000 and now 750, 700
        // > 750 is false, so it refreshes.
        return if (expiresAt - SAFETY_MARGIN_SECONDS > nowSeconds()) token else null
    }

    private suspend fun refreshLocked(): String? {
        return try {
            val response = api.exchange(
                DeviceTokenRequest(
                    device_key = deviceKeyProvider(),
                    device_secret = storage.readSecret(),
                    mac_address = macAddressProvider(),
                )
            )
            // The stored secret changes only when the response carries one.
            response.device_secret?.let { storage.writeSecret(it) }
            // expires_in is relative, so it is stored as an absolute time. For example, 1000 +
            // 3600 = 4600.
            val expiry = nowSeconds() + response.expires_in
            storage.writeToken(response.access_token, expiry)
            response.access_token
        } catch (e: Exception) {
            // Any failure during the exchange yields null.
            null
        }
    }

    private companion object {
        /** Refresh if the cached token has less than this many seconds left. */
        const val SAFETY_MARGIN_SECONDS = 300L
    }
}
