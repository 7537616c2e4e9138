/*
 * On each process start, registers a unique periodic StepSyncWorker job named step_sync that runs
 * every 15 minutes while a network is connected. KEEP leaves an already scheduled job untouched,
 * so repeated launches neither duplicate nor reset it.
 */
package com.zalmebex.companion

import android.app.Application
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.zalmebex.companion.sync.StepSyncWorker
import java.time.Duration

class ZalmeBexApp : Application() {
    override fun onCreate() {
        super.onCreate()
        scheduleStepSync()
    }

    private fun scheduleStepSync() {
        // Fifteen minutes is the shortest interval WorkManager accepts for periodic work.
        val request = PeriodicWorkRequestBuilder<StepSyncWorker>(Duration.ofMinutes(15))
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()

        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "step_sync",
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }
}
