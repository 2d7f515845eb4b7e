/*
 * Robolectric tests that change settings on SettingsActivity with clicks, a key press on a slider
 * and the sliders' buttons. They then check what PreferenceStore stores and reads back, and what
 * the rest of the app does with it: the durations of a new Cycle, the running notification and its
 * channel, and the test alerts and toasts. Minute values are saved only when the screen pauses,
 * while switches and radio buttons are saved on click. Each test starts from resetAppState and
 * opens a fresh screen through open.
 */
package org.dalbenix.the30_30schedule

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.TextView
import app.alarm.Cycle
import app.notification.NotificationHelper
import app.notification.PreferenceStore
import org.dalbenix.the30_30schedule.activity.MainActivity
import org.dalbenix.the30_30schedule.activity.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val prefs = PreferenceStore.instance

    @Before
    fun setUp() = resetAppState()

    private fun open(): ActivityController<SettingsActivity> = Robolectric.buildActivity(
        SettingsActivity::class.java,
        Intent(context, SettingsActivity::class.java).putExtra("1001", false)
    ).setup()

    private fun SettingsActivity.click(vararg ids: Int) = ids.forEach { findViewById<View>(it).performClick() }
    private fun SettingsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * isShown is false when this view or any of its ancestors is not visible, so options hidden as
     * a group also count as hidden.
     */
    private fun SettingsActivity.shown(id: Int) = findViewById<View>(id).isShown
    private fun SettingsActivity.checked(id: Int) = findViewById<CompoundButton>(id).isChecked

    @Test
    fun cycleLengthFromSliderAndButtonsIsUsedByTheNextCycle() {
        val controller = open()
        val activity = controller.get()
        val slider = activity.findViewById<SeekBar>(R.id.sb_time_for_work)
        // With an increment of 10, one DPAD_RIGHT press moves the slider by 10; the label then
        // reads 40, so it read 30 before.
        slider.keyProgressIncrement = 10
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals("40 minutes", activity.text(R.id.tv_current_time_for_work))
        // −5, −1 and +1 make −5 in all; the label ends at 25 while the slider's progress is 24,
        // one below the minutes.
        activity.click(R.id.bt_time_for_relax_minus_5, R.id.bt_time_for_relax_minus_1, R.id.bt_time_for_relax_plus_1)
        assertEquals("25 minutes", activity.text(R.id.tv_current_time_for_relax))
        assertEquals(24, activity.findViewById<SeekBar>(R.id.sb_time_for_relax).progress)

        // Pausing the screen saves the minutes, so the cycle started next takes 40 and 25 minutes.
        controller.pause()
        val session = Cycle(context).start()
        assertEquals(40 * 60L, session.workDuration.seconds)
        assertEquals(25 * 60L, session.relaxDuration.seconds)
    }

    @Test
    fun buttonsKeepMinutesWithin1To90AndSaveOnlyWhenLeft() {
        prefs.setTimeForWork(context, 88)
        prefs.setTimeForRelax(context, 3)
        val controller = open()
        val activity = controller.get()
        // 88 + 5 = 93 is held at 90, and 3 − 5 = −2 is held at 1.
        activity.click(R.id.bt_time_for_work_plus_5, R.id.bt_time_for_relax_minus_5)
        assertEquals("90 minutes", activity.text(R.id.tv_current_time_for_work))
        assertEquals("1 minutes", activity.text(R.id.tv_current_time_for_relax))
        // The change shows on screen but is not stored until the pause below.
        assertEquals(88, prefs.getTimeForWork(context))

        controller.pause()
        assertEquals(90, prefs.getTimeForWork(context))
        assertEquals(1, prefs.getTimeForRelax(context))
    }

    @Test
    fun alertAndScreenSwitchesAreStoredAndReadBack() {
        prefs.setShowCycleRunningNotifications(context, true)
        NotificationHelper.showRunningNotification(context, Cycle.CycleStatus.WORKING)
        val activity = open().get()
        assertFalse(activity.shown(R.id.setting_use_dark_theme))
        activity.click(R.id.rb_alert_type_notification)
        assertEquals("alert_type_notification", prefs.getAlertType(context))
        activity.click(R.id.rb_alert_type_alarm, R.id.setting_use_system_alarm_tone,
            R.id.setting_vibrate_only_alarms, R.id.setting_continuous_cycles, R.id.setting_keep_screen_on)
        assertEquals("alert_type_alarm", prefs.getAlertType(context))
        assertTrue(prefs.isUseSystemAlarmTone(context) && prefs.isVibrateOnlyAlarms(context))
        assertTrue(prefs.isContinuousCycling(context) && prefs.isKeepScreenOnWhenCycleRunning(context))

        // Turning the switch off takes the posted running notification down at once; turning it
        // back on stores true and shows the show_cycle_running_changes_effect toast.
        activity.click(R.id.setting_show_cycle_running_notifications)
        assertTrue(notifications().allNotifications.isEmpty())
        activity.click(R.id.setting_show_cycle_running_notifications)
        assertTrue(prefs.isShowCycleRunningNotifications(context))
        assertEquals(context.getString(R.string.show_cycle_running_changes_effect), ShadowToast.getTextOfLatestToast())

        // A second screen, opened on the stored values, shows every control clicked above as
        // checked.
        val again = open().get()
        listOf(R.id.rb_alert_type_alarm, R.id.setting_use_system_alarm_tone, R.id.setting_vibrate_only_alarms,
            R.id.setting_continuous_cycles, R.id.setting_keep_screen_on, R.id.setting_show_cycle_running_notifications)
            .forEach { assertTrue(again.checked(it)) }
    }

    @Test
    fun runningNotificationsSwitchedOnPostOnTheirChannelFromTheNextCycle() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The click turns running notifications on; the notification appears once a cycle is
        // started and the main screen is set up again.
        open().get().click(R.id.setting_show_cycle_running_notifications)
        Cycle(context).start()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val running = notifications().allNotifications.single()
        // getNotificationChannel gives null for a channel never created, so this proves the
        // notification's channel was registered.
        assertNotNull(context.getSystemService(NotificationManager::class.java).getNotificationChannel(running.channelId))
    }

    @Test
    fun alarmOnlyOptionsHiddenForNotificationTypeAndSystemToneInVibrateOnly() {
        prefs.setAlertType(context, "alert_type_notification")
        val activity = open().get()
        assertFalse(activity.shown(R.id.setting_vibrate_only_alarms))
        assertFalse(activity.shown(R.id.setting_use_system_alarm_tone))

        activity.click(R.id.rb_alert_type_alarm)
        assertTrue(activity.shown(R.id.setting_vibrate_only_alarms))
        assertTrue(activity.shown(R.id.setting_use_system_alarm_tone))
        activity.click(R.id.setting_vibrate_only_alarms)
        // Vibrate-only hides the system tone option, and it stays hidden after the type is
        // switched away and back, since vibrate-only is still on.
        assertFalse(activity.shown(R.id.setting_use_system_alarm_tone))
        activity.click(R.id.rb_alert_type_notification, R.id.rb_alert_type_alarm)
        assertFalse(activity.shown(R.id.setting_use_system_alarm_tone))
    }

    @Test
    fun testButtonsSendTheAlertAtOnceWithANoteForTheAlarmType() {
        val activity = open().get()
        activity.click(R.id.bt_test_relax_alert)
        idle()
        assertEquals(context.getString(R.string.time_to_relax), alertTitle())
        // The alarm alert type, in force at first, also shows a toast about the full-screen test.
        assertEquals(context.getString(R.string.test_fullscreen_note), ShadowToast.getTextOfLatestToast())

        prefs.setAlertType(context, "alert_type_notification")
        activity.click(R.id.bt_test_finished_alert)
        idle()
        assertEquals(context.getString(R.string.cycle_finished), alertTitle())
        // Still one toast: the notification type's test alert shows none.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    /**
     * single fails the test unless exactly one notification is posted.
     */
    private fun alertTitle() =
        notifications().allNotifications.single().extras.getString(Notification.EXTRA_TITLE)
}
