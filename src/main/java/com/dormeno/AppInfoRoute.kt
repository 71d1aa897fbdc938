/*
 * Shows AppInfoScreen with the current expiry, MAC address and the controller's device key.
 */
package com.dormeno

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.AppInfoScreen

@Composable
internal fun AppInfoRoute(
    activationFlowController: ActivationFlowController,
    expiresAtState: MutableState<String?>,
    macAddressState: MutableState<String?>,
) {
    // Reading each state's value here makes this route recompose when either state changes.
    AppInfoScreen(
        expiresAt = expiresAtState.value,
        macAddress = macAddressState.value,
        serialKey = activationFlowController.deviceKey()
    )
}
