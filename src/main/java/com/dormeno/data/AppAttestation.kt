package com.dormeno.data

import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Request signing sent alongside a timestamp header.
 *
 * Canonical signing string:
 *
 *     `${timestamp}.${method.uppercase()}.${path}.${sha256(body).hex}`
 *
 * The signature is HMAC-SHA256 over the canonical string, encoded as
 * lowercase hex.
 */
object AppAttestation {
    /**
     * The server needs both this signature and the timestamp header to recompute it.
     */
    const val HEADER_SIGNATURE: String = "X-App-Signature"
    const val HEADER_TIMESTAMP: String = "X-App-Timestamp"

    /**
     * Compute the hex-encoded HMAC-SHA256 signature for an outgoing request.
     *
     * @param key      Shared secret used as the HMAC key.
     * @param timestamp The same string is sent in [HEADER_TIMESTAMP].
     * @param method   HTTP method, any case — uppercased here.
     * @param path     URL path.
     * @param body     Raw UTF-8 request body.
     */
    @Suppress("MagicNumber")
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun sign(
        key: String,
        timestamp: String,
        method: String,
        path: String,
        body: String,
    ): String {
        // Even an empty body yields a 64-character hex digest, so the canonical string always has
        // four fields.
        val bodyHex = toHex(MessageDigest.getInstance("SHA-256").digest(body.toByteArray(Charsets.UTF_8)))
        // Uppercasing with ROOT stops locale rules, such as dotless i, from changing the method.
        val canonical = "$timestamp.${method.uppercase(Locale.ROOT)}.$path.$bodyHex"
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        return toHex(mac.doFinal(canonical.toByteArray(Charsets.UTF_8)))
    }

    @Suppress("MagicNumber")
    private fun toHex(bytes: ByteArray): String {
        // Each byte gives two zero-padded lowercase digits, and negative bytes print unsigned (-1
        // as ff). So 32 bytes become 64 characters.
        return bytes.joinToString("") { b -> String.format("%02x", b) }
    }
}
