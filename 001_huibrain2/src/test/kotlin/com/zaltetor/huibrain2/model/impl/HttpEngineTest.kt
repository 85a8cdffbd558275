/*
 * Checks HttpEngine.retrying. By default a timeout is thrown straight through. With retryOnTimeout
 * set, the block runs again until it returns: here it fails twice and succeeds on the third try,
 * with 1 ms between tries.
 */
package com.zaltetor.huibrain2.model.impl

import kotlinx.coroutines.runBlocking
import java.net.SocketTimeoutException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class HttpEngineTest {
    @Test
    fun `a timeout is retried only where the caller asks for it`() = runBlocking<Unit> {
        assertFailsWith<SocketTimeoutException> { HttpEngine.retrying { throw SocketTimeoutException() } }
        var tries = 0
        val result = HttpEngine.retrying(retryIntervalMs = 1, retryOnTimeout = true) {
            if (++tries < 3) throw SocketTimeoutException() else "ok"
        }
        assertEquals("ok" to 3, result to tries)
    }
}
