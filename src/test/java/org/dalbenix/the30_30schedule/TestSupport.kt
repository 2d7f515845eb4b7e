/*
 * Shared helpers for the Robolectric tests: the current application as context, resetAppState run
 * in each test's setUp, main-looper idling, and the shadow NotificationManager from which the
 * tests read posted notifications.
 */
package org.dalbenix.the30_30schedule

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import app.alarm.AlarmScheduler
import app.notification.NotificationHelper
import com.android.billingclient.api.BillingClient
import com.google.ads.consent.ConsentInformation
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.games.AchievementsClient
import com.google.android.play.core.review.ReviewManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNotificationManager

val context: Context get() = RuntimeEnvironment.getApplication()

/**
 * Clears what the app's objects and the stand-ins keep in static fields, which outlive a test in
 * Robolectric's shared class loader.
 */
fun resetAppState() {
    // The private field is opened by reflection and set to null on the object's single instance.
    NotificationHelper::class.java.getDeclaredField("notificationManager").run {
        isAccessible = true
        set(NotificationHelper, null)
    }
    // The list is emptied in place rather than replaced.
    AlarmScheduler::class.java.getDeclaredField("pendingIntents").run {
        isAccessible = true
        (get(AlarmScheduler) as MutableList<*>).clear()
    }
    BillingClient.clearOwnedPurchasesForTest()
    ConsentInformation.locationOutsideEea = false
    GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut()
    AchievementsClient.unlocked.clear()
    AchievementsClient.steps.clear()
    ReviewManager.launchedFlows = 0
}

/**
 * Runs the tasks due now on the main looper without moving its clock; delayed work needs idleFor.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun notifications(): ShadowNotificationManager =
    shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
