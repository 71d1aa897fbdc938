/*
 * Tests ActivationFlowController against the backend of BackendStandIn and the playlist server of
 * ProviderStandIn. It covers registration, falling back to the cached activation, downloading and
 * caching an M3U playlist, and Xtream mode's account expiry, categories and channels. Each test
 * builds its own TestGraph; the ones built without a backend address rely on pass returning the
 * cached activation. The shared fetcher is also handed to each controller, so a test can fetch
 * with it directly and then check what the controller serves.
 */
package com.dormeno.player

import com.dormeno.TestGraph
import com.dormeno.data.HttpPlaylistContentFetcher
import com.dormeno.data.PlaylistApi
import com.dormeno.data.XtreamCredentials
import com.dormeno.data.daysRemaining
import com.dormeno.data.parseXtreamLiveStreams
import com.dormeno.parser.Channel
import com.dormeno.stubs.BackendStandIn
import com.dormeno.stubs.ProviderStandIn
import com.google.gson.stream.JsonReader
import java.io.File
import java.io.StringReader
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivationFlowTest {
    private val backend = BackendStandIn()
    private val provider = ProviderStandIn()
    private val fetcher = HttpPlaylistContentFetcher()

    @After
    fun stop() {
        backend.stop()
        provider.stop()
    }

    /**
     * Wires the graph's repository, a PlaylistApi from the graph's Retrofit and the shared
     * fetcher.
     */
    private fun controllerOf(graph: TestGraph) =
        ActivationFlowController(graph.repository, graph.retrofit.create(PlaylistApi::class.java), fetcher)

    /**
     * Truncated to whole seconds so the ISO string has no fraction; a negative count gives a past
     * expiry.
     */
    private fun isoInDays(days: Long) = Instant.now().plus(days, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString()

    // One pass of ActivationScreen's loop: the backend's answer, or else the cached activation.
    private suspend fun ActivationFlowController.pass(): ActivationFlowState =
        try {
            checkActivationOrThrow()
        } catch (e: Exception) {
            // Any exception from the backend check falls back to the cache, and to Waiting when no
            // cached activation is usable.
            loadCachedActivation() ?: ActivationFlowState.Waiting
        }

    @Test
    fun registersAndWaitsShowingDeviceKeyAndMac() = runBlocking {
        val controller = controllerOf(TestGraph(backend.start()))
        controller.register()

        // Registered but not yet activated, the backend's answer is Waiting.
        assertEquals(ActivationFlowState.Waiting, controller.checkActivationOrThrow())
        val key = controller.deviceKey()
        assertTrue(key.matches(Regex("\\d{6}")))
        val registered = backend.requests.first { it.path == "/api/device/register" }.body
        // The body is passed as the failure message, so a mismatch shows what was actually sent.
        assertTrue(registered, registered.contains("\"device_key\":\"$key\""))
        assertTrue(registered, registered.contains("\"mac_address\":\"${controller.macAddress()!!}\""))
    }

    @Test
    fun backendUnreachableUsesCachedActivationUntilItExpires() = runBlocking {
        val graph = TestGraph()
        val controller = controllerOf(graph)
        val channel = Channel("Canal", "http://tv/1.ts", "Notícias", null)

        // An expiry 30 days ahead makes the cache usable, and its channels come back in Activated.
        graph.repository.saveActivationCache(listOf(channel), isoInDays(30), null, "1")
        val state = controller.pass() as ActivationFlowState.Activated
        assertEquals(listOf(channel), state.channels)

        // The same cache with an expiry a day in the past is refused, so pass ends in Waiting.
        graph.repository.saveActivationCache(listOf(channel), isoInDays(-1), null, "1")
        assertEquals(ActivationFlowState.Waiting, controller.pass())
    }

    // Behind the licence check: the steps checkActivationOrThrow takes once active, M3U mode, then
    // the next start with the backend unreachable.
    @Test
    fun m3uPlaylistIsDownloadedCachedAndServedFromTheCache() = runBlocking {
        val graph = TestGraph()
        val controller = controllerOf(graph)
        // start() returns a base ending in "/", since the file name is appended directly.
        val source = provider.start() + "playlist.m3u"
        graph.repository.updateActiveSourceUrl(source)
        graph.repository.updateCurrentPlaylistId("1")
        // A plain .m3u address is not Xtream mode, unlike the get.php address in the next test.
        assertFalse(controller.isXtreamMode)
        val channels = fetcher.fetchChannels(source)
        // An M3U source carries no account expiry.
        assertNull(fetcher.fetchAccountExpiry(source))
        graph.repository.saveActivationCache(channels, isoInDays(30), null, "1")

        val state = controller.pass() as ActivationFlowState.Activated
        // Of the 11 cached channels, 5 are live and the rest classify as movies and series;
        // distinct keeps first-seen order, so a movie appears before any series.
        assertEquals(11, state.channels.size)
        assertEquals(channels.toSet(), state.channels.toSet())
        assertEquals(5, state.channels.count(::isLiveChannel))
        assertEquals(listOf(VodType.MOVIE, VodType.SERIES), classifyVodItems(state.channels).map { it.type }.distinct())
        // Sorted because, in M3U mode, only the set of cached categories is asserted.
        assertEquals(
            listOf("Adulto", "Esportes", "Filmes Ação", "Filmes Comédia", "Notícias", "Séries Drama"),
            controller.loadCachedCategories()!!.sorted(),
        )
        // In M3U mode the channels of a category come back in name order, the reverse of the order
        // the Xtream test below receives.
        assertEquals(listOf("Ação Esportes", "Esporte Total"), controller.loadChannelsOfCategory("Esportes").map { it.name })
    }

    @Test
    fun xtreamAccountExpiryCategoriesAndChannelsOfACategory() = runBlocking {
        val graph = TestGraph()
        val controller = controllerOf(graph)
        val base = provider.start()
        // A get.php address with username and password switches the controller to Xtream mode.
        val source = base + "get.php?username=demo&password=demo123&type=m3u_plus&output=ts"
        graph.repository.updateActiveSourceUrl(source)
        assertTrue(controller.isXtreamMode)

        // daysRemaining of the provider's expiry, measured from now, comes to 30.
        assertEquals(30, daysRemaining(fetcher.fetchAccountExpiry(source), System.currentTimeMillis()))
        // Not sorted: in Xtream mode the category order itself is asserted.
        assertEquals(
            listOf("Notícias", "Esportes", "Adulto", "Filmes Ação", "Filmes Comédia", "Séries Drama"),
            controller.loadCachedCategories(),
        )
        val sports = controller.loadChannelsOfCategory("Esportes")
        assertEquals(listOf("Esporte Total", "Ação Esportes"), sports.map { it.name })
        // The live URL is built from the base, "live", the username, the password and the stream
        // id.
        assertEquals(base + "live/demo/demo123/111.", sports[0].url)
        assertEquals(listOf("Perseguição Final", "Missão no Deserto"), controller.loadChannelsOfCategory("Filmes Ação").map { it.name })
    }

    // J1 in Xtream mode: a password holding "#" (written %23 in the playlist url) reaches the
    // provider whole, so the categories and their channels still come from player_api.
    @Test
    fun xtreamPasswordWithAHashStillListsCategoriesAndChannels() = runBlocking {
        val data = File.createTempFile("provider", ".json")
        // A copy of the provider data whose password holds "#", so the provider only answers if
        // the hash arrives intact.
        data.writeText(File("stubs/servers/provider-data.json").readText().replace("\"demo123\"", "\"demo#123\""))
        val hashProvider = ProviderStandIn(data)
        try {
            val graph = TestGraph()
            // %23 is the URL-encoded "#" of the stored password.
            graph.repository.updateActiveSourceUrl(hashProvider.start() + "get.php?username=demo&password=demo%23123&type=m3u_plus&output=ts")
            val controller = controllerOf(graph)
            assertEquals(listOf("Notícias", "Esportes", "Adulto"), controller.loadCachedCategories()!!.take(3))
            assertEquals(listOf("Esporte Total", "Ação Esportes"), controller.loadChannelsOfCategory("Esportes").map { it.name })
        } finally {
            // Stopped in finally so the extra server is shut down even when an assertion fails.
            hashProvider.stop()
        }
    }

    // J1: a stream entry whose name, icon or category is JSON null keeps the rest of the list; one
    // without a name is dropped, one without a category comes last.
    @Test
    fun xtreamLiveStreamsWithNullFieldsKeepTheOtherEntries() {
        val credentials = XtreamCredentials("http://tv.test", "u", "p", "ts")
        val json = """[{"stream_id":1,"name":null,"category_id":"10"},
            {"stream_id":2,"name":"Canal Dois","stream_icon":null,"category_id":null},
            {"stream_id":3,"name":"Canal Três","stream_icon":"http://tv.test/3.png","category_id":"10"}]"""
        // The map resolves category_id "10"; a null category_id leaves the group null.
        val channels = parseXtreamLiveStreams(JsonReader(StringReader(json)), mapOf("10" to "Notícias"), credentials)
        // Entry 1, with a null name, is dropped; entry 2 has no category, so it is placed after
        // entry 3 even though it comes first in the JSON.
        assertEquals(listOf("Canal Três" to "Notícias", "Canal Dois" to null), channels.map { it.name to it.group })
        // A null stream_icon becomes a null logoUrl.
        assertEquals(listOf("http://tv.test/3.png", null), channels.map { it.logoUrl })
    }
}
