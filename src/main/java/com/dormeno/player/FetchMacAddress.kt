/*
 * Asks the controller for the device MAC address, which may be null.
 */
package com.dormeno.player

suspend fun fetchMacAddress(controller: ActivationFlowController): String? = controller.macAddress()
