package com.dormeno.devicekey

/** Persistence abstraction for the key used by [DeviceKeyProvider]. */
interface KeyStorage {
    /**
     * Null means no key yet, which makes the provider generate one.
     */
    fun read(): String?
    fun write(value: String)
}
