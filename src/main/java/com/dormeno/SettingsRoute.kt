/*
 * Hosts SettingsScreen and routes its buttons to the playlist, app-info and updates destinations.
 * It also drives the open-on-boot toggle: the stored preference seeds local state, a lifecycle
 * observer refreshes the canOpenOnBoot result on each resume, and toggling on without that
 * permission calls requestOpenOnBootPermission.
 */
package com.dormeno

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavHostController
import com.dormeno.cast.DeviceType
import com.dormeno.data.SharedPreferencesAutoLaunchPreferenceStore
import com.dormeno.player.SettingsScreen
import com.dormeno.player.canOpenOnBoot
import com.dormeno.player.requestOpenOnBootPermission

@Composable
@Suppress("TooLongFunction", "LongParameterList")
internal fun SettingsRoute(
    navController: NavHostController,
    railVoiceFocusRequester: FocusRequester,
    deviceType: DeviceType,
) {
    val context = LocalContext.current
    // Keyed on context, so the store is rebuilt only when the context instance changes, not on
    // every recomposition.
    val preferenceStore = remember(context) {
        SharedPreferencesAutoLaunchPreferenceStore(context)
    }
    // Seeded once from the store. After that it follows the toggle locally and does not re-read
    // the preference.
    var pendingAutoLaunch by remember { mutableStateOf(preferenceStore.isEnabled()) }
    // Refreshed only by the ON_RESUME observer below, so a permission granted while the screen was
    // paused is picked up when it resumes.
    var overlayGranted by remember { mutableStateOf(canOpenOnBoot(context)) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Re-check the boot permission whenever the screen resumes.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                overlayGranted = canOpenOnBoot(context)
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
        }
    }

    // Any DeviceType other than TV yields null, whatever the stored preference is.
    val currentAutoLaunch = if (deviceType == DeviceType.TV) pendingAutoLaunch else null
    // Example: toggle on with canOpenOnBoot false gives true, which flags the missing permission.
    // With the toggle off, the result is always false.
    val autoLaunchPermissionPending = pendingAutoLaunch && !overlayGranted

    SettingsScreen(
        onChangePlaylist = { navController.navigate("settings/playlist") },
        onAppInfo = { navController.navigate("settings/app-info") },
        onCheckUpdates = { navController.navigate("settings/updates") },
        onNavigateLeftToRail = {
            // The requester may not be attached yet.
            try {
                railVoiceFocusRequester.requestFocus()
            } catch (e: IllegalStateException) {
            }
        },
        openOnBoot = currentAutoLaunch,
        overlayPermissionMissing = autoLaunchPermissionPending,
        needsOverlayPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q,
        onOpenOnBootChanged = { enabled ->
            pendingAutoLaunch = enabled
            preferenceStore.setEnabled(enabled)
            if (enabled && !canOpenOnBoot(context)) {
                requestOpenOnBootPermission(context)
            }
        }
    )
}
