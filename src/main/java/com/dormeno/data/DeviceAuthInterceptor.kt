package com.dormeno.data

import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

/**
 * Attaches the device Bearer token to every request except the bootstrap routes
 * (`/api/device/register` and `/api/device/token`), which get a signed attestation
 * header instead.
 *
 * - Bootstrap request → attestation signature added (no-op if no key configured).
 * - Authenticated request → Bearer token added; on an HTTP 401 it forces a refresh and
 *   retries the same request once with the new token. If the refresh yields no token,
 *   the original request is retried without a Bearer header.
 */
class DeviceAuthInterceptor(
    private val tokenProvider: () -> DeviceTokenProvider?,
    private val attestationKey: String,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val path = original.url.encodedPath
        if (isBootstrapRoute(path)) {
            return chain.proceed(withAttestation(original, path))
        }

        val provider = tokenProvider()
        // runBlocking holds this OkHttp thread until the token is ready; with no provider the
        // request goes out with no Bearer header.
        val firstToken = provider?.let { runBlocking { it.currentToken() } }
        val response = chain.proceed(withBearer(original, firstToken))
        if (response.code == 401 && provider != null) {
            // The 401 response has to be closed before proceed is called again on the same chain.
            response.close()
            val refreshed = runBlocking { provider.forceRefresh() }
            if (refreshed == null) {
                return chain.proceed(original)
            }
            return chain.proceed(withBearer(original, refreshed))
        }
        return response
    }

    /**
     * Matches the encoded path exactly, so a query string is ignored but a trailing slash misses.
     */
    private fun isBootstrapRoute(path: String): Boolean =
        path == "/api/device/register" || path == "/api/device/token"

    private fun withBearer(original: Request, token: String?): Request {
        if (token == null) return original
        return original.newBuilder()
            .header("Authorization", "Bearer $token")
            .build()
    }

    private fun withAttestation(original: Request, path: String): Request {
        if (attestationKey.isBlank()) return original
        // Whole Unix seconds; the milliseconds are truncated, not rounded.
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        // The body is copied into a buffer and signed as UTF-8 text; a request with no body is
        // signed with empty text.
        val body = original.body?.let { rb ->
            Buffer().use { buf -> rb.writeTo(buf); buf.readUtf8() }
        } ?: ""
        val signature = AppAttestation.sign(
            attestationKey,
            timestamp,
            original.method,
            path,
            body,
        )
        return original.newBuilder()
            .header("X-App-Timestamp", timestamp)
            .header("X-App-Signature", signature)
            .build()
    }
}
