/*
 * Checks the start-up update offer against a backend with a registered device. checkForUpdate
 * writes the offered version into a Compose state holder, or leaves it null. One test runs three
 * cases in order on a shared snooze store: a newer version is offered, a future snooze hides it,
 * and a backend whose data lacks the newer release offers nothing. Every backend started is kept
 * in a list, so the After hook stops each of them even when an assertion fails midway.
 */
package com.dormeno

import androidx.compose.runtime.mutableStateOf
import com.dormeno.data.AppVersionApi
import com.dormeno.data.AppVersionResponse
import com.dormeno.data.SharedPreferencesUpdateSnoozeStore
import com.dormeno.stubs.BackendStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start-up update check of J29 against the backend stand-in (a registered device). */
@RunWith(RobolectricTestRunner::class)
class UpdateAndAnnouncementTest {
    private val backends = mutableListOf<BackendStandIn>()

    @After
    fun stop() = backends.forEach { it.stop() }

    /**
     * Starts the backend, records it for the After hook, builds a TestGraph on its url and
     * registers the device before handing the graph back.
     */
    private fun graphOn(backend: BackendStandIn): TestGraph =
        TestGraph(backend.also { backends += it }.start()).also { runBlocking { it.repository.register() } }

    @Test
    fun offersOnlyANewerVersionThatIsNotSnoozed() = runBlocking {
        val graph = graphOn(BackendStandIn())
        val snooze = SharedPreferencesUpdateSnoozeStore(graph.context)
        val offered = mutableStateOf<AppVersionResponse?>(null)
        checkForUpdate(graph.retrofit.create(AppVersionApi::class.java), snooze, offered)
        assertEquals(170, offered.value?.version_code)

        // Cleared first, so the assertNull below shows that this second check set nothing.
        offered.value = null
        // 86_400_000 ms is 24 hours, so the snooze is still running when the check follows.
        snooze.writeSnoozedUntil(System.currentTimeMillis() + 86_400_000L)
        checkForUpdate(graph.retrofit.create(AppVersionApi::class.java), snooze, offered)
        assertNull(offered.value)

        // A backend whose latest is this app's own version 164 offers nothing.
        snooze.writeSnoozedUntil(0)
        val sameData = File.createTempFile("backend", ".json").apply {
            deleteOnExit()
            // The regex removes one flat JSON object (no nested braces) that mentions "v170",
            // together with the comma before it, so the rest of the file stays valid JSON;
            // deleteOnExit removes the temp file when the JVM ends.
            writeText(File("stubs/servers/backend-data.json").readText().replace(Regex(",\\s*\\{[^{}]*\"v170\"[^{}]*\\}"), ""))
        }
        val same = graphOn(BackendStandIn(sameData))
        checkForUpdate(same.retrofit.create(AppVersionApi::class.java), snooze, offered)
        assertNull(offered.value)
    }
}
