/*
 * Robolectric tests of DetailActivity, reached the way a phone reaches it: @Before starts the
 * launcher, runs the splash clock and builds the detail activity from the intent the splash hands
 * over, so every test gets a fresh controller and activity. A fixed media-info provider gives
 * every track 245000 ms, and the duration, clock and end-of-track tests depend on that length.
 * Helpers read views, reach the private mediaPlayer by reflection, and inspect Robolectric shadows
 * of the audio, notification and package managers.
 */
package com.qualevel.sikhaartiwithaudio

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.webkit.WebView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {
    private lateinit var controller: ActivityController<DetailActivity>
    private lateinit var a: DetailActivity
    /**
     * Base of the web store links that the fallback and share tests expect; id is the package name
     * used in those links.
     */
    private val store = "https://play.google.com/store/apps/"
    private val id = "com.qualevel.sikhaartiwithaudio"

    @Before
    fun openFromTheSplash() {
        // The phone's decoder gives the track's length; Robolectric has none.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(245000, 0) }
        // setup() runs create, start, resume and visible, so the activity is in the foreground
        // before any test begins.
        controller = Robolectric.buildActivity(DetailActivity::class.java, splashHandOver(startApp().get())).setup()
        a = controller.get()
    }

    private fun view(id: Int) = a.findViewById<View>(id)!!
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    /**
     * The field is read again on every call, so a test sees the change when the activity swaps in
     * a new player.
     */
    private fun player() = DetailActivity::class.java.getDeclaredField("mediaPlayer").run {
        isAccessible = true
        get(a) as MediaPlayer
    }
    private fun play() = view(R.id.ButtonPlayStop).performClick()
    private fun audio() = shadowOf(a.getSystemService(AudioManager::class.java))
    private fun focus(change: Int) = audio().lastAudioFocusRequest.listener.onAudioFocusChange(change)
    private fun notifications() = shadowOf(a.getSystemService(NotificationManager::class.java)).allNotifications
    private fun menu(id: Int) = shadowOf(a).clickMenuItem(id)
    private fun started() = shadowOf(a).nextStartedActivity
    /**
     * Setting progress from code is not a user change, so a touch-down follows it. The main looper
     * is then idled so that whatever the activity posts in response runs before the test asserts.
     */
    private fun seekTo(ms: Int) = (view(R.id.seek) as SeekBar).run {
        progress = ms
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * Player state and both buttons must agree: playing means the play button is gone and the
     * pause button shown, and paused means neither.
     */
    private fun assertPlaying(playing: Boolean) {
        assertEquals(playing, player().isPlaying)
        assertEquals(playing, view(R.id.ButtonPlayStop).visibility == View.GONE)
        assertEquals(playing, view(R.id.media_pause).visibility == View.VISIBLE)
    }

    @Test
    fun opensTheTextAndTheTrack() {
        val web = view(R.id.webview) as WebView
        assertEquals("file:///android_asset/gurmukhi.html", shadowOf(web).lastLoadedUrl)
        assertEquals(22, web.settings.defaultFontSize)
        assertTrue(a.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
        assertSame(a, audio().lastAudioFocusRequest.listener)
        // 245000 ms is 245 s, that is 4 min 5 s, shown as 04:05.
        assertEquals("04:05", text(R.id.duration))
        val note = notifications().single()
        assertTrue(note.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(DetailActivity::class.java.name, shadowOf(note.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun playFollowsTheTrack() {
        play()
        assertPlaying(true)
        // Three seconds of clock give position 3000 ms, which the label shows as 00:03 and the bar
        // holds as its progress in milliseconds.
        ShadowLooper.idleMainLooper(3, SECONDS)
        assertEquals("00:03", text(R.id.currentTime))
        assertEquals(3000, (view(R.id.seek) as SeekBar).progress)
    }

    @Test
    fun pauseStopsTheTrack() {
        play()
        view(R.id.media_pause).performClick()
        assertPlaying(false)
    }

    @Test
    fun seekMovesPlayback() {
        play()
        seekTo(120000)
        assertEquals(120000, player().currentPosition)
    }

    @Test
    fun seekWhilePausedLeavesPlayback() {
        play()
        view(R.id.media_pause).performClick()
        // Taken after the pause, so any move made by the seek shows up as a change in position.
        val pausedAt = player().currentPosition
        seekTo(120000)
        assertEquals(pausedAt, player().currentPosition)
    }

    @Test
    fun trackEndReadiesAFreshPlayer() {
        play()
        val ended = player()
        // 246 s runs one second past the 245 s track, so completion has fired; a new player must
        // then be prepared and playable again.
        ShadowLooper.idleMainLooper(246, SECONDS)
        assertEquals("00:00", text(R.id.currentTime))
        assertPlaying(false)
        assertNotSame(ended, player())
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player()).state)
        play()
        assertPlaying(true)
    }

    @Test
    fun backgroundKeepsPlaying() {
        play()
        val found = ArrayList<View>()
        // The button is found by its text, and single() fails if no view or several views match.
        a.window.decorView.findViewsWithText(found, "Background", View.FIND_VIEWS_WITH_TEXT)
        found.single().performClick()
        assertTrue(shadowOf(a).isTaskMovedToBack)
        assertEquals("App is running in the background", ShadowToast.getTextOfLatestToast())
        assertTrue(player().isPlaying)
    }

    @Test
    fun languageChoiceLoadsItsPage() {
        menu(R.id.lang)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Select Language", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // Item 1 is the Hindi entry, spaces included; clicking it must load hindi.html and dismiss
        // the dialog.
        assertEquals(" Hindi ", dialog.listView.adapter.getItem(1))
        dialog.listView.performItemClick(null, 1, 1)
        assertEquals("file:///android_asset/hindi.html", shadowOf(view(R.id.webview) as WebView).lastLoadedUrl)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun zoomStepsBy14() {
        val settings = (view(R.id.webview) as WebView).settings
        menu(R.id.zoomin)
        // Each step is 14 percent: 100 goes to 114 and then back to 100.
        assertEquals(114, settings.textZoom)
        menu(R.id.zoomout)
        assertEquals(100, settings.textZoom)
    }

    @Test
    fun moreAppsSearchesTheStore() {
        menu(R.id.moreapps)
        assertEquals("market://search?q=pub:exampledev", started().dataString)
    }

    @Test
    fun rateOpensThisAppInTheStore() {
        menu(R.id.rate)
        assertEquals("market://details?id=$id", started().dataString)
    }

    @Test
    fun storeLinksFallBackToTheWebWithNoStoreApp() {
        // With activity checking on, starting an intent that nothing resolves throws, so the
        // market: links fail. The fake browser with an https VIEW filter lets the web fallbacks
        // resolve.
        shadowOf(a.application).checkActivities(true)
        val browser = ComponentName("browser", "browser.Main")
        shadowOf(a.packageManager).addActivityIfNotPresent(browser)
        shadowOf(a.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        menu(R.id.moreapps)
        assertEquals("${store}developer?id=exampledev", started().dataString)
        menu(R.id.rate)
        assertEquals("${store}details?id=$id", started().dataString)
    }

    @Test
    fun shareSendsTheTextAndLink() {
        menu(R.id.share)
        val chooser = started()
        assertEquals("Choose One", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString())
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", send.type)
        // The expected text is the app name, a blank line, then the store details link.
        assertEquals("Sikh Aarti With Audio\n\n${store}details?id=$id", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun focusLossPausesAndGainResumes() {
        play()
        ShadowLooper.idleMainLooper(1, SECONDS)
        // After a second of playback, a loss must pause and a gain resume. After the user's own
        // pause, a transient loss followed by a gain must leave the track paused.
        focus(AudioManager.AUDIOFOCUS_LOSS)
        assertPlaying(false)
        focus(AudioManager.AUDIOFOCUS_GAIN)
        assertPlaying(true)
        view(R.id.media_pause).performClick()
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        focus(AudioManager.AUDIOFOCUS_GAIN)
        assertPlaying(false)
    }

    @Test
    fun focusGainLeavesATrackNeverStarted() {
        // A gain with no earlier loss must not start a track the user never played.
        focus(AudioManager.AUDIOFOCUS_GAIN)
        assertPlaying(false)
    }

    @Test
    fun backAsksBeforeClosing() {
        a.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Closing App", shadowOf(dialog).title)
        // The looper is idled so that work posted by the click runs before isFinishing is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.isFinishing)
    }

    @Test
    fun leavingGivesUpFocusPlayerAndNotification() {
        play()
        // Held before destroy so the released player's state can still be checked afterwards.
        val player = player()
        // Running the activity down must abandon focus with the activity as listener, release the
        // player to END and clear the notification.
        controller.pause().stop().destroy()
        ShadowLooper.idleMainLooper(1, SECONDS)
        assertSame(a, audio().lastAbandonedAudioFocusListener)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertTrue(notifications().isEmpty())
    }
}
