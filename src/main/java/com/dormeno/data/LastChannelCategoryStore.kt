/*
 * Abstracts storage of one nullable source category string for the channel list.
 */
package com.dormeno.data

interface LastChannelCategoryStore {
    fun readSourceCategory(): String?

    fun writeSourceCategory(category: String?)
}
