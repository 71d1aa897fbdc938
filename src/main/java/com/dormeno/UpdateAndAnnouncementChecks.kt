package com.dormeno

import android.util.Log
import androidx.compose.runtime.MutableState
import com.dormeno.data.AnnouncementApi
import com.dormeno.data.AnnouncementResponse
import com.dormeno.data.AppVersionApi
import com.dormeno.data.AppVersionResponse
import com.dormeno.data.UpdateSnoozeStore
import com.dormeno.update.AppUpdateChecker
import com.dormeno.update.UpdateCheckResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The app's own version code, the one `register()` and the update screen report. */
internal const val APP_VERSION_CODE = 164

/**
 * Offers the latest version when it is newer than this app and not snoozed; a failed check offers
 * nothing.
 */
internal suspend fun checkForUpdate(
    appVersionApi: AppVersionApi,
    updateSnoozeStore: UpdateSnoozeStore,
    updateAvailable: MutableState<AppVersionResponse?>,
) {
    val result = try {
        AppUpdateChecker(appVersionApi, APP_VERSION_CODE).checkForUpdate()
    } catch (e: Exception) {
        Log.w("PlayerAppNavHost", "Falha ao verificar atualizacao", e)
        return
    }
    val snoozedUntil = updateSnoozeStore.readSnoozedUntil()
    if (result is UpdateCheckResult.UpdateAvailable && (snoozedUntil == null || snoozedUntil <= System.currentTimeMillis())) {
        updateAvailable.value = result.latest
    }
}

/** Queues the backend's active announcements, shown one at a time. */
internal suspend fun fetchAnnouncements(
    announcementApi: AnnouncementApi,
    announcementQueue: MutableState<List<AnnouncementResponse>>,
) {
    try {
        announcementQueue.value = announcementApi.getActive()
    } catch (e: Exception) {
        Log.w("PlayerAppNavHost", "Falha ao buscar avisos", e)
    }
}

/**
 * Closes the announcement on screen and tells the backend, so it is not shown to this device
 * again; the next one in the queue follows.
 */
internal fun dismissCurrentAnnouncement(
    scope: CoroutineScope,
    queue: MutableState<List<AnnouncementResponse>>,
    api: AnnouncementApi,
) {
    val current = queue.value.firstOrNull() ?: return
    queue.value = queue.value.drop(1)
    scope.launch {
        try {
            api.dismiss(current.id)
        } catch (e: Exception) {
            Log.w("PlayerAppNavHost", "Falha ao dispensar aviso ${current.id}", e)
        }
    }
}
