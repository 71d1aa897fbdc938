package com.dormeno.update

import com.dormeno.data.AppVersionResponse

/** What the backend's latest version means for the installed app. */
sealed interface UpdateCheckResult {
    data object UpToDate : UpdateCheckResult

    /** The backend offers a newer build than the installed one. */
    data class UpdateAvailable(val latest: AppVersionResponse) : UpdateCheckResult
}
