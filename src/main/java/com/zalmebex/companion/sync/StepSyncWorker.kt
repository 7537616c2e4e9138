package com.zalmebex.companion.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Background job that runs StepSync.runOnce and asks WorkManager to retry when it reports RETRY.
 */
class StepSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Shares the StepSync mutex with the service loop, so a concurrent run waits instead of
        // double-sending.
        return when (StepSync.runOnce(applicationContext)) {
            SyncResult.RETRY -> Result.retry()
            // SKIPPED means there is nothing to send, so it is not retried.
            SyncResult.OK, SyncResult.SKIPPED -> Result.success()
        }
    }
}
