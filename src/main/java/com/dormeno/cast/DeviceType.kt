/*
 * Form factors: RealDeviceTypeDetector reports TV for a television UI mode, otherwise PHONE.
 */
package com.dormeno.cast

enum class DeviceType {
    PHONE,
    TV,
}
