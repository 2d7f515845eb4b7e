/*
 * Clears the alert notification and starts a new Cycle on each broadcast; when the context is null
 * it does nothing.
 */
package org.dalbenix.the30_30schedule.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import app.alarm.Cycle
import app.notification.NotificationHelper

class StartCycleReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent) {
        context?.run {
            NotificationHelper.cancelAlertNotification(this)
            Cycle(this).start()
        }
    }
}
