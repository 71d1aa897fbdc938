/*
 * Carries optional details for a media item; every field may be null, and the duration defaults to
 * null when omitted.
 */
package com.dormeno.data

data class XtreamMediaDetails(
    val synopsis: String?,
    val trailerUrl: String?,
    val durationMinutes: Int? = null,
)
