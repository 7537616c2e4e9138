package com.zalmebex.companion

import android.Manifest
import android.app.Activity
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.children
import com.zalmebex.companion.data.LinkStore
import com.zalmebex.companion.sync.StepSync
import com.zalmebex.companion.sync.SyncResult
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder

/**
 * The phone around the app: its step counter (Robolectric's sensor shadow), the user's grant and
 * the link, for the tests and the launcher.
 */
object TestPhone {
    val app get() = RuntimeEnvironment.getApplication()
    private val sensors get() = shadowOf(app.getSystemService(SensorManager::class.java))

    fun addStepCounter(): Sensor =
        SensorBuilder.newBuilder().setType(Sensor.TYPE_STEP_COUNTER).build().also { sensors.addSensor(it) }

    fun grantStepPermission() = shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)

    fun link(apiBase: String, secret: String = "S") = runBlocking { LinkStore(app).save("T", secret, apiBase) }

    // Answers each read of the step counter with steps (none when null) until done, idling the main looper.
    fun walk(steps: Long?, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            val sensor = app.getSystemService(SensorManager::class.java).getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
            if (steps != null && sensor != null && sensors.listeners.isNotEmpty()) {
                sensors.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(steps.toFloat())).build(),
                )
            }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    // Runs block off the main thread, as the worker and the service run the sync, while walking.
    fun <T> whileWalking(steps: Long?, block: suspend () -> T): T {
        val run = CompletableFuture.supplyAsync { runBlocking { block() } }
        walk(steps) { run.isDone }
        return run.get()
    }

    fun syncOnce(steps: Long?): SyncResult = whileWalking(steps) { StepSync.runOnce(app) }

    private fun views(activity: Activity) = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).children

    fun status(activity: Activity) = views(activity).filterIsInstance<TextView>().first().text.toString()

    fun press(activity: Activity, label: String) = views(activity).filterIsInstance<Button>().first { it.text == label }.performClick()
}
