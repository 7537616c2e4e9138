/*
 * Builds a status screen in code with a status line and two buttons, and links the device from a
 * deep link once the user confirms the server. It asks for step and notification permissions and
 * can queue an immediate sync. The sync service starts only when a saved link and step permission
 * both exist. That check runs after permission results, after a link is accepted and on every
 * resume. Status text is rebuilt from LinkStore and StepCounterReader in lifecycle-bound
 * coroutines, so linkStore and stepReader must be set in onCreate before any of this runs.
 */
package com.zalmebex.companion

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.zalmebex.companion.data.LinkStore
import com.zalmebex.companion.steps.StepCounterReader
import com.zalmebex.companion.sync.StepSyncService
import com.zalmebex.companion.sync.StepSyncWorker
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    private lateinit var linkStore: LinkStore
    private lateinit var stepReader: StepCounterReader
    private lateinit var statusText: TextView

    /**
     * The callback ignores which permissions were granted and re-reads state instead, so a partial
     * grant is handled the same way as a full one.
     */
    private val requestPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        refreshStatus()
        maybeStartSyncService()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        linkStore = LinkStore(applicationContext)
        stepReader = StepCounterReader(applicationContext)

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 96, 48, 48)
        }

        statusText = TextView(this).apply { textSize = 16f }
        layout.addView(statusText)

        Button(this).apply {
            text = "Разрешить доступ к шагам"
            setOnClickListener { requestActivityPermission() }
        }.also(layout::addView)

        Button(this).apply {
            text = "Синхронизировать сейчас"
            setOnClickListener { triggerSyncNow() }
        }.also(layout::addView)

        setContentView(layout)
        // Runs after the views exist, because accepting a link calls refreshStatus, which writes
        // statusText; a deep link that starts the activity is handled here, and later ones in
        // onNewIntent.
        handleIntent(intent)
        refreshStatus()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        maybeStartSyncService()
        refreshStatus()
    }

    // Stores link credentials delivered via the zalmebex-android://link deep link,
    // which any page or app can open: only once the user accepts the server it names
    private fun handleIntent(intent: Intent) {
        // A wrong scheme or host, or any missing query parameter, ends here silently without
        // showing a dialog.
        val data = intent.data ?: return
        if (data.scheme != "zalmebex-android" || data.host != "link") return

        val deviceToken = data.getQueryParameter("token") ?: return
        val hmacSecret = data.getQueryParameter("secret") ?: return
        val apiBase = data.getQueryParameter("apiBase") ?: return
        AlertDialog.Builder(this)
            .setMessage("Отправлять шаги на сервер $apiBase?")
            .setPositiveButton("Привязать") { _, _ ->
                lifecycleScope.launch {
                    // The save completes before the refresh and the service check, so both of them
                    // see the new link.
                    linkStore.save(deviceToken, hmacSecret, apiBase)
                    refreshStatus()
                    maybeStartSyncService()
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * ACTIVITY_RECOGNITION is a runtime permission from API 29 and POST_NOTIFICATIONS from API 33;
     * below 29 the list is empty and only the status is refreshed.
     */
    private fun requestActivityPermission() {
        val permissions = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(Manifest.permission.ACTIVITY_RECOGNITION)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        if (permissions.isNotEmpty()) {
            requestPermissions.launch(permissions.toTypedArray())
        } else {
            refreshStatus()
        }
    }

    private fun maybeStartSyncService() {
        lifecycleScope.launch {
            // Both conditions are re-checked on each call, and this can run several times in a row
            // from onResume and the callbacks.
            if (linkStore.load() != null && stepReader.hasPermission()) {
                StepSyncService.start(this@MainActivity)
            }
        }
    }

    private fun triggerSyncNow() {
        // Each tap enqueues a new one-time job, separate from the unique periodic step_sync work.
        val request = OneTimeWorkRequestBuilder<StepSyncWorker>().build()
        val workManager = WorkManager.getInstance(applicationContext)
        workManager.enqueue(request)
        // The observer is bound to this activity, so a result line is appended only when the job
        // ends while the activity is alive.
        workManager.getWorkInfoByIdLiveData(request.id).observe(this) { info ->
            if (info != null && info.state.isFinished) {
                statusText.append("\nПоследняя синхронизация: ${info.state}")
            }
        }
    }

    private fun refreshStatus() {
        lifecycleScope.launch {
            val link = linkStore.load()
            val hasSensor = stepReader.hasSensor()
            val hasPerms = stepReader.hasPermission()
            val text = buildString {
                append(if (link != null) "Привязка к Telegram: ✓\n" else "Привязка к Telegram: нет (откройте через Mini App)\n")
                append(if (hasSensor) "Датчик шагов: есть\n" else "Датчик шагов: не найден на устройстве\n")
                append(if (hasPerms) "Доступ к шагам: разрешён" else "Доступ к шагам: не разрешён")
            }
            // Replacing the whole text also drops any result lines appended by triggerSyncNow.
            statusText.text = text
        }
    }
}
