/*
 * Builds the update-check destination by creating an update checker, an APK downloader and an APK
 * installer, then passing them to CheckUpdatesScreen. The shared auto-start flag is read once and
 * then cleared by a one-shot effect, so an automatic download is requested only for the visit that
 * found it set.
 */
package com.dormeno

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry

import com.dormeno.data.AppVersionApi
import com.dormeno.player.CheckUpdatesScreen
import com.dormeno.update.AppUpdateChecker
import com.dormeno.update.RealApkDownloader
import com.dormeno.update.RealApkInstaller

@Composable
fun AnimatedContentScope.CheckUpdatesRoute(
    @Suppress("UNUSED_PARAMETER") navBackStackEntry: NavBackStackEntry,
    appVersionApi: AppVersionApi?,
    autoStartUpdateDownload: MutableState<Boolean>,
    railVoiceFocusRequester: FocusRequester
) {
    val context = LocalContext.current
    // This is rebuilt only when appVersionApi changes, and a null api gives a null checker that is
    // passed on to the screen as is.
    val updateChecker = remember(appVersionApi) {
        appVersionApi?.let { AppUpdateChecker(it, APP_VERSION_CODE) }
    }
    val apkDownloader = remember { RealApkDownloader(context) }
    val apkInstaller = remember { RealApkInstaller(context) }
    // The flag is captured before the effect below clears it, and remember keeps that first value
    // across later recompositions.
    val autoStart = remember { autoStartUpdateDownload.value }
    LaunchedEffect(Unit) { autoStartUpdateDownload.value = false }

    val onRequestFocusOnRail: () -> Unit = remember {
        {
            // requestFocus throws IllegalStateException when the requester is not attached, and
            // that case is ignored.
            try { railVoiceFocusRequester.requestFocus() } catch (_: IllegalStateException) {}
        }
    }
    CheckUpdatesScreen(
        updateChecker = updateChecker,
        apkDownloader = apkDownloader,
        apkInstaller = apkInstaller,
        autoStartDownload = autoStart,
        onRequestFocusOnRail = onRequestFocusOnRail
    )
}
