package com.dormeno.player

import kotlinx.coroutines.flow.Flow

class PlaybackProgressRepository(private val dao: PlaybackProgressDao) {

    private companion object {
        /** A movie counts as watched once no more than this many ms of it remain. */
        const val MOVIE_COMPLETION_REMAINING_MS = 10 * 60_000L

        /** Maximum number of ids bound in a single IN (...) query. */
        const val SQLITE_MAX_VARIABLES = 900
    }

    suspend fun saveProgress(
        mediaId: String,
        positionMs: Long,
        durationMs: Long = 0L,
        type: String? = null,
        title: String? = null,
        logoUrl: String? = null,
        category: String? = null,
        showKey: String? = null,
        episodeNumber: Int? = null,
    ) {
        val existing = dao.getEntry(mediaId)
        // Falls back to the stored type, so progress updates sent without a type still get the
        // movie rule.
        val resolvedType = type ?: existing?.type
        // Once set, watched stays true here; only setWatched can clear it. For example, a
        // 90-minute movie (5,400,000 ms) is marked at 4,800,000 ms or later. Movies of 10 minutes
        // or less are never auto-marked.
        val wasWatched = existing?.watched == true
        // Without a duration argument the stored runtime is used, as the row below keeps it.
        val resolvedDurationMs = if (durationMs > 0L) durationMs else existing?.durationMs ?: 0L
        // A movie with a known runtime is marked watched once playback reaches its final stretch.
        val isMovieFalseEof = resolvedType == "movie" &&
            resolvedDurationMs > MOVIE_COMPLETION_REMAINING_MS &&
            positionMs >= resolvedDurationMs - MOVIE_COMPLETION_REMAINING_MS
        dao.upsert(
            PlaybackProgressEntity(
                mediaId = mediaId,
                positionMs = positionMs,
                watched = wasWatched || isMovieFalseEof,
                updatedAt = System.currentTimeMillis(),
                durationMs = resolvedDurationMs,
                type = type ?: existing?.type ?: "",
                title = title ?: existing?.title ?: "",
                logoUrl = logoUrl ?: existing?.logoUrl,
                category = category ?: existing?.category ?: "",
                showKey = showKey ?: existing?.showKey,
                episodeNumber = episodeNumber ?: existing?.episodeNumber,
            )
        )
    }

    suspend fun getProgress(mediaId: String): Long = dao.getPositionMs(mediaId) ?: 0L

    /** The stored status of one item, as it changes; null while it has none. */
    fun getVodStatus(mediaId: String): Flow<PlaybackProgressEntity?> = dao.observeEntry(mediaId)

    /**
     * Records a movie as opened now (its card and row metadata, and updatedAt), keeping a position
     * already saved; [progressMs] is the position when none is.
     */
    suspend fun upsertWatchOnOpen(item: VodItem, progressMs: Int) {
        saveProgress(
            mediaId = item.mediaId,
            positionMs = getProgress(item.mediaId).takeIf { it > 0L } ?: progressMs.toLong(),
            type = "movie",
            title = item.title,
            logoUrl = item.logoUrl,
            category = item.category,
        )
    }

    /**
     * Persists/refreshes the card and row metadata for an item without touching its resume state
     * (position/watched/updatedAt/durationMs are preserved).
     */
    suspend fun saveMetadata(
        mediaId: String,
        type: String,
        title: String,
        logoUrl: String?,
        category: String,
        showKey: String? = null,
        episodeNumber: Int? = null,
    ) {
        // Unlike saveProgress, a null logoUrl, showKey or episodeNumber here overwrites the stored
        // value. A new row starts with updatedAt 0.
        val existing = dao.getEntry(mediaId)
        dao.upsert(
            PlaybackProgressEntity(
                mediaId = mediaId,
                positionMs = existing?.positionMs ?: 0L,
                watched = existing?.watched == true,
                updatedAt = existing?.updatedAt ?: 0L,
                durationMs = existing?.durationMs ?: 0L,
                type = type,
                title = title,
                logoUrl = logoUrl,
                category = category,
                showKey = showKey,
                episodeNumber = episodeNumber,
            )
        )
    }

    /**
     * Sets the watched flag without touching playback position.
     */
    suspend fun setWatched(mediaId: String, watched: Boolean) {
        val existing = dao.getEntry(mediaId)
        // Refreshes updatedAt, unlike saveMetadata, and keeps all other stored fields.
        dao.upsert(
            PlaybackProgressEntity(
                mediaId = mediaId,
                positionMs = existing?.positionMs ?: 0L,
                watched = watched,
                updatedAt = System.currentTimeMillis(),
                durationMs = existing?.durationMs ?: 0L,
                type = existing?.type ?: "",
                title = existing?.title ?: "",
                logoUrl = existing?.logoUrl,
                category = existing?.category ?: "",
                showKey = existing?.showKey,
                episodeNumber = existing?.episodeNumber,
            )
        )
    }

    suspend fun getStatusFor(mediaIds: List<String>): Map<String, PlaybackProgressEntity> {
        // Chunk to stay under SQLite's bound-variable limit for IN (...) queries.
        val rows = mediaIds.chunked(SQLITE_MAX_VARIABLES)
            .flatMap { chunk -> dao.getEntries(chunk) }
        // If the same id appears more than once, the last row returned wins. An empty input runs
        // no query and returns an empty map.
        return rows.associateBy { it.mediaId }
    }

    suspend fun getRecentlyUpdated(limit: Int = 50): List<PlaybackProgressEntity> =
        dao.getRecentlyUpdated(limit)

    suspend fun clearAll() {
        dao.clearAll()
    }

    /** Drops a single item's progress row. */
    suspend fun remove(mediaId: String) {
        dao.delete(mediaId)
    }
}
