/*
 * Tests the Room channel cache and the repository methods built on it, with one TestGraph per test
 * instance. Channels are stored with replaceAll and read back through the DAO's queries and
 * through the repository's category list, search and freshness check.
 */
package com.dormeno.data

import com.dormeno.TestGraph
import com.dormeno.parser.Channel
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelCacheTest {
    private val graph = TestGraph()
    private val dao = graph.db.channelCacheDao()
    private val news = Channel("Canal Ação", "http://tv/1.ts", "Notícias", "http://logo/1.png", 5L)
    private val sports = Channel("Esporte Mais", "http://tv/2.ts", "Esportes", null)
    /**
     * Has no group, so it is the uncategorized channel and produces the "Outros" category.
     */
    private val loose = Channel("Avulso", "http://tv/3.ts", null, null)

    /**
     * Turns an ISO-8601 UTC instant into epoch milliseconds, the unit RawPlaylistCache and
     * selectFreshCache take here.
     */
    private fun at(iso: String) = Instant.parse(iso).toEpochMilli()

    @Test
    fun channelsRoundTripThroughRoom() = runBlocking {
        dao.replaceAll(listOf(news, sports, loose))
        // Compared as sets because the order of getAllChannels is not asserted.
        assertEquals(setOf(news, sports, loose), dao.getAllChannels().toSet())
        assertEquals(listOf(news), dao.getChannelsByCategory("Notícias"))
        assertEquals(listOf(loose), dao.getUncategorizedChannels())
        // Sorted before comparing, since only the set of names is checked: the two groups plus
        // "Outros" for the channel without one.
        assertEquals(listOf("Esportes", "Notícias", "Outros"), graph.repository.loadCachedCategories()!!.sorted())

        // Only sports remains, so replaceAll removes rows missing from the new list instead of
        // merging.
        dao.replaceAll(listOf(sports))
        assertEquals(listOf(sports), dao.getAllChannels())
    }

    @Test
    fun searchFindsChannelByPartOfItsNameAccentsAside() = runBlocking {
        dao.replaceAll(listOf(news, sports, loose))
        // "acao" finds "Canal Ação", so both case and accents are ignored when matching.
        assertEquals(listOf(news), graph.repository.searchCachedChannels("acao"))
        assertEquals(listOf(news), graph.repository.searchCachedChannels("AÇÃ"))
        // "porte ma" matches inside "Esporte Mais" across the space, so the query is a substring,
        // not a word prefix.
        assertEquals(listOf(sports), graph.repository.searchCachedChannels("porte ma"))
    }

    // J3: the cache is reused until a Tuesday or Friday 00:00 UTC boundary passes after it was saved.
    @Test
    fun updateBoundaryDecidesWhetherTheCacheIsStale() = runBlocking {
        graph.repository.saveActivationCache(listOf(news), null, null, "p1")
        val monday = RawPlaylistCache("p1", at("2025-01-06T10:00:00Z"))
        // Saved Monday 10:00; the first boundary after it is Tuesday 00:00 UTC. 23:59:59 Monday is
        // still fresh, and exactly 00:00 Tuesday is already stale.
        assertNotNull(graph.repository.selectFreshCache(monday, "p1", at("2025-01-06T23:59:59Z")))
        assertNull(graph.repository.selectFreshCache(monday, "p1", at("2025-01-07T00:00:00Z")))
        // A different playlist id gives null even inside the fresh window.
        assertNull(graph.repository.selectFreshCache(monday, "p2", at("2025-01-06T23:59:59Z")))

        val tuesday = RawPlaylistCache("p1", at("2025-01-07T00:00:00Z"))
        // A save made exactly on the Tuesday boundary counts as after it, so the next boundary is
        // Friday 00:00 and Thursday 23:59:59 still returns the saved channels.
        assertEquals(listOf(news), graph.repository.selectFreshCache(tuesday, "p1", at("2025-01-09T23:59:59Z")))
        assertNull(graph.repository.selectFreshCache(tuesday, "p1", at("2025-01-10T00:00:00Z")))
    }
}
