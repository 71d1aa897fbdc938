/*
 * Room DAO for the channels_cache table. It reads channels by category, search text, URL or
 * missing group, and rebuilds the whole cache inside one transaction using batched inserts.
 * Queries return Channel rows directly, while writes convert through ChannelEntity using the
 * extension helpers below.
 */
package com.dormeno.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.dormeno.parser.Channel

@Dao
interface ChannelCacheDao {

    companion object {
        /**
         * Rows per insertAll call in replaceAll; 2,000 channels run as batches of 900, 900 and
         * 200.
         */
        const val REPLACE_ALL_BATCH_SIZE = 900
    }

    @Query("SELECT * FROM channels_cache ORDER BY nameNormalized")
    suspend fun getAll(): List<ChannelEntity>

    /**
     * Exact match on group, so rows with a null group never appear here; ties on the normalized
     * name fall back to the raw name.
     */
    @Query("SELECT * FROM channels_cache WHERE `group` = :category ORDER BY nameNormalized ASC, name ASC")
    suspend fun getChannelsByCategory(category: String): List<Channel>

    /**
     * If any row lacks a group, the result holds one null entry, hence List<String?>.
     */
    @Query("SELECT DISTINCT `group` FROM channels_cache")
    suspend fun getCategories(): List<String?>

    // Matches anywhere in the name, listing names that start with the query first.
    @Query(
        "SELECT * FROM channels_cache " +
            "WHERE nameNormalized LIKE :pattern ESCAPE '\\' " +
            "ORDER BY CASE WHEN nameNormalized LIKE :prefixPattern ESCAPE '\\' THEN 0 ELSE 1 END, " +
            "nameNormalized ASC " +
            "LIMIT :limit",
    )
    /**
     * Callers build both LIKE patterns from text normalized like nameNormalized, with wildcards
     * escaped by backslash, e.g. "%abc%" and "abc%".
     */
    suspend fun searchChannels(pattern: String, prefixPattern: String, limit: Int): List<Channel>

    @Query("SELECT * FROM channels_cache")
    suspend fun getAllChannels(): List<Channel>

    /**
     * Returns null both when the URL is absent and when its row has no group.
     */
    @Query("SELECT `group` FROM channels_cache WHERE url = :url LIMIT 1")
    suspend fun getCategoryOfChannel(url: String): String?

    @Query("SELECT EXISTS(SELECT 1 FROM channels_cache WHERE url = :url)")
    suspend fun hasChannel(url: String): Boolean

    @Query("SELECT * FROM channels_cache WHERE `group` IS NULL")
    suspend fun getUncategorizedChannels(): List<Channel>

    /**
     * URLs with no cached row are simply missing from the result, and row order is not tied to the
     * order of urls.
     */
    @Query("SELECT * FROM channels_cache WHERE url IN (:urls)")
    suspend fun getChannelsByUrls(urls: List<String>): List<Channel>

    @Query("SELECT EXISTS(SELECT 1 FROM channels_cache WHERE `group` IS NULL LIMIT 1)")
    suspend fun hasUncategorizedChannels(): Boolean

    /**
     * On a duplicate url the existing row wins, so repeated URLs within one replaceAll keep their
     * first occurrence.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(channels: List<ChannelEntity>)

    @Query("DELETE FROM channels_cache")
    suspend fun clear()

    @Transaction
    suspend fun replaceAll(channels: List<Channel>) {
        // Clearing and inserting share one transaction, so a failed insert rolls back to the old
        // cache and readers never see it half-built.
        clear()
        channels.chunked(REPLACE_ALL_BATCH_SIZE).forEach { batch ->
            insertAll(batch.map { it.toEntity() })
        }
    }
}

const val DEFAULT_CHANNEL_CATEGORY = "Outros"

/**
 * nameNormalized is left to its default, so it is recomputed from name.
 */
fun Channel.toEntity() = ChannelEntity(
    url = url,
    name = name,
    group = group,
    logoUrl = logoUrl,
    addedAt = addedAt,
)

/**
 * nameNormalized is dropped because Channel has no field for it.
 */
fun ChannelEntity.toChannel(): Channel = Channel(
    name = name,
    url = url,
    group = group,
    logoUrl = logoUrl,
    addedAt = addedAt,
)
