/*
 * Plays one bundled audio track beside a text page shown in a WebView, keeps the screen on and
 * posts an ongoing notification that reopens this screen. onCreate requests audio focus, loads the
 * Gurmukhi page and calls initAudio, which builds the MediaPlayer and binds the play button, seek
 * bar and time labels. buttonClick starts playback and a progress updater that reposts itself;
 * Pause and onAudioFocusChange stop and resume it. The play and pause buttons swap visibility, so
 * one of them shows at a time. The shared handler carries the once-a-second progress callbacks,
 * which the completion listener and onDestroy clear.
 */
package com.qualevel.sikhaartiwithaudio

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat

import java.util.concurrent.TimeUnit

class DetailActivity : AppCompatActivity(), AudioManager.OnAudioFocusChangeListener {
    private var mediaPlayer: MediaPlayer? = null
    private var buttonPlayStop: ImageButton? = null
    private var seekBar: SeekBar? = null
    private var mAudioManager: AudioManager? = null
    internal lateinit var pau: ImageButton
    /**
     * Bound to the looper of the thread that constructs the activity;
     * removeCallbacksAndMessages(null) on it drops every pending progress update at once.
     */
    private val handler = Handler()
    internal lateinit var currentTimeText: TextView
    internal lateinit var durationText: TextView
    internal var num: Int = 0
    /**
     * Set on every focus loss to whether audio was playing at that moment; a later gain resumes
     * playback only when it is true.
     */
    private var playingAtFocusLoss = false
    internal lateinit var levelDialog: AlertDialog
    internal lateinit var webv: WebView
    /**
     * Order must match the branches in change_lang: index 0 loads gurmukhi.html, 1 loads
     * hindi.html and 2 loads english.html.
     */
    internal val items: Array<CharSequence> = arrayOf(" Gurmukhi "," Hindi "," English ")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        // Keeps the display awake while this window is shown, so the screen does not time out
        // while the text is read along with the audio.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        mAudioManager = this.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Focus is requested once here and the returned result is not checked; later losses and
        // gains arrive in onAudioFocusChange.
        mAudioManager!!.requestAudioFocus(
            this,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )
        webv = findViewById<View>(R.id.webview) as WebView
        webv.loadUrl("file:///android_asset/gurmukhi.html")
        val webSettings: WebSettings = webv.getSettings()
        // Base font size for the loaded pages; the zoom menu items scale text on top of it through
        // textZoom.
        webSettings.defaultFontSize = 22
        // initAudio needs the layout set above, because it looks up the time views, the play
        // button and the seek bar.
        initAudio()
        addNoty()
    }
    private fun addNoty(){
        val mBuilder = NotificationCompat.Builder(this)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Sikh Aarti")
            .setContentText("Audio")
        // An ongoing notification cannot be swiped away by the user; here only cancelAll in
        // deleteNotification removes it.
        mBuilder.setOngoing(true)
        val resultIntent = Intent(this, DetailActivity::class.java)
        // SINGLE_TOP with CLEAR_TOP brings back an existing instance in the task instead of
        // stacking a second player screen on top of it.
        resultIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP

        val resultPendingIntent = PendingIntent.getActivity(
            this,
            0, resultIntent,
            PendingIntent.FLAG_MUTABLE
        )
        mBuilder.setContentIntent(resultPendingIntent)
        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // id allows you to update the notification later on.
        mNotificationManager.notify(0, mBuilder.build())
    }

    private fun initAudio() {
        currentTimeText = findViewById<View>(R.id.currentTime) as TextView
        durationText = findViewById<View>(R.id.duration) as TextView
        buttonPlayStop = findViewById(R.id.ButtonPlayStop)
        buttonPlayStop!!.setOnClickListener { buttonClick() }
        // create returns a player that is already prepared, so its duration can be read right
        // away; each call makes a new player, which the completion listener relies on after it
        // releases the old one.
        mediaPlayer = MediaPlayer.create(this, R.raw.audio)
        seekBar = findViewById(R.id.seek)
        // The range is the track length in milliseconds, the same unit as the positions passed to
        // seekTo and set as progress.
        seekBar!!.max = mediaPlayer!!.duration
        // The listener runs before the SeekBar handles the event, so seekChange seeks to the thumb
        // position left by the previous event; returning false still lets the bar move its thumb.
        seekBar!!.setOnTouchListener { v, event ->
            seekChange(v)
            false
        }
        // Shown as mm:ss, with whole minutes first and then the seconds minus those minutes; a
        // 185000 ms track gives 3 minutes and 185 - 180 = 5 seconds, shown as 03:05.
        durationText.setText(String.format("%02d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(mediaPlayer!!.duration.toLong()),

            TimeUnit.MILLISECONDS.toSeconds(mediaPlayer!!.duration.toLong()) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(mediaPlayer!!.duration.toLong()))))
    }

    fun backg(v: View) {
        // The whole task moves to the background without finishing, and no code here pauses the
        // player, so audio and the notification carry on.
        moveTaskToBack(true)
        Toast.makeText(this, "App is running in the background", Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Focus is abandoned before the player is released, so no further onAudioFocusChange call
        // reaches it; pending progress updates are then removed so none of them touches the
        // released player.
        mAudioManager!!.abandonAudioFocus(this)
        mediaPlayer!!.stop()
        mediaPlayer!!.release()
        handler.removeCallbacksAndMessages(null)
        deleteNotification()
    }
    fun deleteNotification() {
        val nMgr = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancels every notification this app has posted, not only id 0.
        nMgr.cancelAll()
    }
    /**
     * Each run moves the seek bar to the current position. While the track plays, it also
     * refreshes the mm:ss text and posts itself again 1000 ms later. Once playback stops, the
     * chain ends, so buttonClick must restart it after every start. The completion listener is
     * assigned again on each run, and each assignment replaces the one before.
     */
    fun startPlayProgressUpdater() {
        seekBar!!.progress = mediaPlayer!!.currentPosition
        if (mediaPlayer!!.isPlaying) {
            val progressUpdate = Runnable { startPlayProgressUpdater() }
            handler.postDelayed(progressUpdate, 1000)
            currentTimeText.setText(String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(mediaPlayer!!.currentPosition.toLong()),
                TimeUnit.MILLISECONDS.toSeconds(mediaPlayer!!.currentPosition.toLong()) - TimeUnit.MINUTES.toSeconds(
                    TimeUnit.MILLISECONDS.toMinutes(mediaPlayer!!.currentPosition.toLong()))))
        } else {
            mediaPlayer!!.pause()
        }
        // The ended player is released and its pending progress update dropped. initAudio then
        // creates a fresh player and rebinds the controls, so the next play starts from the
        // beginning.
        mediaPlayer!!.setOnCompletionListener {
            pau = findViewById<View>(R.id.media_pause) as ImageButton
            pau.visibility = View.GONE
            buttonPlayStop = findViewById(R.id.ButtonPlayStop)
            buttonPlayStop!!.visibility = View.VISIBLE
            currentTimeText.setText("00:00")
            mediaPlayer!!.release()
            handler.removeCallbacksAndMessages(null)
            initAudio()
        }
    }

    private fun seekChange(v: View) {
        // A seek is applied only while the track plays; during a pause a touch moves only the
        // thumb, and the next buttonClick sets the bar back to the player's position.
        if (mediaPlayer!!.isPlaying) {
            val sb = v as SeekBar
            mediaPlayer!!.seekTo(sb.progress)
        }
    }

    /**
     * Starts playback, resuming from the current position after a pause, begins the progress chain
     * and swaps the play button for the pause button; onAudioFocusChange also calls it to resume.
     */
    private fun buttonClick() {
        try {
            mediaPlayer!!.start()
            startPlayProgressUpdater()
            buttonPlayStop = findViewById(R.id.ButtonPlayStop)
            buttonPlayStop!!.visibility = View.GONE
            pau = findViewById<View>(R.id.media_pause) as ImageButton
            pau.visibility = View.VISIBLE
        } catch (e: IllegalStateException) {
            mediaPlayer!!.pause()
        }
    }

    /**
     * Shared by the pause click entry and by focus loss; pausing keeps the position, so the next
     * start resumes from there.
     */
    private fun Pause() {
        mediaPlayer!!.pause()
        pau = findViewById<View>(R.id.media_pause) as ImageButton
        pau.visibility = View.GONE
        buttonPlayStop = findViewById(R.id.ButtonPlayStop)
        buttonPlayStop!!.visibility = View.VISIBLE
    }

    /**
     * Click entry point; the clicked view is ignored.
     */
    fun pause(view: View) {
        Pause()
    }

    /**
     * No item is preselected (-1). Picking one loads the matching asset page and closes the dialog
     * at once, without an OK button. levelDialog is assigned before show, so it is set by the time
     * the click lambda reads it.
     */
    fun change_lang() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Select Language")
        builder.setSingleChoiceItems(items, -1) { dialog, item ->
            when (item) {
                0 -> {
                    webv = findViewById<View>(R.id.webview) as WebView
                    webv.loadUrl("file:///android_asset/gurmukhi.html")
                }
                1 -> {
                    webv = findViewById<View>(R.id.webview) as WebView
                    webv.loadUrl("file:///android_asset/hindi.html")
                }
                2 -> {
                    webv = findViewById<View>(R.id.webview) as WebView
                    webv.loadUrl("file:///android_asset/english.html")
                }
            }
            levelDialog.dismiss()
        }
        levelDialog = builder.create()
        levelDialog.show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.more_item, menu)
        return true
    }

    /**
     * Every item, matched or not, returns true, which marks the selection as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The market: scheme is tried first; when no app handles it, the
            // ActivityNotFoundException branch opens the same query as a web page.
            R.id.moreapps -> {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://search?q=pub:" + "exampledev")))
                } catch (anfe: android.content.ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/developer?id=" + "exampledev")))
                }
            }
            R.id.lang -> change_lang()
            R.id.rate -> try {
                startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$packageName")))
            } catch (anfe: android.content.ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
            }

            // Any exception from building or starting the chooser is caught and ignored, so a
            // failed share shows nothing.
            R.id.share -> try {
                val i = Intent(Intent.ACTION_SEND)
                i.type = "text/plain"
                val sAux = "Sikh Aarti With Audio"
                i.putExtra(Intent.EXTRA_TEXT,
                    sAux + "\n\n" + "https://play.google.com/store/apps/details?id=$packageName")
                startActivity(Intent.createChooser(i, "Choose One"))
            } catch (e: Exception) {
            }
            R.id.zoomin -> {
                val webSettings: WebSettings = webv.getSettings()
                // Zoom grows by 14 percentage points per step: from the default 100 to 114, 128
                // and so on, with no upper limit.
                webSettings.textZoom = webSettings.textZoom + 14
            }
            R.id.zoomout -> {
                val webSettings: WebSettings = webv.getSettings()
                // Zoom drops by 14 only while it is above 14; from 100 the steps go 86, 72, 58,
                // 44, 30, 16, 2, and then stop.
                if (webSettings.textZoom > 14) webSettings.textZoom = webSettings.textZoom - 14
            }
        }
        return true
    }

    override fun onAudioFocusChange(focusChange: Int) {
        // Positive values are focus gains and zero or negative values are losses. Resuming
        // requires a position of at least 1 ms and playback that was running at the loss, so audio
        // that was never started, or that the user paused, does not begin on its own.
        if (focusChange > 0) {
            if (mediaPlayer!!.currentPosition >= 1 && playingAtFocusLoss) {
                buttonClick()
            }
        } else {
            // Recorded before pausing, because Pause makes isPlaying false and a value read
            // afterwards would always be false.
            playingAtFocusLoss = mediaPlayer!!.isPlaying
            if (mediaPlayer!!.isPlaying) {
                Pause()
            }
        }
    }

    /**
     * Asks for confirmation first; Yes finishes the activity, which leads to onDestroy releasing
     * the player and clearing the notification.
     */
    override fun onBackPressed() {
        android.app.AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("Closing App")
            .setMessage("Are you sure you want to close this application?")
            .setPositiveButton("Yes") { _, _ -> finish() }
            .setNegativeButton("No", null)
            .show()
    }
}
