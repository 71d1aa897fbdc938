/*
 * Decides whether a cached playlist is stale by comparing its cache time with the latest UTC
 * midnight that falls on a scheduled weekday. Both boundary functions first cut the instant down
 * to UTC midnight. They then walk one day at a time for at most seven steps: backwards including
 * today, or forwards starting tomorrow.
 */
package com.dormeno.data

import java.util.Calendar
import java.util.TimeZone

val PLAYLIST_UPDATE_DAYS_OF_WEEK: Set<Int> = setOf(Calendar.TUESDAY, Calendar.FRIDAY)

fun mostRecentScheduledUpdateBoundary(
    now: Long,
    scheduleDaysOfWeek: Set<Int> = PLAYLIST_UPDATE_DAYS_OF_WEEK
): Long {
    require(scheduleDaysOfWeek.isNotEmpty()) { "scheduleDaysOfWeek nao pode ser vazio" }

    val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    calendar.timeInMillis = now
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)

    // Example: on a Thursday the walk checks Thu, Wed and Tue and returns Tuesday 00:00 UTC. A set
    // holding only values outside 1-7 uses up all seven steps and reaches the error.
    repeat(7) {
        if (calendar.get(Calendar.DAY_OF_WEEK) in scheduleDaysOfWeek) {
            return calendar.timeInMillis
        }
        calendar.add(Calendar.DAY_OF_MONTH, -1)
    }

    error("scheduleDaysOfWeek nao contem nenhum dia valido (1-7)")
}
fun nextScheduledUpdateBoundary(
    now: Long,
    scheduleDaysOfWeek: Set<Int> = PLAYLIST_UPDATE_DAYS_OF_WEEK
): Long {
    require(scheduleDaysOfWeek.isNotEmpty()) { "scheduleDaysOfWeek nao pode ser vazio" }
    val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    calendar.timeInMillis = now
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    // Starting from tomorrow means a Tuesday input yields Friday, never the same Tuesday.
    calendar.add(Calendar.DAY_OF_MONTH, 1)
    repeat(7) {
        if (calendar.get(Calendar.DAY_OF_WEEK) in scheduleDaysOfWeek) return calendar.timeInMillis
        calendar.add(Calendar.DAY_OF_MONTH, 1)
    }
    error("scheduleDaysOfWeek nao contem nenhum dia valido (1-7)")
}
fun isPlaylistUpdatePending(cachedAt: Long, now: Long, scheduleDaysOfWeek: Set<Int> = PLAYLIST_UPDATE_DAYS_OF_WEEK): Boolean {
    return cachedAt < mostRecentScheduledUpdateBoundary(now, scheduleDaysOfWeek)
}
