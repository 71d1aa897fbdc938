package com.dormeno.cast

/**
 * Abstraction over the current UI mode type so [RealDeviceTypeDetector]
 * can be tested without Android.
 */
interface UiModeSource {
    /**
     * Must return only the type bits (a UI_MODE_TYPE_* value), since detection compares for
     * equality.
     */
    fun currentModeType(): Int
}
