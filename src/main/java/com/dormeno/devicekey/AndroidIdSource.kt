package com.dormeno.devicekey

/**
 * Reads Settings.Secure.ANDROID_ID, used as a fallback when no hardware
 * MAC address is readable. Nullable: null means unavailable.
 */
fun interface AndroidIdSource {
    /**
     * Both callers treat a blank string the same as null.
     */
    fun read(): String?
}
