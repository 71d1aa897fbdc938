package com.dormeno.devicekey

import java.security.MessageDigest
import java.util.Locale

/** Prefer a wired/consistent interface before falling back to anything else found. */
private val PREFERRED_INTERFACE_ORDER = listOf("eth0", "wlan0")

/**
 * Reads a MAC address, in order of preference:
 *   1. The hardware address of a preferred interface (eth0, wlan0).
 *   2. The first hardware address found on any other interface.
 *   3. ANDROID_ID fallback — hashed into a MAC-shaped value.
 * Returns null when none is available.
 */
class MacAddressReader(
    private val networkInterfaceSource: NetworkInterfaceSource,
    private val androidIdSource: AndroidIdSource? = null,
) {
    fun read(): String? {
        // toMap keeps source order, and a duplicate name keeps its last address.
        val interfaces = networkInterfaceSource.hardwareAddresses().toMap()
        for (name in PREFERRED_INTERFACE_ORDER) {
            // A preferred name with a null address falls through to the next name.
            interfaces[name]?.let { return format(it) }
        }
        // Preferred names reaching here are null, so this takes the first other interface with an
        // address.
        interfaces.values.firstNotNullOfOrNull { hardwareAddress ->
            hardwareAddress?.let { format(it) }
        }?.let { return it }

        // No hardware MAC readable.
        // Use ANDROID_ID as a stable, device-unique anchor instead.
        androidIdSource?.read()?.takeIf { it.isNotBlank() }?.let { androidId ->
            return syntheticMacFrom(androidId)
        }
        return null
    }

    // Uppercase hex pairs joined by colons, e.g. bytes 0A 1B give "0A:1B"; Locale.ROOT keeps ASCII
    // digits.
    private fun format(bytes: ByteArray): String =
        bytes.joinToString(":") { "%02X".format(Locale.ROOT, it) }

    // Derive a 6-byte MAC from SHA-256(ANDROID_ID), force locally-administered bit.
    private fun syntheticMacFrom(androidId: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Keeps only the first 6 of the 32 digest bytes.
        val bytes  = digest.digest(androidId.toByteArray()).copyOf(6)
        // Clears bit 0 and sets bit 1, e.g. 0x37 becomes 0x36.
        bytes[0]   = (bytes[0].toInt() and 0xFE or 0x02).toByte() // locally-administered
        return format(bytes)
    }
}
