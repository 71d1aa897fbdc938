/*
 * Tests the voice search screen and its phrase parser under Robolectric. The first test composes a
 * NavHost with three destinations and navigates to voice-search. It then types a phrase into the
 * field tagged voice_search_field through its semantics actions and fires the IME action. Finally
 * it checks the current route, the state holders passed into VoiceSearchRoute and the back stack.
 * The second test calls parseVoiceSearchCommand directly and needs no activity.
 */
package com.dormeno

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.dormeno.ComposeTestSupport.nodeWithTag
import com.dormeno.ComposeTestSupport.settle
import com.dormeno.ComposeTestSupport.track
import com.dormeno.player.VoiceSearchCommand
import com.dormeno.player.parseVoiceSearchCommand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class VoiceSearchTest {
    /**
     * Set only by the UI test; in the parser-only test it stays null and the ?. chain in close
     * skips teardown.
     */
    private var shown: ActivityController<ComponentActivity>? = null

    // The activity is destroyed so no effect of its composition outlives the test.
    @After
    fun close() {
        shown?.pause()?.stop()?.destroy()
        settle()
    }

    // J21: "filme <title>" from the keyboard opens movies with the query filled in, the voice
    // screen leaves the back stack and input stays blocked until the target screen releases it.
    @Test
    fun filmePhraseOpensMoviesWithTheQuery() {
        val blocking = mutableStateOf(false)
        // Starts non-null so that the later assertNull proves the route cleared the previous movie
        // selection.
        val selectedMovie = mutableStateOf<String?>("old")
        val moviesQuery = mutableStateOf("")
        val channelsQuery = mutableStateOf("")
        lateinit var nav: NavHostController
        track()
        // setup() brings the activity to the resumed state before setContent, and the controller
        // is kept in shown for close.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { shown = it }.get().setContent {
            nav = rememberNavController()
            // "channels" is the start destination, so it must be the entry left under movies once
            // voice-search is gone.
            NavHost(nav, "channels") {
                composable("channels") { Text("channels") }
                composable("movies") { Text("movies") }
                composable("voice-search") {
                    // The arguments are positional, so their order must match VoiceSearchRoute's
                    // parameters.
                    VoiceSearchRoute(
                        it, nav, mutableStateOf(1), blocking, channelsQuery, selectedMovie, moviesQuery,
                        mutableStateOf(null), mutableStateOf(""),
                    )
                }
            }
        }
        settle()
        // Runs only after the first settle, because nav is assigned inside the composition.
        nav.navigate("voice-search")
        settle()
        val field = nodeWithTag("voice_search_field")!!
        // SetText stands in for typing; the capitalised keyword and the accented title check that
        // the keyword is matched regardless of case and the title is passed on as typed.
        field.config[SemanticsActions.SetText].action!!(AnnotatedString("Filme Perseguição Final"))
        settle()
        // OnImeAction submits the text the way the keyboard's action key would.
        field.config[SemanticsActions.OnImeAction].action!!()
        settle()

        assertEquals("movies", nav.currentDestination?.route)
        assertEquals("Perseguição Final", moviesQuery.value)
        assertNull(selectedMovie.value)
        assertEquals("", channelsQuery.value)
        // Still true because the movies destination here is a plain Text that never releases the
        // block.
        assertTrue(blocking.value)
        // channels being the previous entry shows that voice-search was removed rather than left
        // under movies.
        assertEquals("channels", nav.previousBackStackEntry?.destination?.route)
    }

    @Test
    fun phrasesPickTheirScreenAndQuery() {
        // "Série" and "series" both select series, and the query keeps the case it was typed in.
        assertEquals(VoiceSearchCommand("series", "Friends"), parseVoiceSearchCommand("Série Friends"))
        assertEquals(VoiceSearchCommand("series", "lost"), parseVoiceSearchCommand("series lost"))
        // Surrounding spaces are trimmed before the keyword is read.
        assertEquals(VoiceSearchCommand("channels", "globo"), parseVoiceSearchCommand(" canal globo "))
        // A phrase with no keyword goes to channels whole, even when it starts with the letters
        // "filme".
        assertEquals(VoiceSearchCommand("channels", "filmeflix"), parseVoiceSearchCommand("filmeflix"))
        // A keyword-like word with no query after it, or a blank phrase, gives null.
        assertNull(parseVoiceSearchCommand("filmes"))
        assertNull(parseVoiceSearchCommand("  "))
    }
}
