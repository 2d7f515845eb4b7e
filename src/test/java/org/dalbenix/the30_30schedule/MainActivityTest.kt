package org.dalbenix.the30_30schedule

import android.app.AlarmManager
import android.app.Notification
import android.view.View
import android.widget.TextView
import app.notification.PreferenceStore
import org.dalbenix.the30_30schedule.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val prefs = PreferenceStore.instance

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
        assertEquals(
            context.getString(R.string.cycle_running_work),
            notifications().allNotifications.single().extras.getString(Notification.EXTRA_TITLE)
        )

        controller.pause().stop()
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        assertNotNull(alarms.nextScheduledAlarm)
    }
}
