/*
 * Robolectric tests of the main screen, which TestPhone drives by pressing its buttons, answering
 * its dialog and reading its first TextView. A deep link stores nothing until the user accepts the
 * server in the dialog, and a link missing a part, with another scheme or with another host stores
 * nothing at all. The status text reports the link, the step sensor and the permission. Once the
 * phone is linked, granting step access starts StepSyncService, and the sync button runs the
 * worker against a MockWebServer. Each test gets a fresh test WorkManager and closes it and the
 * server afterwards.
 */
package com.zalmebex.companion

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.work.testing.WorkManagerTestInitHelper
import com.zalmebex.companion.TestPhone.app
import com.zalmebex.companion.TestPhone.status
import com.zalmebex.companion.data.DeviceLink
import com.zalmebex.companion.data.LinkStore
import com.zalmebex.companion.sync.StepSyncService
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class MainActivityTest {
    /**
     * Answers only the responses a test enqueues.
     */
    private val server = MockWebServer()

    /**
     * Replaces the WorkManager instance before each test with a test instance, so the work that
     * the screen enqueues runs inside the test.
     */
    @Before fun initWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(app)

    @After fun close() {
        WorkManagerTestInitHelper.closeWorkDatabase()
        server.shutdown()
    }

    /**
     * A null link builds the activity with a null intent, which is a plain launch; setup() takes
     * it through create, start and resume.
     */
    private fun open(link: String? = null) =
        Robolectric.buildActivity(MainActivity::class.java, link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }).setup()

    /**
     * Reads back through LinkStore, so the assertions see what the app stored; runBlocking is
     * needed because load is a suspend function.
     */
    private fun storedLink() = runBlocking { LinkStore(app).load() }

    @Test fun deepLinkAtLaunchLinksTheApp() {
        val activity = open("zalmebex-android://link?token=T&secret=S&apiBase=http://127.0.0.1:1").get()
        assertNull(storedLink()) // not before the user accepts the server
        TestPhone.acceptLink()
        assertTrue(status(activity).startsWith("Привязка к Telegram: ✓\n"))
        assertEquals("ZalmeBex", activity.supportActionBar!!.title)
        assertEquals(DeviceLink("T", "S", "http://127.0.0.1:1"), storedLink())
    }

    /**
     * The first three links each lack one of token, secret or apiBase; the last two have another
     * scheme or another host.
     */
    @Test fun onlyACompleteDeepLinkLinksTheOpenScreen() {
        val screen = open()
        for (link in listOf(
            "zalmebex-android://link?secret=S&apiBase=http://a",
            "zalmebex-android://link?token=T&apiBase=http://a",
            "zalmebex-android://link?token=T&secret=S",
            "https://link?token=T&secret=S&apiBase=http://a",
            "zalmebex-android://other?token=T&secret=S&apiBase=http://a",
        )) {
            // newIntent delivers the link to the screen that is already open, not to a new one.
            screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            assertNull(link, storedLink())
        }
        assertTrue(status(screen.get()).startsWith("Привязка к Telegram: нет"))
        screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("zalmebex-android://link?token=T&secret=S&apiBase=http://a")))
        TestPhone.acceptLink()
        assertEquals(DeviceLink("T", "S", "http://a"), storedLink())
        assertTrue(status(screen.get()).startsWith("Привязка к Telegram: ✓\n"))
    }

    @Test fun statusShowsSensorAndPermission() {
        // A fresh phone has no step counter and has not granted ACTIVITY_RECOGNITION.
        assertTrue(status(open().get()).endsWith("Датчик шагов: не найден на устройстве\nДоступ к шагам: не разрешён"))
        TestPhone.addStepCounter()
        TestPhone.grantStepPermission()
        assertTrue(status(open().get()).endsWith("Датчик шагов: есть\nДоступ к шагам: разрешён"))
    }

    @Test fun allowingStepAccessStartsTheSyncWhenLinked() {
        TestPhone.link("http://127.0.0.1:1")
        val activity = open().get()
        // Opening the screen while linked starts no service; only the grant below does.
        assertNull(shadowOf(app).peekNextStartedService())
        assertEquals(
            listOf(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS),
            TestPhone.allowStepAccess(activity),
        )
        assertTrue(status(activity).endsWith("Доступ к шагам: разрешён"))
        assertEquals(StepSyncService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    /**
     * Both runs report SUCCEEDED, but only the second sends a request: the 1000 reading only
     * anchors, and 1250 sends 1250 - 1000 = 250 steps, so one enqueued response is enough.
     */
    @Test fun syncNowSendsTheNewStepsThroughTheWorker() {
        server.enqueue(MockResponse())
        TestPhone.linkedPhone("http://127.0.0.1:${server.port}")
        val activity = open().get()
        TestPhone.syncNow(activity, 1000)
        TestPhone.syncNow(activity, 1250)
        assertEquals(2, Regex("\nПоследняя синхронизация: SUCCEEDED").findAll(status(activity)).count())
        assertEquals(1, server.requestCount)
        val sent = server.takeRequest()
        assertEquals("/api/steps/sync", sent.path)
        assertTrue(sent.body.readUtf8().contains("\"steps\":250,"))
    }
}
