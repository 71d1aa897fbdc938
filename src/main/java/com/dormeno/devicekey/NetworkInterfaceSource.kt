package com.dormeno.devicekey

/**
 * Abstracts reading each network interface's hardware address for
 * [MacAddressReader].
 */
fun interface NetworkInterfaceSource {
    /** Each entry is (interface name, hardware address), null when unavailable. */
    fun hardwareAddresses(): List<Pair<String, ByteArray?>>
}
