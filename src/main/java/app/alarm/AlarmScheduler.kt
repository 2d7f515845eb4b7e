/*
 * Schedules a single wake-up alarm for the end of the current cycle stage. The alarm is delivered
 * as a broadcast to AlertReceiver with a flag telling whether the cycle is finished. Every
 * PendingIntent it creates goes into a list kept in the object for the life of the process, so
 * cancelAllAlerts can later cancel each of them.
 */
package app.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import app.cycle.CycleSession
import app.cycle.CycleStage
import org.dalbenix.the30_30schedule.receiver.AlertReceiver

object AlarmScheduler {
    /**
     * Filled only by scheduleAlert and emptied only by cancelAllAlerts; it lives in memory, so it
     * is empty again after a process restart.
     */
    private val pendingIntents = mutableListOf<PendingIntent>()

    private fun getAlarmManager(context: Context): AlarmManager {
        return context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }

    fun cancelAllAlerts(context: Context) {
        pendingIntents.forEach {
            getAlarmManager(context).cancel(it)
        }
        pendingIntents.clear()
    }

    /**
     * Wall-clock trigger: with 10 seconds left in the stage, (10 + 1.5) * 1000 = 11500 ms are
     * added to now, truncated to whole milliseconds by toLong.
     */
    fun scheduleAlert(context: Context, session: CycleSession) {
        // fire a moment after the current timer runs out
        val triggerAtMillis = System.currentTimeMillis() +
                ((session.remainingInStage.seconds + 1.5) * 1000).toLong()
        val pendingIntent = with(Intent(context, AlertReceiver::class.java)) {
            // The flag is true only while the session is in STAGE_RELAX.
            putExtra("extra_cycle_finished", session.stage == CycleStage.STAGE_RELAX)
            // Request code 2 with FLAG_CANCEL_CURRENT cancels any earlier intent of that code, so
            // only the newest alert can still fire.
            PendingIntent.getBroadcast(
                context,
                2,
                this,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_CANCEL_CURRENT
            )
        }
        pendingIntents.add(pendingIntent)

        // From API 23 setExactAndAllowWhileIdle fires on time even in Doze; older versions fall
        // back to set. Both use RTC_WAKEUP so the device wakes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getAlarmManager(context).setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAtMillis,
                pendingIntent
            )
        } else {
            getAlarmManager(context).set(
                AlarmManager.RTC_WAKEUP,
                triggerAtMillis,
                pendingIntent
            )
        }
    }
}
