/*
 * Robolectric tests that send broadcasts to AlertReceiver and StartCycleReceiver, then check the
 * alert notification posted, the stage of the stored session and the next alarm in the shadow
 * AlarmManager. The boolean extra extra_cycle_finished marks an alert as the end of the whole
 * cycle rather than the end of work. nextAlertFinishesTheCycle reads the same extra back from the
 * scheduled alarm's intent to tell which alert comes next.
 */
package org.dalbenix.the30_30schedule

import android.app.AlarmManager
import android.app.Notification
import android.content.Intent
import app.alarm.Cycle
import app.cycle.CycleStage
import app.notification.NotificationHelper
import app.notification.PreferenceStore
import org.dalbenix.the30_30schedule.receiver.AlertReceiver
import org.dalbenix.the30_30schedule.receiver.StartCycleReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val prefs = PreferenceStore.instance
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))

    @Before
    fun setUp() = resetAppState()

    private fun alert(cycleFinished: Boolean) {
        // Delivery happens on the main looper, so the receiver has run only after the idle that
        // follows.
        context.sendBroadcast(
            Intent(context, AlertReceiver::class.java).putExtra("extra_cycle_finished", cycleFinished)
        )
        idle()
    }

    private fun alertNotification(): Notification? = notifications().allNotifications.singleOrNull()

    /**
     * The !! fails the test when no alarm is scheduled; an intent without the extra counts as
     * false.
     */
    private fun nextAlertFinishesTheCycle() =
        shadowOf(alarms.peekNextScheduledAlarm()!!.operation).savedIntent.getBooleanExtra("extra_cycle_finished", false)

    @Test
    fun endOfWorkAlertsToRelaxAndSchedulesTheEndOfTheCycle() {
        prefs.saveSession(context, runningSession(298))
        alert(cycleFinished = false)
        val notification = alertNotification()!!
        assertEquals(context.getString(R.string.time_to_relax), notification.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(notification.fullScreenIntent)
        assertEquals(CycleStage.STAGE_RELAX, prefs.getSession(context)!!.stage)
        assertTrue(nextAlertFinishesTheCycle())
        val cycleEnd = prefs.getSession(context)!!.endTime.toEpochMilli()
        // The end-of-cycle alarm is expected 1000 ms after endTime, within 600 ms.
        assertEquals(cycleEnd + 1000.0, alarms.peekNextScheduledAlarm()!!.triggerAtTime.toDouble(), 600.0)
    }

    @Test
    fun endOfCycleAlertsAndStartsTheNextCycleWhenContinuous() {
        prefs.setAlertType(context, "alert_type_notification")
        prefs.saveSession(context, runningSession(-2))
        alert(cycleFinished = true)

        val notification = alertNotification()!!
        assertEquals(context.getString(R.string.cycle_finished), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(context.getString(R.string.start_another_cycle), notification.actions.single().title)
        // The notification alert type posts no full-screen intent, unlike the first test, which
        // sets no type.
        assertNull(notification.fullScreenIntent)
        // Without continuous cycling, the finished cycle schedules nothing.
        assertTrue(alarms.scheduledAlarms.isEmpty())

        prefs.setContinuousCycling(context, true)
        alert(cycleFinished = true)
        // The same alert with continuous cycling on starts a new cycle in its work stage, so its
        // next alert ends work, not the cycle.
        assertEquals(Cycle.CycleStatus.WORKING, Cycle(context).getState(prefs.getSession(context)).second)
        assertEquals(false, nextAlertFinishesTheCycle())
    }

    @Test
    fun startAnotherCycleFromTheNotificationStartsOne() {
        NotificationHelper.showAlertNotification(context, true)
        context.sendBroadcast(Intent(context, StartCycleReceiver::class.java))
        idle()

        assertNull(alertNotification())
        assertTrue(prefs.getSession(context)!!.running)
        assertEquals(false, nextAlertFinishesTheCycle())
    }
}
