/*
 * Builds and posts the app's two notifications: a high-importance alert when a stage ends, and a
 * low-importance ongoing notice while a cycle runs. Every public method goes through
 * getNotificationManager, which creates the channels on Android O and later before handing back
 * the manager. Each notification has a fixed ID, so posting or cancelling acts on the one already
 * shown. Taps open MainActivity through one-shot intents. The alert can also offer a
 * start-another-cycle broadcast and, in alarm mode, a full-screen AlarmActivity.
 */
package app.notification

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.alarm.Cycle.CycleStatus
import org.dalbenix.the30_30schedule.R
import org.dalbenix.the30_30schedule.activity.AlarmActivity
import org.dalbenix.the30_30schedule.activity.MainActivity
import org.dalbenix.the30_30schedule.receiver.StartCycleReceiver

/**
 * Caches one NotificationManager for the process, so the channels below are set up on the first
 * call into this object, and again only while the running channel is missing.
 */
object NotificationHelper {
    /**
     * Channel IDs name the channels the system keeps; creating a channel again with an existing ID
     * does not add a second one.
     */
    private const val NOTIF_CHANNEL_ID_ALERTS = "CHANNEL_ALERTS"
    private const val NOTIF_CHANNEL_ID_CYCLE_RUNNING = "CHANNEL_CYCLE_RUNNING"

    /**
     * With fixed IDs, a later notify with the same ID replaces the shown notification, and cancel
     * by ID removes it.
     */
    private const val NOTIF_ID_ALERT = 9997
    private const val NOTIF_ID_RUNNING = 9998

    /**
     * Null until the first call; afterwards reused only when the check at the top of
     * getNotificationManager passes.
     */
    private var notificationManager: NotificationManager? = null

    @SuppressLint("InlinedApi")
    private fun getNotificationManager(context: Context): NotificationManager {
        // The cached manager is used once the running channel exists, so turning the
        // running-notification preference on later still creates that channel.
        notificationManager?.let {
            // Below O there are no channels, so the cached manager is always reused. From O it is
            // reused only once the running channel exists, so while the preference is off every
            // call builds the channels again.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                it.getNotificationChannel(NOTIF_CHANNEL_ID_CYCLE_RUNNING) != null
            ) {
                return it
            }
        }

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The alert channel is created on every rebuild; IMPORTANCE_HIGH lets its
            // notifications peek onto the screen.
            var notificationChannel = NotificationChannel(
                NOTIF_CHANNEL_ID_ALERTS,
                context.getString(R.string.notif_channel_alerts),
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = ContextCompat.getColor(context, R.color.colorPrimary)
            notificationChannel.enableVibration(true)
            // The first value is the delay before vibrating, so this waits 400 ms, vibrates 400
            // ms, then pauses 400 ms.
            notificationChannel.vibrationPattern = longArrayOf(400, 400, 400)
            nm.createNotificationChannel(notificationChannel)

            // The running channel is created only while the preference is on, and nothing here
            // deletes it once it exists.
            if (PreferenceStore.instance.isShowCycleRunningNotifications(context)) {
                notificationChannel =
                    NotificationChannel(
                        NOTIF_CHANNEL_ID_CYCLE_RUNNING,
                        context.getString(R.string.notif_channel_cycle_running),
                        NotificationManager.IMPORTANCE_LOW
                    )
                // Lights and vibration off, with IMPORTANCE_LOW, keep the ongoing notice quiet.
                notificationChannel.enableLights(false)
                notificationChannel.enableVibration(false)
                nm.createNotificationChannel(notificationChannel)
            }
        }

        // Cached even when the running channel was skipped, but the check above then fails again
        // on the next call.
        notificationManager = nm
        return nm
    }

    fun cancelRunningNotification(context: Context) {
        getNotificationManager(context).cancel(NOTIF_ID_RUNNING)
    }

    fun cancelAlertNotification(context: Context) {
        getNotificationManager(context).cancel(NOTIF_ID_ALERT)
    }

    fun showAlertNotification(context: Context, cycleFinished: Boolean) {
        // Removing the old alert first means each call posts a fresh notification rather than
        // updating one in place.
        cancelAlertNotification(context)
        val nm = getNotificationManager(context)

        // The running notification uses request code 5, so tapping this one-shot intent leaves
        // that notification's own intent usable.
        val intent =
            PendingIntent.getActivity(
                context,
                4,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_ONE_SHOT
            )

        val builder = NotificationCompat.Builder(context, NOTIF_CHANNEL_ID_ALERTS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(
                context.resources.getString(
                    if (cycleFinished) R.string.cycle_finished else R.string.time_to_relax
                )
            )
            .setPriority(Notification.PRIORITY_MAX)
            .setCategory(Notification.CATEGORY_ALARM)
            .setAutoCancel(true)
            .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
            .setContentIntent(intent)

        // Only a finished cycle offers the action; it broadcasts to StartCycleReceiver under its
        // own request code 8.
        if (cycleFinished) {
            builder.addAction(
                R.drawable.ic_repeat_amber_24dp, context.getString(R.string.start_another_cycle),
                PendingIntent.getBroadcast(context, 8, Intent(context, StartCycleReceiver::class.java), 0)
            )
        }

        // Compared as a string key: for any other value no full-screen intent is set, and the
        // alert stays an ordinary notification.
        if (PreferenceStore.instance.getAlertType(context) == "alert_type_alarm") {
            val alarmActivityIntent = Intent(context, AlarmActivity::class.java)
            alarmActivityIntent.putExtra(
                "extra_cycle_finished",
                cycleFinished
            )
            // FLAG_UPDATE_CURRENT lets an existing intent with code 9 pick up the new
            // cycleFinished extra.
            builder.setFullScreenIntent(
                PendingIntent.getActivity(
                    context,
                    9,
                    alarmActivityIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                ),
                true
            )
        }

        nm.notify(NOTIF_ID_ALERT, builder.build())
    }

    fun showRunningNotification(context: Context, status: CycleStatus) {
        val nm = getNotificationManager(context)
        // Cancelled first, so a FINISHED status or a disabled preference leaves no running
        // notification at all.
        nm.cancel(NOTIF_ID_RUNNING)

        if (status != CycleStatus.FINISHED && PreferenceStore.instance.isShowCycleRunningNotifications(
                context
            )
        ) {
            val intent =
                PendingIntent.getActivity(
                    context,
                    5,
                    Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_ONE_SHOT
                )

            // Posts to the running channel, which the preference check above makes sure was
            // created; setOngoing keeps the user from swiping it away.
            val builder =
                NotificationCompat.Builder(context, NOTIF_CHANNEL_ID_CYCLE_RUNNING)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(
                        with(context.resources) {
                            // FINISHED never reaches here, so any status other than WORKING and
                            // RELAXING gets the paused title.
                            getString(
                                when (status) {
                                    CycleStatus.WORKING -> R.string.cycle_running_work
                                    CycleStatus.RELAXING -> R.string.cycle_running_relax
                                    else -> R.string.cycle_running_paused
                                }
                            )
                        }
                    )
                    .setPriority(Notification.PRIORITY_LOW)
                    .setAutoCancel(true)
                    .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                    .setContentIntent(intent)
                    .setOngoing(true)

            nm.notify(NOTIF_ID_RUNNING, builder.build())
        }
    }
}
