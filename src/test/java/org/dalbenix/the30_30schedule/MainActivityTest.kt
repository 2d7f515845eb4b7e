/*
 * Robolectric tests that drive MainActivity through its buttons and its ticker, then check what
 * the app leaves behind: the session stored in PreferenceStore, the title of the running
 * notification, and the alarms in the shadow AlarmManager. Each test begins from resetAppState,
 * and any preference a test needs is set before the activity is built, so setup reads it. Button
 * clicks change the stored session at once. The ticker works on a pool thread, so tests that wait
 * on it poll with waitFor, which keeps idling the main looper.
 */
package org.dalbenix.the30_30schedule

import android.app.AlarmManager
import android.app.Notification
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.alarm.Cycle
import app.notification.PreferenceStore
import org.dalbenix.the30_30schedule.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val prefs = PreferenceStore.instance
    /**
     * A getter rather than a stored value, so each use looks up the AlarmManager of the
     * application that is current at that moment.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))

    /**
     * singleOrNull gives null both when nothing is posted and when several notifications are.
     */
    private fun runningTitle() =
        notifications().allNotifications.singleOrNull()?.extras?.getString(Notification.EXTRA_TITLE)

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** Idles the main looper until the ticker, which runs on its own thread, brings [done]. */
    private fun waitFor(done: () -> Boolean) {
        // The deadline is 8 seconds of wall-clock time; each round sleeps 50 ms and then runs what
        // the ticker posted to the main looper, so done is checked about every 50 ms.
        val end = System.currentTimeMillis() + 8000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
            idle()
        }
    }

    @Before
    fun setUp() = resetAppState()

    @Test
    fun plusButtonStartsACycleAndSchedulesItsAlertWhenTheScreenGoesAway() {
        prefs.setTimeForWork(context, 25)
        prefs.setTimeForRelax(context, 5)
        prefs.setShowCycleRunningNotifications(context, true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.fab_main).performClick()
        idle()

        val session = prefs.getSession(context)!!
        assertTrue(session.running)
        assertEquals(25 * 60L, session.workDuration.seconds)
        assertEquals(5 * 60L, session.relaxDuration.seconds)
        val activity = controller.get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_session).visibility)
        assertEquals("Work", activity.findViewById<TextView>(R.id.tv_stage).text)
        assertEquals(context.getString(R.string.cycle_running_work), runningTitle())

        // The alert is only checked after the screen is paused and stopped.
        controller.pause().stop()
        assertNotNull(alarms.nextScheduledAlarm)
    }

    @Test
    fun mainButtonPausesAndResumesTheCycle() {
        prefs.setShowCycleRunningNotifications(context, true)
        Cycle(context).start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // No idle is needed here: the click on a running session stores the paused session
        // straight away.
        activity.findViewById<View>(R.id.fab_main).performClick()
        val paused = prefs.getSession(context)!!
        assertFalse(paused.running)
        assertEquals(context.getString(R.string.session_paused), activity.text(R.id.tv_time_in_stage))
        assertEquals("${paused.remainingInStageText} remaining in Work", activity.text(R.id.tv_paused_info))
        assertEquals(context.getString(R.string.cycle_running_paused), runningTitle())
        assertTrue(alarms.scheduledAlarms.isEmpty())

        // 2100 s is 35 minutes left; resuming must build the new end time from this value.
        prefs.saveSession(context, paused.copy(timeRemainingAtStage = java.time.Duration.ofSeconds(2100)))
        activity.findViewById<View>(R.id.fab_main).performClick()
        val resumed = prefs.getSession(context)!!
        assertTrue(resumed.running)
        val expectedEnd = Instant.now().plusSeconds(2100)
        // Resume sets endTime to now plus the 2100 s left, checked to within one second.
        assertTrue(Duration.between(resumed.endTime, expectedEnd).abs() < Duration.ofSeconds(1))
        assertFalse(activity.shown(R.id.tv_paused_info))
        assertEquals(context.getString(R.string.cycle_running_work), runningTitle())
        // The next alarm is for the end of work, which is endTime minus the relax time; it must
        // fire 400 to 1600 ms after workEnd.
        val workEnd = resumed.endTime.toEpochMilli() - resumed.relaxDuration.toMillis()
        assertEquals(workEnd + 1000.0, alarms.nextScheduledAlarm!!.triggerAtTime.toDouble(), 600.0)
    }

    @Test
    fun stopAsksFirstThenClearsTheSession() {
        Cycle(context).start()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.fab_stop).performClick()
        // The click only opens a confirmation dialog; the session stays stored until its positive
        // button is pressed.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertNotNull(prefs.getSession(context))

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(prefs.getSession(context))
        assertTrue(controller.get().shown(R.id.tv_no_session))
    }

    @Test
    fun tickerThreadsEndWhenTheScreenCloses() {
        // Pools name their threads pool-<number>-thread-<n>; screens of earlier tests may still
        // tick in lower-numbered pools.
        val pool = { t: Thread -> t.name.split("-")[1].toInt() }
        // A thread counts as a ticker when a frame of its stack belongs to a class whose name
        // contains ScheduledThreadPool.
        val tickers = {
            Thread.getAllStackTraces().filter { (t, stack) ->
                t.name.startsWith("pool-") && stack.any { "ScheduledThreadPool" in it.className }
            }.keys
        }
        val last = tickers().maxOfOrNull(pool) ?: 0
        Cycle(context).start()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var started = emptyList<Thread>()
        // The lambda also stores the new threads in started, for the checks after the screen is
        // gone.
        waitFor { started = tickers().filter { pool(it) > last }; started.isNotEmpty() }
        controller.pause().stop().destroy()
        started.forEach { it.join(2000) }
        assertTrue(started.none { it.isAlive })
    }

    @Test
    fun theCycleRunsItsCourseOnScreen() {
        prefs.setShowCycleRunningNotifications(context, true)
        prefs.saveSession(context, runningSession(6, relaxSeconds = 3))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { activity.text(R.id.tv_stage) == "Work" }

        waitFor { activity.text(R.id.tv_stage) == "Relax" }
        assertEquals(context.getString(R.string.cycle_running_relax), runningTitle())

        waitFor { activity.shown(R.id.tv_cycle_finished) }
        assertNull(prefs.getSession(context))
        assertNull(runningTitle())
        assertFalse(activity.shown(R.id.tv_no_session))
        // idle does not move the looper clock, so the no-session view, which follows the finished
        // view after a delay, shows only once 3 s are idled through.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(activity.shown(R.id.tv_no_session))
        assertTrue(activity.shown(R.id.fab_main))
    }

    @Test
    fun continuousCyclingStartsTheNextCycleOnScreen() {
        prefs.setContinuousCycling(context, true)
        prefs.saveSession(context, runningSession(1, relaxSeconds = 2))
        Robolectric.buildActivity(MainActivity::class.java).setup()

        // The new cycle is told apart from the short saved one by its 30-minute work time of 1800
        // seconds.
        waitFor { prefs.getSession(context)?.workDuration?.seconds == 30 * 60L }
        assertTrue(prefs.getSession(context)!!.running)
    }
}
