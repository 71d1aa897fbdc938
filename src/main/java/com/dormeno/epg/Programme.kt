package com.dormeno.epg

/** A single EPG programme entry. */
data class Programme(
    val channelId: String,
    val title: String,
    val start: String,
    val stop: String,
    val description: String? = null,
)
