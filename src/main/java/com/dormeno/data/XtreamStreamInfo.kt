/*
 * Groups a server base URL, login credentials and a stream ID.
 */
package com.dormeno.data

data class XtreamStreamInfo(
    val baseUrl: String,
    val username: String,
    val password: String,
    val streamId: String,
)
