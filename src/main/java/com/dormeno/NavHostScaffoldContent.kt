/*
 * Places the navigation host in the scaffold's padded area and turns back presses that would leave
 * the app into a request for the exit confirmation, by setting a flag that the caller owns and
 * reads.
 */
package com.dormeno

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController

/** Scaffold inner content: NavHost + top-level back → exit confirmation. */
@Composable
internal fun NavHostScaffoldContent(
    innerPadding: PaddingValues,
    navHostContent: @Composable () -> Unit,
    isTopLevelMenuRoute: Boolean,
    navController: NavHostController,
    showExitConfirmation: MutableState<Boolean>,
) {
    Box(
        modifier = Modifier
            .padding(innerPadding)
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        navHostContent()
        // Enabled only on a top-level menu route or when nothing sits below the current back stack
        // entry; otherwise back falls through to normal navigation.
        BackHandler(enabled = isTopLevelMenuRoute || navController.previousBackStackEntry == null) {
            showExitConfirmation.value = true
        }
    }
}
