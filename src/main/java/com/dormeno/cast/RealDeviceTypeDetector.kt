package com.dormeno.cast

import android.content.res.Configuration

/**
 * Production `DeviceTypeDetector`: reports [DeviceType.TV] when the UI mode
 * type from [UiModeSource] is television, otherwise [DeviceType.PHONE].
 */
class RealDeviceTypeDetector(
    private val uiModeSource: UiModeSource,
) : DeviceTypeDetector {
    override fun detect(): DeviceType {
        // Only an exact television match gives TV; desk, car, watch and undefined modes report
        // PHONE.
        return if (uiModeSource.currentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            DeviceType.TV
        } else {
            DeviceType.PHONE
        }
    }
}
