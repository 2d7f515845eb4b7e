/*
 * Checks what AlarmActivity does when it opens: which tone it plays, whether it vibrates, what it
 * says and which buttons it offers, for a stage change and for a finished cycle. Every MediaPlayer
 * the activity creates is collected, and any data source set from a file descriptor reads as "app
 * tone", so the app's own tone can be told apart from the system alarm tone. A tone plays only
 * when a MediaInfo is registered for its data source; the last test registers none.
 */
package org.dalbenix.the30_30schedule

import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Vibrator
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.notification.PreferenceStore
import org.dalbenix.the30_30schedule.activity.AlarmActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AlarmActivityTest {
    private val prefs = PreferenceStore.instance
    /**
     * Filled by the create listener, so its size counts the players the activity made.
     */
    private val players = mutableListOf<MediaPlayer>()
    private val appTone = DataSource.toDataSource("app tone")

    @Before
    fun setUp() {
        resetAppState()
        // Any file-descriptor data source is reported as "app tone", which makes it equal to
        // appTone.
        DataSource.setFileDescriptorTransform { _, _ -> "app tone" }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    /**
     * The boolean extra chooses between a stage-change alarm and a cycle-finished alarm.
     */
    private fun open(cycleFinished: Boolean): ActivityController<AlarmActivity> = Robolectric.buildActivity(
        AlarmActivity::class.java,
        Intent(context, AlarmActivity::class.java).putExtra("extra_cycle_finished", cycleFinished)
    ).setup()

    private fun AlarmActivity.visibility(id: Int) = findViewById<View>(id).visibility
    private fun AlarmActivity.vibrating() = shadowOf(getSystemService(Vibrator::class.java)).isVibrating
    private fun MediaPlayer.shadow() = shadowOf(this)

    @Test
    fun alarmPlaysTheAppToneVibratesAndDismissSilencesIt() {
        // A 1000 ms tone with no preparation delay, so it can start at once.
        ShadowMediaPlayer.addMediaInfo(appTone, MediaInfo(1000, 0))
        val controller = open(cycleFinished = false)
        val activity = controller.get()
        val tone = players.single()
        assertEquals(appTone, tone.shadow().dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, tone.shadow().state)
        // The tone loops until dismissed, and vibration runs with it.
        assertTrue(tone.isLooping)
        assertTrue(activity.vibrating())
        assertEquals(context.getString(R.string.time_to_relax), activity.findViewById<TextView>(R.id.tv_alarm_triggered).text)
        // A stage change offers no new cycle; only a finished cycle can.
        assertEquals(View.GONE, activity.visibility(R.id.alarmStartAnotherCycleButton))

        activity.findViewById<View>(R.id.alarmDismissButton).performClick()
        assertTrue(activity.isFinishing)
        // Pausing and stopping the dismissed screen releases the player, leaving it in END, and
        // stops the vibration.
        controller.pause().stop()
        assertEquals(ShadowMediaPlayer.State.END, tone.shadow().state)
        assertFalse(activity.vibrating())
    }

    @Test
    fun systemToneWhenChosenAndNoToneInVibrateOnly() {
        // The default system alarm tone gets its own MediaInfo, since it is not the app tone.
        val alarmTone = DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        ShadowMediaPlayer.addMediaInfo(alarmTone, MediaInfo(1000, 0))
        prefs.setUseSystemAlarmTone(context, true)
        open(cycleFinished = false)
        assertEquals(alarmTone, players.single().shadow().dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().shadow().state)

        prefs.setVibrateOnlyAlarms(context, true)
        val activity = open(cycleFinished = false).get()
        // With vibrate-only set, the second screen creates no player, so only the first screen's
        // one is counted, yet it still vibrates.
        assertEquals(1, players.size)
        assertTrue(activity.vibrating())
    }

    @Test
    fun finishedCycleOffersAnotherCycleUnlessOneHasStarted() {
        ShadowMediaPlayer.addMediaInfo(appTone, MediaInfo(1000, 0))
        // With continuous cycling on, the next cycle has already begun, so the screen says so
        // instead of offering the button.
        prefs.setContinuousCycling(context, true)
        var activity = open(cycleFinished = true).get()
        assertEquals(context.getString(R.string.cycle_finished), activity.findViewById<TextView>(R.id.tv_alarm_triggered).text)
        assertEquals(View.VISIBLE, activity.visibility(R.id.alarmAnotherCycleStartedMessage))
        assertEquals(View.GONE, activity.visibility(R.id.alarmStartAnotherCycleButton))

        prefs.setContinuousCycling(context, false)
        activity = open(cycleFinished = true).get()
        assertEquals(View.GONE, activity.visibility(R.id.alarmAnotherCycleStartedMessage))
        activity.findViewById<View>(R.id.alarmStartAnotherCycleButton).performClick()
        // The button starts a new running session in the store and closes the screen.
        assertTrue(prefs.getSession(context)!!.running)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun toneThatCannotPlayGivesTheErrorDialog() {
        // No MediaInfo is registered here, unlike the other tests, so the tone cannot play and the
        // error dialog appears.
        val activity = open(cycleFinished = true).get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(context.getString(R.string.error_playing_audio), dialog.findViewById<TextView>(R.id.alertTitle)!!.text)
        // Vibration still runs when the tone fails.
        assertTrue(activity.vibrating())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
    }
}
