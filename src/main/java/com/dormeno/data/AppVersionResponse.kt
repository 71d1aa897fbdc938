/*
 * Latest app build as returned by AppVersionApi; notes may be null.
 */
package com.dormeno.data

data class AppVersionResponse(
    val id: String,
    val version_code: Int,
    val version_name: String,
    val apk_url: String,
    val notes: String?,
    val created_at: String,
)
