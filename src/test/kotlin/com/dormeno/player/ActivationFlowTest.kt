package com.dormeno.player

import com.dormeno.TestGraph
import com.dormeno.data.HttpPlaylistContentFetcher
import com.dormeno.data.PlaylistApi
import com.dormeno.data.daysRemaining
import com.dormeno.parser.Channel
import com.dormeno.stubs.BackendStandIn
import com.dormeno.stubs.ProviderStandIn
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

    private fun controllerOf(graph: TestGraph) =
        ActivationFlowController(graph.repository, graph.retrofit.create(PlaylistApi::class.java), fetcher)

    private fun isoInDays(days: Long) = Instant.now().plus(days, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString()

    // One pass of ActivationScreen's loop: the backend's answer, or else the cached activation.
    private suspend fun ActivationFlowController.pass(): ActivationFlowState =
        try {
            checkActivationOrThrow()
        } catch (e: Exception) {
            loadCachedActivation() ?: ActivationFlowState.Waiting
        }

    @Test
    fun registersAndWaitsShowingDeviceKeyAndMac() = runBlocking {
        val controller = controllerOf(TestGraph(backend.start()))
        controller.register()

        assertEquals(ActivationFlowState.Waiting, controller.checkActivationOrThrow())
        val key = controller.deviceKey()
        assertTrue(key.matches(Regex("\\d{6}")))
        val registered = backend.requests.first { it.path == "/api/device/register" }.body
        assertTrue(registered, registered.contains("\"device_key\":\"$key\""))
        assertTrue(registered, registered.contains("\"mac_address\":\"${controller.macAddress()!!}\""))
    }

    @Test
    fun backendUnreachableUsesCachedActivationUntilItExpires() = runBlocking {
        val graph = TestGraph()
        val controller = controllerOf(graph)
        val channel = Channel("Canal", "http://tv/1.ts", "Notícias", null)

        graph.repository.saveActivationCache(listOf(channel), isoInDays(30), null, "1")
        val state = controller.pass() as ActivationFlowState.Activated
        assertEquals(listOf(channel), state.channels)

        graph.repository.saveActivationCache(listOf(channel), isoInDays(-1), null, "1")
        assertEquals(ActivationFlowState.Waiting, controller.pass())
    }

    // Behind the licence check: the steps checkActivationOrThrow takes once active, M3U mode, then
    // the next start with the backend unreachable.
    @Test
    fun m3uPlaylistIsDownloadedCachedAndServedFromTheCache() = runBlocking {
        val graph = TestGraph()
        val controller = controllerOf(graph)
        val source = provider.start() + "playlist.m3u"
        graph.repository.updateActiveSourceUrl(source)
        graph.repository.updateCurrentPlaylistId("1")
        assertFalse(controller.isXtreamMode)
        val channels = fetcher.fetchChannels(source)
        assertNull(fetcher.fetchAccountExpiry(source))
        graph.repository.saveActivationCache(channels, isoInDays(30), null, "1")

        val state = controller.pass() as ActivationFlowState.Activated
        assertEquals(11, state.channels.size)
        assertEquals(channels.toSet(), state.channels.toSet())
        assertEquals(5, state.channels.count(::isLiveChannel))
        assertEquals(listOf(VodType.MOVIE, VodType.SERIES), classifyVodItems(state.channels).map { it.type }.distinct())
        assertEquals(
            listOf("Adulto", "Esportes", "Filmes Ação", "Filmes Comédia", "Notícias", "Séries Drama"),
            controller.loadCachedCategories()!!.sorted(),
        )
        assertEquals(listOf("Ação Esportes", "Esporte Total"), controller.loadChannelsOfCategory("Esportes").map { it.name })
    }

    @Test
    fun xtreamAccountExpiryCategoriesAndChannelsOfACategory() = runBlocking {
        val graph = TestGraph()
        val controller = controllerOf(graph)
        val base = provider.start()
        val source = base + "get.php?username=demo&password=demo123&type=m3u_plus&output=ts"
        graph.repository.updateActiveSourceUrl(source)
        assertTrue(controller.isXtreamMode)

        assertEquals(30, daysRemaining(fetcher.fetchAccountExpiry(source), System.currentTimeMillis()))
        assertEquals(
            listOf("Notícias", "Esportes", "Adulto", "Filmes Ação", "Filmes Comédia", "Séries Drama"),
            controller.loadCachedCategories(),
        )
        val sports = controller.loadChannelsOfCategory("Esportes")
        assertEquals(listOf("Esporte Total", "Ação Esportes"), sports.map { it.name })
        assertEquals(base + "live/demo/demo123/111.", sports[0].url)
        assertEquals(listOf("Perseguição Final", "Missão no Deserto"), controller.loadChannelsOfCategory("Filmes Ação").map { it.name })
    }
}
