/*
 * Shows a splash screen with a green-tinted progress bar, starts the mobile ads SDK and, after a
 * five-second countdown, hands off to DetailActivity. When the countdown finishes, it asks the
 * application object to show an app open ad and opens the detail screen from the ad's completion
 * callback. If the application is not a MyApplication, it opens the detail screen directly. The
 * detail screen replaces this one in a fresh task, and the timer is cancelled in onDestroy so it
 * cannot fire after this activity is gone.
 */
package com.qualevel.sikhaartiwithaudio

import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.view.WindowManager
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.MobileAds

class MainActivity : AppCompatActivity() {
    /**
     * Seconds left, rounded up on each tick and reset to 0 at finish; with 3400 ms left it becomes
     * 3 + 1 = 4.
     */
    private var secondsRemaining: Long = 0
    private val COUNTER_TIME: Long = 5
    private var progressBar: ProgressBar? = null
    private var myRunnable: Runnable? = null
    private var handler: Handler? = null
    private var countDownTimer: CountDownTimer? = null
    var color: Int = Color.GREEN
    private val SPLASH_DISPLAY_LENGTH = 4000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        MobileAds.initialize(this) { }
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        progressBar = findViewById(R.id.progressBar)
        // Both the indeterminate and the determinate drawables are tinted, so the bar shows the
        // color in either mode.
        progressBar!!.indeterminateDrawable.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN)
        progressBar!!.progressDrawable.setColorFilter( color, android.graphics.PorterDuff.Mode.SRC_IN)
        createTimer(COUNTER_TIME)

    }

    private fun createTimer(seconds: Long) {
        // The total length is seconds * 1000 ms, with a tick every 1000 ms; with COUNTER_TIME at 5
        // this is 5000 ms and five ticks.
        countDownTimer = object : CountDownTimer(seconds * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                secondsRemaining = millisUntilFinished / 1000 + 1
            }
            override fun onFinish() {
                secondsRemaining = 0
                val application: Application = application
                // If the application is not an instance of MyApplication, log an error message and
                // open the detail screen without showing the app open ad.
                if (application !is MyApplication) {
                    Log.e("MainActivity", "Failed to cast application to MyApplication.")
                    startDetailActivity()
                    return
                }

                // Show the app open ad.
                application.showAdIfAvailable(this@MainActivity) {
                    startDetailActivity()
                }
            }
        }.start()
    }

    fun startDetailActivity() {
        val intent = Intent(this@MainActivity, DetailActivity::class.java)
        // NEW_TASK with CLEAR_TASK clears the existing task, so this splash is removed and Back
        // from the detail screen cannot return to it.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops onFinish from opening the detail screen after this activity has been
        // destroyed.
        countDownTimer?.cancel()
    }

    override fun onBackPressed() {
        AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("Closing App")
            .setMessage("Are you sure you want to close this application?")
            .setPositiveButton("Yes") { _, _ -> finish() }
            .setNegativeButton("No", null)
            .show()
    }
}
