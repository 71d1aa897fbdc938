package com.dormeno.epg

/**
 * Fetches XMLTV content through [contentFetcher], parses it and caches the resulting programmes.
 */
class EpgRepository(
    private val contentFetcher: suspend (String) -> String,
    private val parser: EpgParser = EpgParser(),
) {
    /**
     * Empty until the first successful fetch. A malformed document still replaces it with an empty
     * list, because parse returns empty instead of throwing.
     */
    private var cachedProgrammes: List<Programme> = emptyList()

    /**
     * Fetches and parses the guide at [xmltvUrl], replacing the cache on success.
     * Any failure yields an empty list and leaves the cache untouched.
     */
    suspend fun fetchProgrammes(xmltvUrl: String): List<Programme> = try {
        val xml = contentFetcher(xmltvUrl)
        parser.parse(xml).also { cachedProgrammes = it }
    } catch (e: Exception) {
        emptyList()
    }

    /** Resolve the programme airing now for a channel, using the currently cached programmes. */
    fun currentProgramme(channelId: String, now: Long): Programme? =
        cachedProgrammes.currentProgrammeFor(channelId, now)
}
