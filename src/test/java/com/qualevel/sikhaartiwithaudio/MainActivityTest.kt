/*
 * Shared helpers plus tests of the splash. startApp finds the launcher activity through the
 * package manager's launch intent, so tests follow the manifest rather than a named class.
 * splashHandOver runs the main looper past the splash delay and returns whatever intent was
 * started, or null. DetailActivityTest builds its activity from these two helpers.
 */
package com.qualevel.sikhaartiwithaudio

import android.app.Activity
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Looper
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit.SECONDS

/** Starts the manifest's launcher activity, as the phone does. */
fun startApp(): ActivityController<Activity> {
    val app = RuntimeEnvironment.getApplication()
    // The !! fails the test outright if the manifest declares no launcher activity.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(launcher, intent).setup()
}

/** The intent that the splash hands over with, once its 5 s have run. */
fun splashHandOver(splash: Activity): Intent? {
    // Six seconds clears the five-second delay with a second to spare.
    ShadowLooper.idleMainLooper(6, SECONDS)
    return shadowOf(splash).nextStartedActivity
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun splashOffersTheAdThenOpensDetail() {
        val splash = startApp().get()
        // The application is MyApplication only when the manifest names it.
        assertTrue(splash is MainActivity && splash.application is MyApplication)
        assertTrue(splash.window.attributes.flags and FLAG_FULLSCREEN != 0)
        val bar = splash.findViewById<ProgressBar>(R.id.progressBar)!!
        assertEquals(PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), bar.indeterminateDrawable.colorFilter)
        // Nothing at 4 s and an intent by 6 s pin the hand-over between those two times.
        ShadowLooper.idleMainLooper(4, SECONDS)
        assertNull(shadowOf(splash).nextStartedActivity)
        val next = splashHandOver(splash)!!
        assertEquals(DetailActivity::class.java.name, next.component!!.className)
        // Exactly these flags, so the detail activity starts a new task with the splash cleared
        // from it.
        assertEquals(FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        assertTrue(ShadowLog.getLogsForTag("MainActivity").isEmpty())
    }

    @Test
    fun backAsksBeforeClosing() {
        val app = startApp()
        val splash = app.get()
        splash.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Closing App", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // The negative button must keep the splash open; the positive one, tried next, must finish
        // it.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(splash.isFinishing)
        splash.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(splash.isFinishing)
        // Once the splash is destroyed, idling past the delay must start nothing, so the pending
        // hand-over has to stop along with it.
        app.pause().stop().destroy()
        assertNull(splashHandOver(splash))
    }
}
