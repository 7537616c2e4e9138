/*
 * Keeps the app in the foreground with an ongoing low-importance notification and, on the first
 * start request, launches an IO coroutine that calls StepSync.runOnce every 30 seconds. Later
 * onStartCommand calls only re-post the notification, because loopStarted keeps them from adding
 * loops. onDestroy cancels the scope, which ends the loop at its next suspension point.
 */
package com.zalmebex.companion.sync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.zalmebex.companion.MainActivity
import com.zalmebex.companion.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service that loops StepSync.runOnce on a fixed interval while running.
 */
class StepSyncService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loopStarted = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // On API 34 and above the health foreground type is declared; older versions pass 0.
        val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH
        } else {
            0
        }
        ServiceCompat.startForeground(this, NOTIF_ID, buildNotification(), fgsType)
        if (!loopStarted) {
            loopStarted = true
            scope.launch {
                // The SyncResult is ignored: RETRY or SKIPPED just waits for the next tick, when
                // StepSync re-sends any pending window.
                while (isActive) {
                    try {
                        StepSync.runOnce(applicationContext)
                    } catch (e: Exception) {
                        Log.e("Step2EarnSync", "service sync failed", e)
                    }
                    delay(SYNC_INTERVAL_MS)
                }
            }
        }
        // START_STICKY lets the system recreate a killed service; the new instance starts with
        // loopStarted false and begins a new loop.
        return Service.START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created only once, so edits to its name or importance here do not reach
        // an existing channel.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Подсчёт шагов",
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = "ZalmeBex считает шаги в фоне" }
            nm.createNotificationChannel(channel)
        }

        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("ZalmeBex")
            .setContentText("Считаем шаги")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "step_sync"
        private const val NOTIF_ID = 1
        private const val SYNC_INTERVAL_MS = 30_000L

        fun start(context: Context) {
            val intent = Intent(context, StepSyncService::class.java)
            // This requires startForeground to be called soon, which onStartCommand does before
            // anything else.
            context.startForegroundService(intent)
        }
    }
}
