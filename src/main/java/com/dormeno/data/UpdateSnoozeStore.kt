/*
 * Reads and writes one optional Long snooze deadline, where null means none stored.
 */
package com.dormeno.data

internal interface UpdateSnoozeStore {
    fun readSnoozedUntil(): Long?
    fun writeSnoozedUntil(value: Long)
}
