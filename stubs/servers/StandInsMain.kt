// Starts both stand-ins (BackendStandIn, ProviderStandIn) for manual runs, with the backend's
// playlists pointed at the provider, prints their URLs and runs until killed. Stands in for nothing.
package com.dormeno.stubs

fun main() {
    val provider = ProviderStandIn()
    val providerUrl = provider.start()
    val backend = BackendStandIn(providerBaseUrl = providerUrl)
    val backendUrl = backend.start()
    println("backend  $backendUrl")
    println("provider $providerUrl")
    Runtime.getRuntime().addShutdownHook(Thread { backend.stop(); provider.stop() })
    Thread.currentThread().join()
}
