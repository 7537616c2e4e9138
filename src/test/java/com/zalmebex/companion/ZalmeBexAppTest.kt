/*
 * Checks that the app's start has enqueued unique periodic work "step_sync" for StepSyncWorker. It
 * repeats every 15 * 60_000 = 900000 ms and needs a connected network.
 */
package com.zalmebex.companion

import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zalmebex.companion.sync.StepSyncWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class ZalmeBexAppTest {
    @Test fun startEnqueuesThePeriodicStepSync() {
        // single() fails unless exactly one work item has this name.
        val work = WorkManager.getInstance(TestPhone.app).getWorkInfosForUniqueWork("step_sync").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertTrue(StepSyncWorker::class.java.name in work.tags)
        assertEquals(15 * 60_000L, work.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
    }
}
