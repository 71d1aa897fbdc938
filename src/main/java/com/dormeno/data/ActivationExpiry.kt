/*
 * Turns expiry strings from the backend into whole days left, an expired flag and a dd/MM/yyyy
 * label. Null or unparseable input gives null, or false from isExpired.
 */
package com.dormeno.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.ceil

private const val ISO_WITH_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
private const val ISO_WITHOUT_MILLIS = "yyyy-MM-dd'T'HH:mm:ssXXX"

/**
 * The millisecond pattern is tried first, then the plain one. Strict parsing rejects out-of-range
 * fields, and a new formatter per try means no SimpleDateFormat is shared.
 */
private fun parseIsoInstant(value: String): Long? {
    val trimmed = value.trim()
    if (trimmed.isEmpty()) return null
    for (pattern in listOf(ISO_WITH_MILLIS, ISO_WITHOUT_MILLIS)) {
        try {
            val format = SimpleDateFormat(pattern, Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            format.isLenient = false
            val parsed = format.parse(trimmed)
            if (parsed != null) return parsed.time
        } catch (_: Exception) {
            // try next pattern
        }
    }
    return null
}

/**
 * Partial days round up: 36 hours left gives 2, one millisecond gives 1, and a time at or before
 * now gives 0.
 */
fun daysRemaining(expiresAtIso: String?, now: Long): Int? {
    val exp = expiresAtIso?.let { parseIsoInstant(it) } ?: return null
    val diffMs = exp - now
    if (diffMs <= 0L) return 0
    return ceil(diffMs.toDouble() / 86_400_000.0).toInt()
}

fun isExpired(expiresAtIso: String?, now: Long): Boolean =
    daysRemaining(expiresAtIso, now) == 0

/**
 * The date is formatted in the device's default time zone.
 */
fun formatExpiryDate(expiresAtIso: String?): String? {
    val instant = expiresAtIso?.let { parseIsoInstant(it) } ?: return null
    return SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(instant))
}
