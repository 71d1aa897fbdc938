/*
 * Tests the VOD helpers directly. Channels are classified into movies and series by their URL
 * path, and episodes are grouped into shows by season. It also checks the next-episode lookup and
 * the three comparators. The last test checks the watched state kept in the playback progress
 * table, through a TestGraph's DAO wrapped in PlaybackProgressRepository.
 */
package com.dormeno.player

import com.dormeno.TestGraph
import com.dormeno.parser.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the movie and series jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class VodRulesTest {
    /**
     * Builds a series item whose title also serves as its id and URL segment, in category "Séries"
     * unless one is given.
     */
    private fun item(title: String, addedAt: Long? = null, category: String = "Séries") =
        VodItem(title, title, "http://p/series/u/p/$title.mp4", VodType.SERIES, category, addedAt = addedAt)

    @Test
    fun movieAndSeriesEntriesAreClassifiedByTheirUrlAndTheRestIsLive() {
        // A "/movie/" path makes a MOVIE whose mediaId is the URL and whose category and logo come
        // from the channel.
        val movie = classifyVodItem(Channel("Filme", "http://p/movie/u/p/1.mp4", "Ação", "logo"))!!
        assertEquals(listOf(VodType.MOVIE, "http://p/movie/u/p/1.mp4", "Ação", "logo"), listOf(movie.type, movie.mediaId, movie.category, movie.logoUrl))
        assertEquals(VodType.SERIES, classifyVodItem(Channel("Ep", "http://p/series/u/p/2.mkv", null, null))!!.type)
        // A "/live/" URL gives null, which is what marks a channel as live.
        assertNull(classifyVodItem(Channel("Canal", "http://p/live/u/p/3.ts", "Notícias", null)))
        // A movie without a group is filed under "Outros".
        assertEquals("Outros", classifyVodItem(Channel("Sem grupo", "http://p/movie/u/p/4.mp4", null, null))!!.category)
    }

    @Test
    fun episodesGroupIntoShowsBySeasonWhateverTheTagForm() {
        // "S02E01", "1x02" and "T1 E1" tags all attach to the same show regardless of case.
        // "Outra" has no tag, and "Show S01E01" in another category becomes a separate show, which
        // makes three shows.
        val shows = groupSeriesShows(listOf(
            item("Show S02E01", 5), item("show 1x02", 9), item("Show - T1 E1", 7), item("Outra"), item("Show S01E01", category = "Outra categoria"),
        ))
        assertEquals(3, shows.size)
        // The key joins the category and the lowercased base title with "::".
        val show = shows.first { it.key == "Séries::show" }
        assertEquals("Show", show.title)
        assertEquals(listOf(1, 2), show.seasons.keys.toList())
        // Season 1 is ordered by episode number: "T1 E1" (1) before "1x02" (2).
        assertEquals(listOf("Show - T1 E1", "show 1x02"), show.seasons.getValue(1).map { it.title })
        // A show's addedAt is the latest of its episodes': of 5, 9 and 7 it is 9.
        assertEquals(9L, show.addedAt)
        // An untagged item becomes season 1, episode 1.
        assertEquals(listOf(1 to 1), shows.first { it.title == "Outra" }.seasons.map { (s, e) -> s to e.single().episodeNumber })
        // The next episode crosses into the following season; the last has none.
        assertEquals("Show S02E01", findNextEpisode(shows, "show 1x02")?.title)
        assertNull(findNextEpisode(shows, "Show S02E01"))
    }

    @Test
    fun sortOrdersAreNewestFirstAndTitleIgnoringCase() {
        val items = listOf(item("beta", 2), item("Alfa"), item("gama", 3))
        // Newest first, and the item with no addedAt goes last: gama (3), beta (2), Alfa (null).
        assertEquals(listOf("gama", "beta", "Alfa"), items.sortedWith(VodAddedAtDescendingComparator()).map { it.title })
        assertEquals(listOf("Alfa", "beta", "gama"), items.sortedWith(VodTitleAscendingComparator()).map { it.title })
        assertEquals(listOf("gama", "beta", "Alfa"), items.sortedWith(VodTitleDescendingComparator()).map { it.title })
    }

    @Test
    fun watchedMarkInTheProgressTable() = runBlocking {
        val repository = PlaybackProgressRepository(TestGraph().db.playbackProgressDao())
        // A flow of the row's status; first() reads its current value, which is null before any
        // row exists.
        val statuses = repository.getVodStatus("m")
        assertNull(statuses.first())

        // Marking keeps the position; a movie is marked by itself in its last ten minutes and stays so.
        repository.saveProgress("m", 60_000, 6_000_000, "movie")
        repository.setWatched("m", true)
        assertEquals(60_000L, statuses.first()!!.positionMs)
        assertTrue(statuses.first()!!.watched)
        repository.setWatched("m", false)
        assertFalse(statuses.first()!!.watched)
        // 5,500,000 ms leaves 500,000 ms (about 8 minutes) to the end, inside the last ten
        // minutes, so watched is set; the later save at 100,000 does not clear it.
        repository.saveProgress("m", 5_500_000, 6_000_000)
        repository.saveProgress("m", 100_000, 6_000_000)
        assertTrue(statuses.first()!!.watched)

        // Opening a movie records it without losing its place.
        repository.upsertWatchOnOpen(VodItem("m", "Filme", "m", VodType.MOVIE, "Ação"), progressMs = 0)
        assertEquals(listOf(100_000L, "Filme", "Ação"), statuses.first()!!.let { listOf(it.positionMs, it.title, it.category) })
    }
}
