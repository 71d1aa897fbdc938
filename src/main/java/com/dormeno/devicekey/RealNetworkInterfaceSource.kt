package com.dormeno.devicekey

import java.net.NetworkInterface
import java.util.Collections

/** Reads the real interface list; returns an empty list (graceful) on any read failure. */
class RealNetworkInterfaceSource : NetworkInterfaceSource {
    override fun hardwareAddresses(): List<Pair<String, ByteArray?>> = try {
        // Collections.list throws when no interfaces are returned; that becomes an empty list.
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .map { it.name to (try { it.hardwareAddress } catch (e: Throwable) { null }) }
    } catch (e: Throwable) {
        emptyList()
    }
}
