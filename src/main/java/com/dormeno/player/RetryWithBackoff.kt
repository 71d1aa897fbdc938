/*
 * Calls load up to attempts times with a zero-based index and returns the first non-empty list, or
 * null if none succeeds.
 */
package com.dormeno.player

import kotlinx.coroutines.delay

suspend fun <T> retryWithBackoff(
    attempts: Int,
    backoffMs: Long,
    load: suspend (Int) -> List<T>?
): List<T>? {
    repeat(attempts) { attempt ->
        val result = load(attempt)
        if (!result.isNullOrEmpty()) return result
        if (attempt < attempts - 1) {
            // Linear backoff: with backoffMs 500 it waits 500 ms, then 1000 ms, and never waits
            // after the last try.
            delay(backoffMs * (attempt + 1))
        }
    }
    return null
}
