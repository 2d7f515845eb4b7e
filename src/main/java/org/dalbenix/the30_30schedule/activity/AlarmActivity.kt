/*
 * Runs the alarm screen when an alert fires. onCreate plays a looping alarm tone unless the
 * vibrate-only preference is set, starts a repeating vibration, takes a ten-minute wake lock and
 * cancels the alert notification. It then picks the on-screen message from the
 * "extra_cycle_finished" extra. onStop undoes what was started: it cancels the vibrator, stops and
 * releases the player if one was kept, and releases the wake lock if it is still held. Both button
 * handlers end in finish(), which leads to onStop.
 */
package org.dalbenix.the30_30schedule.activity

import android.content.Context
import android.content.DialogInterface
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.crashlytics.FirebaseCrashlytics

import app.alarm.Cycle
import app.notification.NotificationHelper
import app.notification.PreferenceStore

import org.dalbenix.the30_30schedule.R
import org.dalbenix.the30_30schedule.R.id as ViewIds

class AlarmActivity : AppCompatActivity() {

    /**
     * The helpers called from onCreate fill these fields; until then they are null, so onStop uses
     * null-safe calls on each.
     */
    private var vibrator: Vibrator? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var player: MediaPlayer? = null

    private fun acquireWakeLock() {
        val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE)
                as PowerManager
        @Suppress("DEPRECATION")
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
                AlarmActivity::class.java.simpleName)
        // The timeout is 10 * 60 * 1000 = 600,000 ms, so the lock lapses after ten minutes even if
        // onStop never releases it.
        wakeLock?.acquire(10 * 60 * 1000.toLong())
    }

    private fun startAlarmSound() {
        val mediaPlayer = MediaPlayer()
        val attr = AudioAttributes.Builder()
        attr.setUsage(AudioAttributes.USAGE_ALARM)
        attr.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        attr.setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
        mediaPlayer.setAudioAttributes(attr.build())
        try {
            if (PreferenceStore.instance.isUseSystemAlarmTone(this)) {
                // Use system alarm sound.
                val alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                // With no URI there is nothing to play; the player is released here because it is
                // only stored in player after start().
                if (alert == null) {
                    mediaPlayer.release()
                    showPlaybackError()
                    return
                }
                mediaPlayer.setDataSource(this, alert)
            } else {
                // Use 30/30 Schedule alarm sound.
                // The descriptor is closed as soon as setDataSource returns or throws; the player
                // does not need it afterwards.
                resources.openRawResourceFd(R.raw.the_30_30_schedule_alarm).use { ringtoneFile: AssetFileDescriptor ->
                    mediaPlayer.setDataSource(ringtoneFile.fileDescriptor,
                        ringtoneFile.startOffset, ringtoneFile.length)
                }
            }
            // prepare() is synchronous, so a bad source or I/O error is thrown here and handled by
            // the catch below.
            mediaPlayer.prepare()
        } catch (e: Exception) {
            // errorType reports the class of the cause, not of e itself; when e has no cause it
            // reads "Unknown".
            val errorType = when {
                e.cause != null -> e.cause?.javaClass
                else -> "Unknown"
            }
            val errorMessage = when {
                e.message != null -> e.message
                else -> "No message."
            }
            val err = String.format("Error type: %s. Error message: %s", errorType, errorMessage)
            Log.e("ERROR STARTING ALARM", err)
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            mediaPlayer.release()
            showPlaybackError()
            return
        }

        // Looping keeps the tone going until onStop stops and releases the player.
        mediaPlayer.isLooping = true
        mediaPlayer.start()
        // The player is only kept once playback has started.
        player = mediaPlayer
    }

    private fun startVibration() {
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // The pattern is 500 ms off then 500 ms on, and repeat index 0 restarts it from the
        // beginning, so it runs until cancel() in onStop.
        if (vibrator!!.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(500, 500), 0))
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(longArrayOf(500, 500), 0)
            }
        }
    }

    private fun showPlaybackError() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.error_playing_audio)
        builder.setMessage(R.string.error_playing_audio_message)
        builder.setIcon(R.drawable.ic_error_red_24dp)
        builder.setPositiveButton(android.R.string.ok, DismissListener.dismissListener)
        builder.show()
    }

    fun dismissAlarm(view: View) {
        finish()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // From API 27 only keep-screen-on is added here; the older branch adds the
        // show-when-locked, dismiss-keyguard and turn-screen-on flags as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_alarm)

        // Vibrate-only skips just the sound; vibration and the wake lock start either way.
        if (!PreferenceStore.instance.isVibrateOnlyAlarms(this)) {
            startAlarmSound()
        }
        startVibration()
        acquireWakeLock()

        NotificationHelper.cancelAlertNotification(this)


        // Show relevant text to user.
        if (intent.getBooleanExtra("extra_cycle_finished", true)) {
            findViewById<TextView>(ViewIds.tv_alarm_triggered).setText(R.string.cycle_finished)
            if (PreferenceStore.instance.isContinuousCycling(this)) {
                findViewById<TextView>(ViewIds.alarmAnotherCycleStartedMessage)
                        .visibility = View.VISIBLE
            } else {
                findViewById<Button>(ViewIds.alarmStartAnotherCycleButton)
                        .visibility = View.VISIBLE
            }
        } else {
            findViewById<TextView>(ViewIds.tv_alarm_triggered).setText(R.string.time_to_relax)
        }
    }

    override fun onStop() {
        vibrator?.cancel()
        // The swallowed IllegalStateException from the player calls lets the wake lock release
        // below still run.
        try {
            player?.stop()
            player?.reset()
            player?.release()
        } catch (ignored: IllegalStateException) {}
        wakeLock?.let {
            // The isHeld check stops release() from being called on a lock whose ten-minute
            // timeout has already run out.
            if (it.isHeld) {
                wakeLock?.release()
            }
        }
        super.onStop()
    }

    /**
     * Starts the new cycle before finishing, so it runs even though the screen closes.
     */
    fun startAnotherCycle(view: View) {
        Cycle(this).start()
        dismissAlarm(view)
    }

    /**
     * showPlaybackError uses one shared instance of this listener for its OK button, and it only
     * dismisses the dialog.
     */
    private class DismissListener : DialogInterface.OnClickListener {

        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }

        companion object {

            val dismissListener = DismissListener()
        }
    }
}
