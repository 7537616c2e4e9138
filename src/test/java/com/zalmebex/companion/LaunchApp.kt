package com.zalmebex.companion

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/**
 * The app's start (README), not a test: the app under Robolectric as a phone starts it, from the
 * launcher or the deep link -Dlink, whose server the user accepts; with -Dsteps=A,B,… the user
 * allows step access, then syncs once a value that the step counter reads in turn. Prints the status.
 */
@RunWith(AppTestRunner::class)
class LaunchApp {
    @Test fun launch() {
        val link = System.getProperty("link").orEmpty()
        val steps = System.getProperty("steps").orEmpty().split(',').filter { it.isNotBlank() }.map { it.trim().toLong() }
        if (steps.isNotEmpty()) TestPhone.addStepCounter()
        val intent = if (link.isEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER) else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        TestPhone.acceptLink()
        fun show() = println(TestPhone.status(activity) + "\n")
        show()
        if (steps.isEmpty()) return
        TestPhone.allowStepAccess(activity)
        show()
        for (value in steps) {
            // A run that WorkManager retries never shows as finished.
            runCatching { TestPhone.syncNow(activity, value) }.onFailure { println("(the run has not finished)") }
            show()
        }
    }
}
