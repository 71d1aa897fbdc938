/*
 * Stores a nullable URL and a nullable category for each type key, read back with the same key.
 */
package com.dormeno.data

interface LastWatchedUrlStore {
    fun readUrl(type: String): String?

    fun writeUrl(type: String, url: String?)

    fun readCategory(type: String): String?

    fun writeCategory(type: String, category: String?)
}
