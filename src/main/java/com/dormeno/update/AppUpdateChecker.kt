package com.dormeno.update

import com.dormeno.data.AppVersionApi

/**
 * Compares the backend's latest version with the installed version code. Network failures are
 * not caught here; they reach the caller.
 */
class AppUpdateChecker(
    private val api: AppVersionApi,
    private val currentVersionCode: Int,
) {
    suspend fun checkForUpdate(): UpdateCheckResult {
        val latest = api.getLatest()
        return if (latest.version_code > currentVersionCode) UpdateCheckResult.UpdateAvailable(latest)
        else UpdateCheckResult.UpToDate
    }
}
