package org.dalbenix.the30_30schedule.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

import app.alarm.AlarmScheduler
import app.alarm.Cycle
import app.alarm.Cycle.CycleStatus
import app.notification.NotificationHelper
import app.notification.PreferenceStore
import app.cycle.CycleStage

class AlertReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent) {
        // With a null context the broadcast is ignored.
        context?.run {
            // The extraCycleFinished intent extra tells use if it is time to start the cycle or
            // time to relax. Ensure the next alert is correctly scheduled if we are continuous
            // cycling, or the correct alert has been scheduled depending on the alert type
            val isCycleFinished = intent.getBooleanExtra("extra_cycle_finished", true)
            // A missing extra defaults to a finished cycle, and the same default is used in
            // AlarmActivity.
            val status = if (isCycleFinished) CycleStatus.FINISHED else CycleStatus.RELAXING
            // Ensure the correct notification was showing and then update the notification so the
            // user only receives the alert.
            NotificationHelper.showRunningNotification(this, status)
            Firebase.analytics.logEvent("alert_sent") {
                param("cycle_status",
                    status.name)
                param("alert_type", PreferenceStore.instance.getAlertType(this@run))
            }
            // The running notification is updated first, so only this alert notification alerts
            // the user.
            NotificationHelper.showAlertNotification(this, isCycleFinished)
            when (isCycleFinished) {
                true -> {
                    // Continuous cycling on so schedule the next cycle start time
                    if (PreferenceStore.instance.isContinuousCycling(this)) {
                        // The next cycle starts straight from the receiver, before the user
                        // dismisses the alarm.
                        Cycle(this).start()
                    }
                }
                else -> {
                    // Cycle not finished and the alarm is sounding because it is time to relax.
                    // Read the current session from the model and use the copy function to set
                    // the stage parameter so that the Cycle is correctly fixed and saved.
                    val currentSession = PreferenceStore.instance.getSession(this)
                    // With no stored session nothing is rescheduled.
                    when (currentSession) {
                        null -> {
                            // If null, something went wrong. Stop processing, or timers might start
                            // without us knowing about it.
                        }
                        else -> {
                            // Only the third component of update's result is used; when it is null
                            // no alert is rescheduled.
                            val (_, _, session) = Cycle(this).update(currentSession.copy(
                                stage = CycleStage.STAGE_RELAX))
                            if (session != null) {
                                // Pending alerts are cancelled first so that only the relax-stage
                                // alert remains scheduled.
                                AlarmScheduler.cancelAllAlerts(this)
                                AlarmScheduler.scheduleAlert(this, session)
                            }
                        }
                    }
                }
            }

        }
    }
}
