package com.dormeno

import androidx.navigation.NavHostController

/** Esegue [NavHostController.popBackStack] da una coroutine. */
internal suspend fun NavHostController.popBackStackSuspending() {
    // The Boolean result is dropped, so an empty back stack goes unreported.
    popBackStack()
}
