package com.dormeno.cast

import android.content.Context
import android.content.res.Configuration

/**
 * Production [UiModeSource]: the type bits of the UI mode in the context's current configuration.
 */
class RealUiModeSource(private val context: Context) : UiModeSource {
    override fun currentModeType(): Int =
        context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
}
