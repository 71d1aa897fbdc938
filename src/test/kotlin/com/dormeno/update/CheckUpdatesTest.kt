/*
 * Runs the update screen end to end under Robolectric against the backend of BackendStandIn. First
 * AppUpdateChecker is called directly; then CheckUpdatesRoute is composed as the only destination.
 * The test waits for the installer launch and for the status text, then lets more time pass so
 * that any repeated check, download or launch would be counted. Last it inspects the downloaded
 * APK and the installer intent. The activity controller is kept in shown so stop can destroy it
 * before the backend stops.
 */
package com.dormeno.update

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.dormeno.CheckUpdatesRoute
import com.dormeno.ComposeTestSupport.hasText
import com.dormeno.ComposeTestSupport.settle
import com.dormeno.ComposeTestSupport.track
import com.dormeno.TestGraph
import com.dormeno.settleUntil
import com.dormeno.data.AppVersionApi
import com.dormeno.stubs.BackendStandIn
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CheckUpdatesTest {
    private val backend = BackendStandIn()

    private var shown: ActivityController<ComponentActivity>? = null

    // The activity is destroyed so no effect of its composition outlives the test.
    @After
    fun stop() {
        shown?.pause()?.stop()?.destroy()
        settle()
        backend.stop()
    }

    /**
     * Fails with the texts on screen when settleUntil gives up after its 10_000 limit.
     */
    private fun waitUntil(condition: () -> Boolean) =
        check(settleUntil(10_000, condition)) { "timed out: ${com.dormeno.ComposeTestSupport.texts()}" }

    // J30 and J29's Upgrade: settings/updates opened with the automatic start checks once, finds
    // 1.2.0 (170 > 164), downloads the APK the backend serves once and hands it to the system
    // installer once, through the FileProvider; the status names the version, with no failure.
    @Test
    fun downloadsTheServedApkAndStartsTheInstallerOnce() {
        val graph = TestGraph(backend.start())
        runBlocking { graph.repository.register() }
        val api = graph.retrofit.create(AppVersionApi::class.java)
        // With version code 170 the served release is not newer, so the checker reports UpToDate.
        runBlocking { assertEquals(UpdateCheckResult.UpToDate, AppUpdateChecker(api, 170).checkForUpdate()) }
        // Checks made so far are counted, so that the later assertion counts only the route's own
        // check.
        val checksBefore = backend.requests.count { it.path == "/api/app/latest" }

        track()
        shown = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = shown!!.get()
        activity.setContent {
            NavHost(rememberNavController(), "settings/updates") {
                composable("settings/updates") {
                    CheckUpdatesRoute(it, api, mutableStateOf(true), FocusRequester())
                }
            }
        }
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so the later null check means no
        // second launch.
        waitUntil { started = shadowOf(activity).nextStartedActivity; started != null }
        waitUntil { hasText("Nova versão disponível: 1.2.0") }
        // Extra settling gives repeated checks, downloads or launches a chance to happen before
        // they are counted.
        settle(3_000)
        assertEquals(1, backend.requests.count { it.path == "/api/app/latest" } - checksBefore)
        assertEquals(1, backend.requests.count { it.path.endsWith(".apk") })
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(hasText("Não foi possível"))

        // The APK is written under the cache dir; its version.txt holds the served version code
        // and name.
        val apk = File(activity.cacheDir, "updates/update.apk")
        ZipFile(apk).use { zip ->
            assertEquals("170 1.2.0\n", zip.getInputStream(zip.getEntry("version.txt")).reader().readText())
        }
        val intent = started!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // A content URI from the com.dormeno.fileprovider authority, not a file path, is what
        // reaches the installer.
        assertEquals("content://com.dormeno.fileprovider/updates/update.apk", intent.data.toString())
        // The read grant lets the installer open that content URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
