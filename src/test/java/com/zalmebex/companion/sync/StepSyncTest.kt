/*
 * Runs StepSync.runOnce, StepSyncWorker and StepSyncService through TestPhone, which answers
 * step-counter reads with a given value and idles the main looper while the sync runs off the main
 * thread, with a MockWebServer as the API. The cases show the rules of the sync. An unlinked phone
 * sends nothing and reports OK, and a missing sensor, permission or reading gives RETRY. The first
 * reading only anchors, and later runs send the difference since the anchor. A refused batch is
 * resent unchanged until it is accepted.
 */
package com.zalmebex.companion.sync

import android.app.Notification
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.zalmebex.companion.AppTestRunner
import com.zalmebex.companion.MainActivity
import com.zalmebex.companion.TestPhone
import com.zalmebex.companion.TestPhone.syncOnce
import java.time.Instant
import java.time.temporal.ChronoUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class StepSyncTest {
    private val server = MockWebServer()
    /**
     * A getter, so each link is made with the port of this test's server.
     */
    private val apiBase get() = "http://127.0.0.1:${server.port}"

    @After fun stop() = server.shutdown()

    /**
     * Each code answers one request, in order.
     */
    private fun answers(vararg codes: Int) = codes.forEach { server.enqueue(MockResponse().setResponseCode(it)) }

    private fun sent() = server.takeRequest().body.readUtf8()

    /**
     * Captures up to a comma or quote: on "steps":250, it gives 250, and on "periodEnd":"X", it
     * gives X.
     */
    private fun String.field(name: String) = Regex("\"$name\":\"?([^,\"]*)").find(this)!!.groupValues[1]

    @Test fun notLinkedDoesNothing() {
        TestPhone.addStepCounter()
        TestPhone.grantStepPermission()
        assertEquals(SyncResult.OK, syncOnce(1000))
        TestPhone.link(apiBase)
        assertEquals(SyncResult.OK, syncOnce(1250)) // anchors now: the unlinked run left nothing
        assertEquals(0, server.requestCount)
    }

    @Test fun retriesWithoutSensorPermissionOrCounterValue() {
        TestPhone.link(apiBase)
        // Fails first without a sensor, then without the permission, and last with no sensor
        // event, where the reader gives up after its timeout.
        assertEquals(SyncResult.RETRY, syncOnce(1000))
        TestPhone.addStepCounter()
        assertEquals(SyncResult.RETRY, syncOnce(1000))
        TestPhone.grantStepPermission()
        assertEquals(SyncResult.RETRY, syncOnce(null))
    }

    @Test fun anchorsFirstThenSendsTheNewSteps() {
        TestPhone.linkedPhone(apiBase)
        answers(200, 200)
        val beforeAnchor = Instant.now().truncatedTo(ChronoUnit.MILLIS)
        assertEquals(SyncResult.OK, syncOnce(1000))
        val anchored = Instant.now()
        // The same 1000 reading gives SKIPPED and sends nothing.
        assertEquals(SyncResult.SKIPPED, syncOnce(1000))
        assertEquals(0, server.requestCount)

        assertEquals(SyncResult.OK, syncOnce(1250))
        val batch = sent()
        assertEquals("250", batch.field("steps"))
        // The batch starts at the anchor time, so it falls between the instants read before and
        // after the anchoring run.
        assertTrue(Instant.parse(batch.field("periodStart")) in beforeAnchor..anchored)
        // 40 is below the last reading of 1250, so all 40 count as new steps.
        assertEquals(SyncResult.OK, syncOnce(40)) // the sensor was reset
        assertEquals("40", sent().field("steps"))
    }

    @Test fun failedBatchIsResentUnchangedAndOnlyAcceptedOneAdvances() {
        TestPhone.linkedPhone(apiBase)
        // 500 refuses the first batch, the unreachable server throws, and the next 200 accepts.
        answers(500, 200, 200)
        syncOnce(1000)
        assertEquals(SyncResult.RETRY, syncOnce(1250))
        TestPhone.link("http://127.0.0.1:1") // unreachable
        assertEquals(SyncResult.RETRY, syncOnce(1300))
        TestPhone.link(apiBase)
        assertEquals(SyncResult.OK, syncOnce(1400))
        val refused = sent()
        val accepted = sent()
        // Later readings of 1300 and 1400 do not change the pending batch: the accepted body
        // equals the refused one, and it still holds 1250 - 1000 = 250.
        assertEquals(refused, accepted)
        assertEquals("250", accepted.field("steps"))

        assertEquals(SyncResult.OK, syncOnce(1500))
        val next = sent()
        assertEquals("250", next.field("steps"))
        // 1500 - 1250 = 250, and the new window starts where the accepted one ended.
        assertEquals(accepted.field("periodEnd"), next.field("periodStart"))
    }

    @Test fun workerRetriesOnlyOnRetry() {
        val worker = TestListenableWorkerBuilder<StepSyncWorker>(TestPhone.app).build()
        assertEquals(Result.success(), TestPhone.whileWalking(1000) { worker.doWork() }) // OK
        TestPhone.link(apiBase)
        // Linked with no sensor, StepSync gives RETRY, and the worker maps it to Result.retry().
        assertEquals(Result.retry(), TestPhone.whileWalking(1000) { worker.doWork() })
        TestPhone.addStepCounter()
        TestPhone.grantStepPermission()
        // Anchors at 1000, so the next run at 1000 is SKIPPED.
        syncOnce(1000)
        assertEquals(Result.success(), TestPhone.whileWalking(1000) { worker.doWork() }) // SKIPPED
    }

    @Test fun serviceRunsInTheForegroundAndLoopsTheSync() {
        TestPhone.linkedPhone(apiBase)
        answers(200)
        syncOnce(1000)
        // Flags 0 and start id 1.
        val service = Robolectric.buildService(StepSyncService::class.java).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("step_sync", notification.channelId)
        assertEquals("ZalmeBex", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Считаем шаги", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // The loop's first send is 1250 - 1000 = 250 steps, after the anchor made above.
        TestPhone.walk(1250) { server.requestCount == 1 }
        service.destroy()
        assertEquals("250", sent().field("steps"))
    }
}
