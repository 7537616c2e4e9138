package com.zalmebex.companion.sync

import android.content.Context
import android.util.Log
import com.zalmebex.companion.data.LinkStore
import com.zalmebex.companion.steps.StepCounterReader
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Core sync pipeline: reads the cumulative step counter, computes Δsteps since the saved baseline
 * and sends them to the API.
 *
 *  - The checkpoints (last sync end, baseline) advance only after the server accepts the batch.
 *  - The counter value and the period end of an in-flight batch are persisted before the POST,
 *    so a failed attempt is re-sent with the same window.
 *  - Runs are serialized by a mutex.
 */
object StepSync {

    private const val PREFS = "zalmebex_sync"
    private const val KEY_LAST_SYNC_END = "last_sync_end_epoch_ms"
    private const val KEY_BASELINE_COUNTER = "baseline_counter"
    private const val KEY_PENDING_PERIOD_END = "pending_period_end_epoch_ms"
    private const val KEY_PENDING_COUNTER_END = "pending_counter_end"

    /**
     * Being in an object, this one mutex serializes every run in the process, so the service loop
     * and the worker never interleave reads and writes of the checkpoints.
     */
    private val mutex = Mutex()

    suspend fun runOnce(context: Context): SyncResult = mutex.withLock {
        // Returning OK rather than RETRY keeps an unlinked device from piling up worker retries.
        val link = LinkStore(context).load() ?: return@withLock SyncResult.OK // not linked: no-op

        val stepReader = StepCounterReader(context)
        if (!stepReader.hasSensor() || !stepReader.hasPermission()) return@withLock SyncResult.RETRY

        var counterEnd = stepReader.readCumulativeSteps() ?: return@withLock SyncResult.RETRY

        val baseline = baselineCounter(context)
        val lastEnd = lastSyncEnd(context)

        // No baseline yet: just anchor the counter and the current time.
        if (baseline == null || lastEnd == null) {
            // The first run only anchors, so steps taken before it are never sent.
            saveBaseline(context, counterEnd)
            saveLastSyncEnd(context, Instant.now())
            return@withLock SyncResult.OK
        }

        // An earlier attempt recorded its period (and counter) but was not acknowledged:
        // re-send that same window instead of a fresh one.
        var periodEnd: Instant
        val pendingPeriodEnd = pendingPeriodEnd(context)
        val pendingCounterEnd = pendingCounterEnd(context)
        // A pending end at or before lastEnd belongs to a batch already acknowledged, so it is
        // ignored and a fresh window is built.
        if (pendingPeriodEnd != null && pendingPeriodEnd > lastEnd) {
            periodEnd = pendingPeriodEnd
            // The frozen counter keeps the re-sent step count equal to the first attempt; without
            // it, the live counter is used.
            if (pendingCounterEnd != null) counterEnd = pendingCounterEnd
        } else {
            // A counter below the baseline means the sensor was reset; the whole current
            // counter is then counted as new steps.
            val deltaNow = if (counterEnd >= baseline) counterEnd - baseline else counterEnd
            // Returning here writes no pending window, so an idle device leaves no state behind.
            if (deltaNow <= 0) return@withLock SyncResult.SKIPPED
            // Freeze the window end and the counter before the POST so a retry re-sends them verbatim;
            // the end is kept at the stored millisecond precision.
            periodEnd = Instant.now().truncatedTo(ChronoUnit.MILLIS)
            savePendingPeriodEnd(context, periodEnd)
            savePendingCounterEnd(context, counterEnd)
        }
        // Also catches a wall clock that moved back behind lastEnd, which would otherwise send an
        // empty or inverted window.
        if (lastEnd >= periodEnd) return@withLock SyncResult.SKIPPED

        // Example: baseline 1000, counter 1250 gives 250; after a reset, counter 40 with baseline
        // 1000 gives 40.
        val stepsDelta = if (counterEnd >= baseline) counterEnd - baseline else counterEnd
        val api = StepsApiClient(link.apiBase)

        val ok = try {
            api.syncSteps(link.deviceToken, link.hmacSecret, stepsDelta.toInt(), lastEnd, periodEnd)
        } catch (e: Exception) {
            Log.e("Step2EarnSync", "syncSteps failed", e)
            // The pending window stays saved, so the next run re-sends it unchanged.
            return@withLock SyncResult.RETRY
        }

        if (!ok) return@withLock SyncResult.RETRY

        // Server accepted the batch: advance the checkpoints and drop the pending window.
        saveLastSyncEnd(context, periodEnd)
        // The baseline is the counter sent with the batch, which may be the frozen one, so steps
        // taken since then fall into the next batch.
        saveBaseline(context, counterEnd)
        clearPending(context)
        return@withLock SyncResult.OK
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun lastSyncEnd(context: Context): Instant? {
        // A stored -1 (or any negative value) means unset, since counters and epoch times here are
        // non-negative.
        val ms = prefs(context).getLong(KEY_LAST_SYNC_END, -1)
        return if (ms < 0) null else Instant.ofEpochMilli(ms)
    }

    private fun saveLastSyncEnd(context: Context, value: Instant) {
        prefs(context).edit().putLong(KEY_LAST_SYNC_END, value.toEpochMilli()).apply()
    }

    private fun baselineCounter(context: Context): Long? {
        val v = prefs(context).getLong(KEY_BASELINE_COUNTER, -1)
        return if (v < 0) null else v
    }

    private fun saveBaseline(context: Context, value: Long) {
        prefs(context).edit().putLong(KEY_BASELINE_COUNTER, value).apply()
    }

    private fun pendingPeriodEnd(context: Context): Instant? {
        val v = prefs(context).getLong(KEY_PENDING_PERIOD_END, -1)
        return if (v < 0) null else Instant.ofEpochMilli(v)
    }
    private fun savePendingPeriodEnd(context: Context, value: Instant) {
        prefs(context).edit().putLong(KEY_PENDING_PERIOD_END, value.toEpochMilli()).apply()
    }

    private fun pendingCounterEnd(context: Context): Long? {
        val v = prefs(context).getLong(KEY_PENDING_COUNTER_END, -1)
        return if (v < 0) null else v
    }
    private fun savePendingCounterEnd(context: Context, value: Long) {
        prefs(context).edit().putLong(KEY_PENDING_COUNTER_END, value).apply()
    }

    private fun clearPending(context: Context) {
        prefs(context).edit()
            .remove(KEY_PENDING_PERIOD_END).remove(KEY_PENDING_COUNTER_END).apply()
    }

}
