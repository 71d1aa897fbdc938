package com.dormeno.player

/**
 * Log tag; private, so only code in this file uses it.
 */
private const val TAG = "ActivationFlowController"
