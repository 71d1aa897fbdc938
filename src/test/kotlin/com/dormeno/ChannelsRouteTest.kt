package com.dormeno

import android.media.MediaFormat
import android.view.KeyEvent
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.dormeno.ComposeTestSupport.clickTag
import com.dormeno.ComposeTestSupport.clickText
import com.dormeno.ComposeTestSupport.hasText
import com.dormeno.ComposeTestSupport.nodeWithTag
import com.dormeno.ComposeTestSupport.pressKey
import com.dormeno.ComposeTestSupport.settle
import com.dormeno.data.SharedPreferencesLastChannelCategoryStore
import com.dormeno.data.SharedPreferencesLastMainDestinationStore
import com.dormeno.data.SharedPreferencesLastWatchedUrlStore
import com.dormeno.parser.Channel
import com.dormeno.player.PlaybackProgressRepository
import com.dormeno.stubs.ProviderStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** The live channels screen (J5–J7, J10, J22) as the app opens it behind the licence check, and the home route (J11). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television")
class ChannelsRouteTest {
    private val provider = ProviderStandIn()
    private val base = provider.start()
    private var app: ActivityController<MainActivity>? = null

    // The activity is destroyed, and the work it leaves on other threads comes back within the
    // test (closeAll settles), so no effect of its composition outlives the test.
    @After
    fun close() {
        app?.pause()?.stop()?.destroy()
        app = null
        PlayerTestSupport.closeAll()
        provider.stop()
    }

    private fun row(id: Int, ext: String = "ts") = "channel_row_${base}live/demo/demo123/$id.$ext"
    private fun shown(id: Int, ext: String = "ts") = nodeWithTag(row(id, ext)) != null
    private fun preview() = nodeWithTag("preview_channel_name")?.config?.getOrNull(SemanticsProperties.Text)?.joinToString()

    private fun type(tag: String, text: String) {
        nodeWithTag(tag)!!.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        settle()
    }

    private fun startWithCachedPlaylist() {
        seedCachedActivation(base + "playlist.m3u")
        app = startApp(unreachableUrl())
        assertTrue(settleUntil { shown(101) })
    }

