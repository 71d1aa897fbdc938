package com.dormeno.epg

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private const val XMLTV_PATTERN_WITHOUT_OFFSET = "yyyyMMddHHmmss"
private const val XMLTV_PATTERN_WITH_OFFSET = "yyyyMMddHHmmss Z"

/**
 * Parses an XMLTV timestamp (e.g. `20250101060000` or `20250101060000 +0100`) to epoch millis.
 * The offset-less form interprets the wall-clock time in the device's default timezone.
 * Returns null when the value cannot be parsed.
 */
fun parseXmltvTime(value: String): Long? {
    val trimmed = value.trim()
    if (trimmed.isEmpty()) return null
    // 14 is the length of yyyyMMddHHmmss. Anything longer, such as the 20-character
    // `20250101060000 +0100`, must match the offset pattern.
    val hasOffset = trimmed.length > 14
    val pattern = if (hasOffset) XMLTV_PATTERN_WITH_OFFSET else XMLTV_PATTERN_WITHOUT_OFFSET
    return try {
        // A new formatter per call, since SimpleDateFormat holds mutable state and is not
        // thread-safe.
        SimpleDateFormat(pattern, Locale.US).apply {
            if (!hasOffset) timeZone = TimeZone.getDefault()
            // Rejects out-of-range fields such as month 13 instead of rolling them over.
            isLenient = false
        }.parse(trimmed)?.time
    } catch (e: Exception) {
        null
    }
}

/** Formats a programme's start/stop as `HH:mm - HH:mm`, or null when times cannot be parsed. */
fun formatProgrammeTimeRange(programme: Programme): String? {
    val startMs = parseXmltvTime(programme.start) ?: return null
    val stopMs = parseXmltvTime(programme.stop) ?: return null
    val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
    return "${fmt.format(Date(startMs))} - ${fmt.format(Date(stopMs))}"
}

/**
 * Finds the programme whose [start, stop) window contains [now] for the given channel.
 * Returns null if no currently airing programme is found.
 */
fun List<Programme>.currentProgrammeFor(
    channelId: String,
    now: Long,
): Programme? = firstOrNull { programme ->
    programme.channelId == channelId &&
        parseXmltvTime(programme.start)?.let { now >= it } == true &&
        parseXmltvTime(programme.stop)?.let { now < it } == true
}
