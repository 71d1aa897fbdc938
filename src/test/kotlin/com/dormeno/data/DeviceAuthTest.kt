/*
 * Checks that the device API refreshes a rejected token against the backend BackendStandIn starts,
 * whose recorded request paths give the order of calls. register runs first; then the stored token
 * is overwritten with one the backend rejects, and a single pollStatus is expected to recover.
 */
package com.dormeno.data

import com.dormeno.TestGraph
import com.dormeno.stubs.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceAuthTest {
    private val backend = BackendStandIn()
    private val graph = TestGraph(backend.start())

    @After
    fun stop() = backend.stop()

    // J33: a 401 on a stored token makes the provider fetch a new token, and the call is retried once.
    @Test
    fun unauthorizedCallGetsNewTokenAndIsRetriedOnce() = runBlocking {
        graph.repository.register()
        // The expiry is in epoch seconds and an hour ahead, so the token looks valid and only the
        // 401 can start the refresh.
        graph.credentials.writeToken("revoked", System.currentTimeMillis() / 1000 + 3600)

        graph.repository.pollStatus()

        // One token request between two status calls: the call is retried exactly once.
        assertEquals(
            listOf("/api/device/register", "/api/device/status", "/api/device/token", "/api/device/status"),
            backend.requests.map { it.path },
        )
        assertNotEquals("revoked", graph.credentials.readToken())
    }
}