    // J5 and J6: the cached playlist opens on its first category, the first row focused and
    // previewed; Down previews the next row; Left, Down and Enter in the category column open
    // Esportes, whose channel plays in the preview through an AAC decoder as Robolectric offers
    // one; the browsed category is kept for the next visit.
    @Test
    fun channelsOfTwoCachedCategoriesWithTheDpadPlayInThePreview() {
        val aac = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC) }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("robolectric.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build())
                .build(),
        )
        // Each AAC frame (1024 samples, mono) comes out as 16-bit silence.
        ShadowMediaCodec.addDecoder("robolectric.aac.decoder", ShadowMediaCodec.CodecConfig(8192, 2048) { input, output ->
            input.position(input.limit())
            output.put(ByteArray(2048))
        })
        // ExoPlayer keeps the decoders it looked up in an earlier test of this sandbox.
        MediaCodecUtil.clearDecoderInfoCache()
        startWithCachedPlaylist()
        assertTrue(shown(102))
        assertFalse(shown(111))
        assertEquals("Canal Informação", preview())
        pressKey(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("Notícias 24h HD", preview())

        pressKey(KeyEvent.KEYCODE_DPAD_LEFT)
        pressKey(KeyEvent.KEYCODE_DPAD_DOWN)
        pressKey(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(settleUntil { shown(111) && shown(112) && !shown(101) })
        assertEquals("Ação Esportes", preview())
        val activity = app!!.get()
        assertTrue(settleUntil { PlayerTestSupport.player(activity)?.audioDecoderCounters?.renderedOutputBufferCount ?: 0 > 0 })
        val player = PlayerTestSupport.player(activity)!!
        assertEquals(base + "live/demo/demo123/112.ts", player.currentMediaItem?.localConfiguration?.uri.toString())
        assertTrue(player.isPlaying)
        assertFalse(PlayerTestSupport.playerView(activity)!!.useController)

        // Back from another section, the screen opens on the category browsed last.
        clickText("Filmes")
        clickText("Canais")
        assertTrue(settleUntil { shown(111) && !shown(101) })
    }

    // J5: the playlist also holds movie and series groups; the column lists the live categories
    // only, in their order, and Todos every live channel but the adult one.
    @Test
    fun theColumnListsTheLiveCategoriesAndTodosLeavesTheAdultChannelOut() {
        startWithCachedPlaylist()
        val column = generateSequence(listOf(nodeWithTag("category_list")!!)) { level -> level.flatMap { it.children }.ifEmpty { null } }
        assertEquals(
            listOf("Todos", "Notícias", "Esportes", "Adulto"),
            column.flatten().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }.toList(),
        )
        clickText("Todos")
        assertTrue(settleUntil { shown(101) && shown(102) && shown(111) && shown(112) })
        assertFalse(shown(121))
    }

    // J9: a channel opened from Notícias surfs Notícias only, though its neighbour Esportes is
    // loaded too.
    @Test
    fun theCarouselOfAChannelOpenedFromACategoryListsThatCategoryOnly() {
        startWithCachedPlaylist()
        clickTag(row(101))
        clickTag(row(101))
        assertEquals("player/{url}", app!!.get().currentRoute)
        pressKey(KeyEvent.KEYCODE_DPAD_UP)
        val items = ComposeTestSupport.nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }
            .filter { it.startsWith("channel_surf_item_") }
        assertEquals(listOf(102, 101).map { "channel_surf_item_${base}live/demo/demo123/$it.ts" }, items)
    }

    // J6: with the stream host gone, ExoPlayer's error escalates to LibVLC, whose native library
    // does not load here: its System.exit is turned into an exception, which the preview's own
    // fallback catches. The list shows the failure.
    @Suppress("DEPRECATION")
    @Test
    fun previewReportsAFailureWhenTheStreamCannotBeLoaded() {
        seedCachedActivation(base + "playlist.m3u")
        provider.stop()
        var exitStatus: Int? = null
        val before = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkExit(status: Int) {
                exitStatus = status
                throw SecurityException("exit $status")
            }
        })
        try {
            app = startApp(unreachableUrl())
            assertTrue(settleUntil(40_000) { hasText("Selecione para tentar de novo") })
            assertEquals(1, exitStatus)
            assertEquals("Canal Informação", preview())
            assertTrue(shown(102))
            // The preview escalates again on each retry: it is released while exit still throws.
            close()
        } finally {
            System.setSecurityManager(before)
        }
    }

    // J7: in M3U mode the search asks the cache; part of a name without its accent finds it.
    @Test
    fun searchFindsAChannelByAPartialAccentlessName() {
        startWithCachedPlaylist()
        type("channel_search_field", "noticia")
        clickTag("channel_search_toggle")
        assertTrue(settleUntil { shown(101) && !shown(102) })
    }

    // J7 on a phone's compact list: the list scrolled down with the D-pad, submitting the search
    // again brings focus back to the first channel.
    @Test
    @Config(qualifiers = "w400dp-h700dp")
    fun aSearchSubmittedAgainOnTheCompactListFocusesTheFirstChannel() {
        seedCachedActivation(base + "playlist.m3u", (1..30).map { Channel("Canal $it", "${base}live/demo/demo123/$it.ts", "Notícias", null) })
        app = startApp(unreachableUrl())
        assertTrue(settleUntil { shown(1) })
        type("channel_search_field", "canal")
        clickTag("channel_search_toggle")
        fun focused(id: Int) = nodeWithTag(row(id))?.config?.getOrNull(SemanticsProperties.Focused) == true
        assertTrue(settleUntil { focused(1) })
        repeat(20) { pressKey(KeyEvent.KEYCODE_DPAD_DOWN) }
        assertFalse(shown(1))
        clickTag("channel_search_toggle")
        assertTrue(settleUntil(5_000) { focused(1) })
    }

    // J5, J10 and J7 in Xtream mode: a category's channels come from the provider, each row with
    // the programme on now from its short EPG; a search loads the other categories, then filters.
    // The app builds these live urls with a bare dot for the extension (J1), as the rows show.
    @Test
    fun xtreamChannelsPerCategoryWithTheProgrammeOnNowAndSearch() {
        seedCachedActivation(base + "get.php?username=demo&password=demo123&type=m3u_plus&output=ts")
        app = startApp(unreachableUrl())
        assertTrue(settleUntil { hasText("Resumo da Hora") })
        assertTrue(shown(102, "") && !shown(111, ""))
        assertTrue(provider.requestedPaths.any { it.endsWith("action=get_live_streams&category_id=10") })
        assertTrue(provider.requestedPaths.any { it.endsWith("action=get_short_epg&stream_id=102&limit=4") })

        type("channel_search_field", "esporte")
        clickTag("channel_search_toggle")
        assertTrue(settleUntil { shown(111, "") && shown(112, "") && !shown(102, "") })
    }

    // J22: the Adulto category asks for the PIN; Cancel drops it, a wrong PIN says so, the right
    // one opens the category.
    @Test
    fun adultCategoryOpensOnlyWithTheRightPin() {
        startWithCachedPlaylist()
        clickText("Adulto")
        clickTag("adult_content_pin_cancel")
        assertFalse(hasText("Conteúdo adulto"))
        assertTrue(shown(101))
        clickText("Adulto")
        type("adult_content_pin_field", "1234")
        clickTag("adult_content_pin_confirm")
        assertTrue(hasText("Senha incorreta"))
        assertFalse(shown(121))

        type("adult_content_pin_field", "0000")
        clickTag("adult_content_pin_confirm")
        assertFalse(hasText("Conteúdo adulto"))
        assertTrue(settleUntil { shown(121) })
    }

    // J11: the home route (no rail item leads there) shows the favourite channels and the live
    // channels loaded so far, movies left out; a tile opens its channel full screen.
    @Test
    fun homeShowsFavouriteAndLiveChannelRowsAndOpensAChannel() {
        val graph = TestGraph()
        val news = Channel("Canal Notícias", "http://tv.test/live/u/p/1.ts", "Notícias", null)
        val sport = Channel("Esporte Total", "http://tv.test/live/u/p/2.ts", "Esportes", null)
        val movie = Channel("Filme Longo", "http://tv.test/movie/u/p/7.mp4", "Filmes Ação", null)
        val surfCategory = mutableStateOf<String?>("Notícias")
        val selected = mutableStateOf<String?>(null)
        lateinit var nav: NavHostController
        PlayerTestSupport.launch {
            nav = rememberNavController()
            val scope = rememberCoroutineScope()
            NavHost(nav, "home") {
                composable("home") {
                    HomeRouteContent(
                        SharedPreferencesLastChannelCategoryStore(graph.context), SharedPreferencesLastWatchedUrlStore(graph.context),
                        SharedPreferencesLastMainDestinationStore(graph.context), scope, PlaybackProgressRepository(graph.db.playbackProgressDao()),
                        null, nav, mutableStateOf(listOf(sport)), mutableStateOf(listOf(news, movie, sport)), surfCategory, selected,
                        mutableStateOf(false), mutableStateOf(null),
                    )(this, it)
                }
                composable("player/{url}") { Text("player") }
            }
        }
        assertTrue(hasText("Seus favoritos") && hasText("Canal Notícias") && hasText("Esporte Total"))
        assertFalse(hasText("Filme Longo"))
        clickText("Canal Notícias")
        assertEquals("player/{url}", nav.currentDestination?.route)
        assertEquals(news.url, nav.currentBackStackEntry?.arguments?.getString("url"))
        assertEquals(news.url, selected.value)
        assertNull(surfCategory.value)
    }
}
