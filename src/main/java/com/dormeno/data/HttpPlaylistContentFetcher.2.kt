package com.dormeno.data

import java.util.concurrent.TimeUnit

private val SMALL_REQUEST_TIMEOUT = 10L to TimeUnit.SECONDS
private val LARGE_PLAYLIST_TIMEOUT = 60L to TimeUnit.SECONDS

/**
 * Reads lazily, one line per request; stops when readUtf8Line returns null.
 */
internal fun okio.BufferedSource.asLineSequence(): Sequence<String> = sequence {
    var line: String? = null
    while (readUtf8Line().also { line = it } != null) {
        yield(line!!)
    }
}
