package com.dormeno.devicekey

import java.security.MessageDigest
import kotlin.random.Random

/**
 * Generates (or retrieves) a stable 6-digit key for this device.
 *
 * When an ANDROID_ID is available the key is derived from a SHA-256
 * hash of it rather than a random value, so the same device produces
 * the same key as long as it reports the same ANDROID_ID. Otherwise a
 * random key is generated. The key is stored once created.
 */
class DeviceKeyProvider(
    private val storage: KeyStorage,
    private val androidIdSource: AndroidIdSource? = null,
) {
    fun getOrCreate(): String {
        // A stored key always wins, so a later ANDROID_ID change never alters the key.
        storage.read()?.let { return it }

        val androidId = androidIdSource?.read()?.takeIf { it.isNotBlank() }
        val key = if (androidId != null) {
            // Hash the ANDROID_ID and derive a 6-digit number from its first 4 bytes.
            val digest = MessageDigest.getInstance("SHA-256").digest(androidId.toByteArray())
            // Big-endian, e.g. bytes 00 0F 42 40 give 1,000,000, which becomes "000000".
            val value = ((digest[0].toInt() and 0xff) shl 24) or
                ((digest[1].toInt() and 0xff) shl 16) or
                ((digest[2].toInt() and 0xff) shl 8) or
                (digest[3].toInt() and 0xff)
            // Treat the 32-bit value as unsigned so the remainder is never negative.
            val nonNegative = value.toLong() and 0xFFFFFFFFL
            (nonNegative % 1_000_000).toString().padStart(6, '0')
        } else {
            // No deterministic identity available — fall back to random.
            Random.nextInt(0, 1_000_000).toString().padStart(6, '0')
        }
        // The random branch is only stable because the key is stored here before return.
        storage.write(key)
        return key
    }
}
