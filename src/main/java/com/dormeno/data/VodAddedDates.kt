package com.dormeno.data

// ── Added-date maps ──────────────────────────────────────────────────────────

/** Movie added dates keyed by stream ID and series last-modified times keyed by series key. */
data class VodAddedDates(
    val movieAddedByStreamId: Map<Long, Long>,
    val seriesLastModifiedByKey: Map<String, Long>
)
