package com.dormeno.cast

/**
 * Abstraction over the device-form-factor detection.
 */
interface DeviceTypeDetector {
    /**
     * Returns the form factor of the running device and is never null.
     */
    fun detect(): DeviceType
}
