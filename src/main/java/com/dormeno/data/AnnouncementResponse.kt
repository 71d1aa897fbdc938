/*
 * Announcement as decoded by Gson; created_at matches the JSON key as named.
 */
package com.dormeno.data

data class AnnouncementResponse(
    val id: String,
    val message: String,
    val created_at: String,
)
