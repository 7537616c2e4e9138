/*
 * Plain JVM tests of StepsApiClient, with no Robolectric runner. syncSteps posts a flat JSON body
 * to /api/steps/sync with a hex HMAC-SHA256 signature as its last field. It returns true on a 200,
 * false on any other status, and throws IOException when the server cannot be reached.
 */
package com.zalmebex.companion.sync

import java.io.IOException
import java.time.Instant
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class StepsApiClientTest {
    private val server = MockWebServer()

    @After fun stop() = server.shutdown()

    private fun sync() = StepsApiClient("http://127.0.0.1:${server.port}").syncSteps(
        "T", "S", 250, Instant.parse("2026-12-18T10:00:00Z"), Instant.parse("2026-12-18T10:15:00Z"),
    )

    @Test fun postsTheBodySignedWithTheSecret() {
        // A default MockResponse answers 200 with an empty body.
        server.enqueue(MockResponse())
        assertTrue(sync())
        val request = server.takeRequest()
        assertEquals("POST /api/steps/sync", "${request.method} ${request.path}")
        // the hex HMAC-SHA256 (key "S") of the same body without its signature field
        assertEquals(
            """{"deviceToken":"T","steps":250,"periodStart":"2026-12-18T10:00:00Z","periodEnd":"2026-12-18T10:15:00Z",""" +
                """"source":"android_step_counter","signature":"48f3945f7350394b9417f1c41148eb36f7fd8712b95475bd2e0200918ec88d8a"}""",
            request.body.readUtf8(),
        )
    }

    @Test fun falseOnAnotherCodeAndIOExceptionWhenUnreachable() {
        server.enqueue(MockResponse().setResponseCode(401))
        assertFalse(sync())
        // After shutdown nothing listens on the port, so the call fails with IOException rather
        // than returning false.
        server.shutdown()
        assertThrows(IOException::class.java) { sync() }
    }
}
