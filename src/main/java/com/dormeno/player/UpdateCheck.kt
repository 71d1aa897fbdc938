/*
 * Runs one update check, then publishes the result before setting checked and clearing isChecking.
 */
package com.dormeno.player

import androidx.compose.runtime.MutableState
import com.dormeno.update.AppUpdateChecker
import com.dormeno.update.UpdateCheckResult

suspend fun runUpdateCheck(
    currentChecker: AppUpdateChecker,
    checkResult: MutableState<UpdateCheckResult>,
    checked: MutableState<Boolean>,
    isChecking: MutableState<Boolean>,
) {
    // If checkForUpdate throws, none of the three states are changed.
    val result = currentChecker.checkForUpdate()
    checkResult.value = result
    checked.value = true
    isChecking.value = false
}
