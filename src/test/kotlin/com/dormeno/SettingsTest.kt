/*
 * Tests the settings list and the open-on-boot feature on a Robolectric activity. The first test
 * composes SettingsRoute next to placeholder routes that only show their own names, clicks each
 * item, checks the destination and pops back, then turns the boot toggle on and checks the stored
 * preference, the label and the overlay-permission screen it starts. The second test sends boot
 * and screen-on broadcasts to the application and reads the next started activity each time,
 * changing the toggle and the overlay permission between sends to show that the app is started
 * only when both allow it.
 */
package com.dormeno

import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.dormeno.ComposeTestSupport.clickText
import com.dormeno.ComposeTestSupport.hasText
import com.dormeno.ComposeTestSupport.settle
import com.dormeno.ComposeTestSupport.track
import com.dormeno.cast.DeviceType
import com.dormeno.data.SharedPreferencesAutoLaunchPreferenceStore
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Kept so the teardown can destroy the activity; it stays null in the broadcast test, which
     * shows nothing.
     */
    private var shown: ActivityController<ComponentActivity>? = null

    // The activity is destroyed so no effect of its composition outlives the test.
    @After
    fun close() {
        shown?.pause()?.stop()?.destroy()
        settle()
    }

    /**
     * The same application context that the receivers run under and that the preference store
     * reads.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    // J25 + J32: each settings item opens its route; on a TV the open-on-boot toggle is saved and,
    // with "Sobrepor a outros apps" not yet allowed, opens the system screen for it.
    @Test
    fun settingsItemsOpenTheirRoutesAndTheBootToggleIsSaved() {
        // The permission is refused before composing, so turning the toggle on has to send the
        // user to the system screen.
        ShadowSettings.setCanDrawOverlays(false)
        track()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { shown = it }.get()
        lateinit var nav: NavHostController
        activity.setContent {
            nav = rememberNavController()
            NavHost(nav, "settings") {
                composable("settings") { SettingsRoute(nav, FocusRequester(), DeviceType.TV) }
                // Each placeholder shows its own route name; only the destination change is
                // checked.
                listOf("settings/playlist", "settings/app-info", "settings/updates").forEach { route ->
                    composable(route) { Text(route) }
                }
            }
        }
        settle()
        listOf(
            "Alterar playlist" to "settings/playlist",
            "Informações da aplicação" to "settings/app-info",
            "Verificar atualizações" to "settings/updates",
        ).forEach { (item, route) ->
            clickText(item)
            assertEquals(route, nav.currentDestination?.route)
            // Returns to settings before the next item is clicked.
            nav.popBackStack()
            settle()
        }

        // The label shows the toggle's current state, off at first.
        clickText("Abrir o app ao ligar a TV: Desligado")
        assertTrue(SharedPreferencesAutoLaunchPreferenceStore(app).isEnabled())
        // Only the start of the label is matched; it says the toggle is on but the permission is
        // still missing.
        assertTrue(hasText("Ligado (falta permitir"))
        // Robolectric records the started intent instead of launching it.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
    }

    // J32: the manifest's boot receiver (and the screen-on receiver the application registers)
    // starts the app only while the toggle is on and the app may draw over others (Android 10+).
    @Test
    fun bootAndWakeStartTheAppOnlyWithTheToggleOn() {
        val store = SharedPreferencesAutoLaunchPreferenceStore(app)
        // nextStartedActivity takes the intent off Robolectric's queue, so each call sees only
        // what its own broadcast started, or null.
        fun broadcast(action: String): Intent? {
            app.sendBroadcast(Intent(action))
            settle()
            return shadowOf(app).nextStartedActivity
        }

        assertFalse(store.isEnabled())
        store.setEnabled(true)
        // Toggle on, but the overlay permission has not been granted in this test, so nothing
        // starts.
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED))
        ShadowSettings.setCanDrawOverlays(true)
        store.setEnabled(false)
        // Permission granted but toggle off: neither broadcast starts the app.
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED))
        assertNull(broadcast(Intent.ACTION_SCREEN_ON))
        store.setEnabled(true)
        // Toggle and permission both allow it, and the boot broadcast starts MainActivity.
        assertEquals("com.dormeno.MainActivity", broadcast(Intent.ACTION_BOOT_COMPLETED)?.component?.className)
        // The screen-on receiver that the application registers follows the same rule.
        assertEquals("com.dormeno.MainActivity", broadcast(Intent.ACTION_SCREEN_ON)?.component?.className)
    }
}
