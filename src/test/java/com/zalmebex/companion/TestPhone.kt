package com.zalmebex.companion

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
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
import org.robolectric.shadows.ShadowDialog

/**
 * The phone around the app: its step counter (Robolectric's sensor shadow), the user's grant and
 * the link, for the tests and the launcher.
 */
object TestPhone {
    val app get() = RuntimeEnvironment.getApplication()
    private val sensors get() = shadowOf(app.getSystemService(SensorManager::class.java))

    fun addStepCounter() = sensors.addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_STEP_COUNTER).build())

    fun grantStepPermission() = shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)

    fun link(apiBase: String) = runBlocking { LinkStore(app).save("T", "S", apiBase) }

    // The user accepts the server that an opened deep link names.
    fun acceptLink() {
        (ShadowDialog.getLatestDialog() as AlertDialog?)?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Linked, with a step counter and step access.
    fun linkedPhone(apiBase: String) {
        link(apiBase)
        addStepCounter()
        grantStepPermission()
    }

    // Answers each read of the step counter with steps (none when null) until done, idling the main looper.
    fun walk(steps: Long?, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            if (steps != null && sensors.listeners.isNotEmpty()) {
                val sensor = sensors.getSensorList(Sensor.TYPE_STEP_COUNTER)[0]
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(steps.toFloat())).build())
            }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    // Runs block off the main thread, as the worker and the service do, while walking.
    fun <T> whileWalking(steps: Long?, block: suspend () -> T): T {
        val run = CompletableFuture.supplyAsync { runBlocking { block() } }
        walk(steps) { run.isDone }
        return run.get()
    }

    fun syncOnce(steps: Long?): SyncResult = whileWalking(steps) { StepSync.runOnce(app) }

    private fun views(activity: Activity) = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).children

    fun status(activity: Activity) = views(activity).filterIsInstance<TextView>().first().text.toString()

    fun press(activity: Activity, label: String) = views(activity).filterIsInstance<Button>().first { it.text == label }.performClick()

    // The user presses "Разрешить доступ к шагам" and allows all that is asked.
    fun allowStepAccess(activity: Activity): List<String> {
        press(activity, "Разрешить доступ к шагам")
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PERMISSION_GRANTED },
        )
        return request.requestedPermissions.toList()
    }

    // The user presses "Синхронизировать сейчас" and waits until the run finishes.
    fun syncNow(activity: Activity, steps: Long) {
        val finished = status(activity).split(LAST_SYNC).size
        press(activity, "Синхронизировать сейчас")
        walk(steps) { status(activity).split(LAST_SYNC).size > finished }
    }

    private const val LAST_SYNC = "Последняя синхронизация: "
}
