/*
 * Snooze time kept in memory: it is null until written, then holds the last value, and is lost
 * with the instance.
 */
package com.dormeno

import com.dormeno.data.UpdateSnoozeStore

@Suppress("unused")
private class NoOpUpdateSnoozeStore : UpdateSnoozeStore {
    private var snoozedUntil: Long? = null

    override fun readSnoozedUntil(): Long? = snoozedUntil

    override fun writeSnoozedUntil(value: Long) {
        snoozedUntil = value
    }
}
