/*
 * Runs the main screen of a timed work/relax cycle. It switches between loading, no-session,
 * paused and running views by changing view visibility, and while a session runs a background
 * scheduled task updates it once a second and posts the view changes to the UI thread. Session
 * state is read from PreferenceStore through sessionManager.getState in onStart and kept in the
 * session field while the ticker runs. onStop writes it back, then rebuilds the alarm and the
 * ongoing notification. The floating buttons start, pause, resume or stop a session, and the
 * screen also manages Play Games sign-in and achievements, billing, banner ads for users who are
 * not exempt, and an in-app review prompt.
 */
package org.dalbenix.the30_30schedule.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator

import app.purchase.PurchaseHandler
import app.consent.ConsentManager.instance as ConsentManager
import app.cycle.CycleSession
import app.cycle.CycleStage
import app.alarm.AlarmScheduler
import app.alarm.Cycle
import app.alarm.Cycle.CycleStatus
import app.notification.NotificationHelper
import app.notification.PreferenceStore.instance as PreferenceStore

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.games.AchievementsClient
import com.google.android.gms.games.Games
import com.google.android.gms.games.GamesClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase

import org.dalbenix.the30_30schedule.R

import java.time.Duration
import java.time.Instant
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity(), PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Handle of the once-a-second tick. It is cancelled before pausing, resetting, finishing,
     * showing the loading view and in onStop, so a pending tick cannot overwrite the session after
     * the screen has moved on.
     */
    private var scheduledTask: ScheduledFuture<*>? = null
    /**
     * Runs ticks off the UI thread. It is shut down only in onDestroy, so it is reused across
     * onStart/onStop cycles of the same activity.
     */
    private val ticker = ScheduledThreadPoolExecutor(10)
    /**
     * Null until a silent or interactive sign-in succeeds, and set back to null on sign-out from
     * settings.
     */
    private var gamesClient: GamesClient? = null
    /**
     * While this is null, achievement awarding returns early and pending finished sessions stay
     * counted in PreferenceStore.
     */
    private var achievementsClient: AchievementsClient? = null
    /**
     * Stage seen by the previous tick. A new running notification is posted only when it differs,
     * so the notification changes once per stage switch instead of every second. Its starting
     * value of null makes the first tick post one.
     */
    private var stage: CycleStage? = null
    /**
     * Assigned only in onCreate and only when the user is not exempt from ads. Every use is behind
     * the same exemption check or inside billing callbacks.
     */
    private lateinit var billingClient: BillingClient
    private lateinit var sessionManager: Cycle
    /**
     * In-memory running session, replaced on each tick by updateSession. It is null when nothing
     * runs and right after a pause.
     */
    private var session: CycleSession? = null

    /**
     * Converts the screen width from pixels to density-independent units for the adaptive banner.
     * For example, 1080 px at density 2.625 gives 411.4, which toInt truncates to 411 dp.
     */
    private fun getAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val adWidthPixels = outMetrics.widthPixels
        val density = outMetrics.density
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Unlocks the first achievement and adds the same count to every incremental one, so increment
     * 3 credits three finished sessions toward each tier in one call.
     */
    private fun awardAchievements(increment: Int) {
        if (achievementsClient == null) {
            return
        }

        Firebase.analytics.logEvent("achievements_earned") {
            param("number_of_increments", increment.toLong())
        }

        with(achievementsClient!!) {
            unlock(resources.getString(R.string.achievement_1))
            increment(resources.getString(R.string.achievement_2), increment)
            increment(resources.getString(R.string.achievement_5), increment)
            increment(resources.getString(R.string.achievement_10), increment)
            increment(resources.getString(R.string.achievement_25), increment)
            increment(resources.getString(R.string.achievement_50), increment)
        }
    }

    /**
     * Awards finished sessions that have not yet been credited, using the counter kept in
     * PreferenceStore. The reason argument is only logged.
     */
    private fun checkAchievements(reason: String) {
        Log.d("CHECKING ACHIEVEMENTS", String.format("Reason: %s", reason))
        if (achievementsClient == null) {
            return
        }

        // A session counts as running if one is held in memory. Otherwise the stored session is
        // checked, and it counts unless sessionManager reports it FINISHED. With no stored
        // session, nothing is running.
        val running = if (session != null) {
            true
        } else {
            val existing = PreferenceStore.getSession(this)
            if (existing != null)
                sessionManager.getState(existing).second != CycleStatus.FINISHED
            else
                false
        }
        Log.d("CHECKING ACHIEVEMENTS", String.format("Session is running: %s", running))

        // Note: If there's a running session, we record all previous uncounted sessions first,
        // then record the current session
        var toIncrement = PreferenceStore.getSessionsCompletedSinceAchievements(this)
        // The running session is held back from this award. Counter 3 with a running session
        // awards 2, and counter 1 with a running session awards nothing.
        if (running) {
            toIncrement--
        }

        Log.d(
            "CHECKING ACHIEVEMENTS",
            String.format("Final number to increment: %d\n------------------------", toIncrement)
        )

        // Totals of zero or below skip both the award and the reset, so the stored counter is left
        // as it was.
        if (toIncrement > 0) {
            awardAchievements(toIncrement)
            PreferenceStore.resetSessionsCompletedSinceAchievements(this)

            // Puts the held-back session back after the reset. The counter ends at 1, so the
            // running session is credited on a later check.
            if (running) {
                PreferenceStore.incrementSessionsCompletedSinceAchievements(this)
            }
        }
    }

    /**
     * Only the Stop button ends the session, and Cancel just dismisses. Stopping drops
     * keep-screen-on and goes through resetSession, which recreates the activity.
     */
    private fun showStopConfirmation() {
        AlertDialog.Builder(this).run {
            setTitle(R.string.are_you_sure)
            setMessage(R.string.cancel_warning)
            setIcon(R.drawable.ic_warning_amber_24dp)

            setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }

            setPositiveButton(R.string.stop,
                DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()

                    Firebase.analytics.logEvent("session_stopped",
                        null
                    )

                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    resetSession()
                })
            show()
        }
    }

    /**
     * Returns true only when Play services report SUCCESS. Otherwise it shows the services error
     * dialog and returns false, and callers then skip sign-in. The dialog's request code 0 falls
     * to the else branch of onActivityResult.
     */
    private fun checkPlayServices(): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status = googleApiAvailability.isGooglePlayServicesAvailable(this)
        if (status != ConnectionResult.SUCCESS) {
            googleApiAvailability.getErrorDialog(this, status, 0).show()
            return false
        }
        return true
    }

    /**
     * On success, builds both Games clients from the signed-in account. Popups are anchored to the
     * content view so achievement banners appear over this screen, and the achievements screen
     * opens if requested. A null or failed result shows a non-cancelable dialog with the status
     * message, or a generic text when none is given.
     */
    private fun handleSignInResult(result: GoogleSignInResult?, showAchievements: Boolean) {
        if (result?.isSuccess == true) {
            Firebase.analytics.logEvent("sign_in_success", null)

            gamesClient = Games.getGamesClient(this, result.signInAccount!!)
            achievementsClient =
                Games.getAchievementsClient(this, result.signInAccount!!)

            // Without a popup view the Games client has nowhere on this screen to draw its unlock
            // banners.
            gamesClient?.setViewForPopups(findViewById(android.R.id.content))

            if (showAchievements) {
                showAchievements()
            }
        } else {
            val errorMessage = result?.status?.statusMessage

            Firebase.analytics.logEvent("sign_in_failure") {
                param("error_message", errorMessage ?: "[none given]")
            }

            AlertDialog.Builder(this)
                .run {
                    setTitle(R.string.sign_in_error)
                    setMessage(errorMessage ?: getString(R.string.sign_in_error_other))
                    setIcon(R.drawable.ic_error_red_24dp)
                    setCancelable(false)
                    setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                    show()
                }
        }
    }

    /**
     * The rating is recorded as offered only after the launched flow completes. If requesting the
     * flow fails, nothing is recorded here.
     */
    private fun requestReview() {
        val manager = ReviewManagerFactory.create(this)

        manager.requestReviewFlow().addOnSuccessListener { result ->
            val flow = manager.launchReviewFlow(this, result)
            flow.addOnCompleteListener {
                PreferenceStore.setRatingOffered(this)
            }
        }
    }

    /**
     * Opens the achievements screen when Play services are available. If the games client, the
     * achievements client or the last signed-in account is missing, it starts interactive sign-in
     * instead, and that result (code 5) reopens this screen through handleSignInResult.
     */
    private fun showAchievements() {
        if (checkPlayServices()) {
            if (arrayOf<Any?>(
                    gamesClient,
                    achievementsClient,
                    GoogleSignIn.getLastSignedInAccount(this)
                ).any { it == null }
            ) {
                startSignIn()
            } else {
                achievementsClient?.achievementsIntent
                    ?.addOnCompleteListener(OnCompleteListener { task: Task<Intent> ->
                        if (task.isSuccessful) {
                            // Request code 7 has no branch of its own in onActivityResult and goes
                            // to super.
                            startActivityForResult(task.result, 7)

                            Firebase.analytics.logEvent("achievements_ui_opened", null)
                        } else {
                            Toast.makeText(
                                this,
                                R.string.generic_error_try_again_later,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    })
            }
        }
    }

    /**
     * Builds a banner sized by getAdSize and appends a new AdView to adContainer. The npa flag
     * decides whether an "npa" extra is added to the AdMob network extras bundle.
     */
    private fun showAds(npa: Boolean) {
        val adView = AdView(this)
        val request = AdRequest.Builder()
        if (!npa) {
            val extras = Bundle()
            extras.putString("npa", "1")
            request.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }

        adView.setAdSize(getAdSize())
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
        adView.loadAd(request.build())

        findViewById<FrameLayout>(R.id.adContainer).addView(adView)
    }

    private fun showLoading() {
        // Stops the ticker so that a tick arriving after this cannot replace the loading view with
        // session values.
        scheduledTask?.cancel(true)

        findViewById<LinearLayout>(R.id.fl_loading_session).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.fl_no_session).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.ll_session).visibility = View.INVISIBLE
        findViewById<FloatingActionButton>(R.id.fab_main).hide()
        findViewById<FloatingActionButton>(R.id.fab_stop).hide()
    }

    /**
     * With withDelay, shows the cycle-finished text for 3000 ms with the main button hidden, then
     * calls itself with false to show the add button. The delayed call is posted through ll_main's
     * handler, so it runs on the UI thread.
     */
    private fun showNoSession(withDelay: Boolean) {
        findViewById<FrameLayout>(R.id.fl_no_session).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.fl_loading_session).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_session).visibility = View.GONE
        findViewById<FloatingActionButton>(R.id.fab_stop).hide()

        if (withDelay) {
            findViewById<FloatingActionButton>(R.id.fab_main).hide()
            findViewById<TextView>(R.id.tv_cycle_finished).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_no_session).visibility = View.INVISIBLE
            findViewById<LinearLayout>(R.id.ll_main).handler.postDelayed({ showNoSession(false) }, 3000)
        } else {
            findViewById<TextView>(R.id.tv_no_session).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_cycle_finished).visibility = View.INVISIBLE
            findViewById<FloatingActionButton>(R.id.fab_main).setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.ic_add_white_24dp)
            )
            findViewById<FloatingActionButton>(R.id.fab_main).show()
        }

        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Draws a frozen snapshot of the session. The progress is set without animation, and the tick
     * is not restarted.
     */
    private fun showPaused(session: CycleSession) {
        findViewById<LinearLayout>(R.id.ll_session).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.fl_loading_session).visibility = View.GONE
        findViewById<FrameLayout>(R.id.fl_no_session).visibility = View.GONE

        findViewById<FloatingActionButton>(R.id.fab_main).show()
        findViewById<FloatingActionButton>(R.id.fab_main).setImageDrawable(
            ContextCompat.getDrawable(this, R.drawable.ic_play_arrow_white_24dp)
        )

        findViewById<FloatingActionButton>(R.id.fab_stop).show()

        findViewById<TextView>(R.id.tv_stage).setText(
            if (session.stage == CycleStage.STAGE_WORK)
                R.string.session_stage_work
            else
                R.string.session_stage_relax
        )
        findViewById<TextView>(R.id.tv_time_in_stage).setText(R.string.session_paused)

        findViewById<TextView>(R.id.tv_paused_info).visibility = View.VISIBLE
        // Reads tv_stage after it was set above, so the text comes out as remaining time, the
        // remaining_in string and the current stage label, in that order.
        findViewById<TextView>(R.id.tv_paused_info).text = String.format(
            "%s %s %s",
            session.remainingInStageText,
            resources.getString(R.string.remaining_in),
            findViewById<TextView>(R.id.tv_stage).text
        )

        findViewById<CircularProgressIndicator>(R.id.pb_time_in_stage).setProgress(
            session.progress,
            100.0,
            false
        )
        // A work time of 0 picks the dark colour variants, and any other value picks the light
        // ones. Relax uses the accent colour and work uses the primary colour.
        if (PreferenceStore.getTimeForWork(this) == 0) {
            findViewById<CircularProgressIndicator>(R.id.pb_time_in_stage).setProgressColor(
                ContextCompat.getColor(
                    this,
                    if (session.stage == CycleStage.STAGE_RELAX) R.color.colorAccentDark else R.color.colorPrimaryDark
                )
            )
        } else {
            findViewById<CircularProgressIndicator>(R.id.pb_time_in_stage).setProgressColor(
                ContextCompat.getColor(
                    this,
                    if (session.stage == CycleStage.STAGE_RELAX) R.color.colorAccentLight else R.color.colorPrimaryLight
                )
            )
        }

        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Keep-screen-on is added only when that preference is set. Views are switched to the running
     * layout before the tick starts.
     */
    private fun showRunning(session: CycleSession) {
        if (PreferenceStore.isKeepScreenOnWhenCycleRunning(this)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        findViewById<LinearLayout>(R.id.ll_session).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.fl_no_session).visibility = View.GONE
        findViewById<LinearLayout>(R.id.fl_loading_session).visibility = View.GONE

        findViewById<FloatingActionButton>(R.id.fab_main).show()
        findViewById<FloatingActionButton>(R.id.fab_main).setImageDrawable(
            ContextCompat.getDrawable(this, R.drawable.ic_pause_white_24dp)
        )

        findViewById<FloatingActionButton>(R.id.fab_stop).show()

        findViewById<TextView>(R.id.tv_paused_info).visibility = View.INVISIBLE

        this.session = session

        // Each tick reads this.session, not the parameter, so it picks up the copy written by the
        // previous tick. Ticks run off the UI thread, and only the runOnUiThread block touches
        // views. The pool is shut down in onDestroy.
        scheduledTask = ticker.scheduleAtFixedRate(
            { updateSession(this.session!!) },
            0,
            1,
            TimeUnit.SECONDS
        )
    }

    /**
     * Request code 5 sends the result to handleSignInResult with showAchievements set to true.
     */
    private fun startSignIn() {
        val signInClient =
            GoogleSignIn.getClient(
                this,
                GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN
            )
        startActivityForResult(signInClient.signInIntent, 5)
    }

    private fun resetSession() {
        // The tick is stopped before the field is cleared, so no later tick can write a running
        // session back. recreate then reruns onStart, which finds no session and shows the empty
        // view.
        scheduledTask?.cancel(true)
        PreferenceStore.clearSession(this)
        this.session = null
        sessionManager.clear()
        recreate()
    }

    /**
     * Only success is handled. On failure the clients stay null, achievements are skipped, and
     * showAchievements falls back to interactive sign-in.
     */
    private fun signInSilently() {
        if (checkPlayServices()) {
            val signInClient =
                GoogleSignIn.getClient(
                    this,
                    GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN
                )
            signInClient.silentSignIn().addOnSuccessListener(
                OnSuccessListener { account: GoogleSignInAccount ->
                    gamesClient = Games.getGamesClient(
                        this,
                        account
                    )
                    gamesClient?.setViewForPopups(findViewById(android.R.id.content))
                    achievementsClient =
                        Games.getAchievementsClient(
                            this,
                            account
                        )
                })
        }
    }

    /**
     * Passes the current in-app purchases to PurchaseHandler along the same path that
     * onPurchasesUpdated uses for new purchases.
     */
    private fun queryPurchases() {
        val result = billingClient.queryPurchases(
            BillingClient.SkuType.INAPP
        )

        PurchaseHandler.handlePurchases(
            this,
            lifecycleScope,
            billingClient,
            result.billingResult,
            result.purchasesList,
            null
        )
    }

    /**
     * Runs on the ticker thread. It computes remaining time, which is clamped to zero once endTime
     * has passed. The stage is relax when less than relaxDuration remains: with a relax duration
     * of 5 min, 7 min remaining is work and 4 min is relax.
     */
    private fun updateSession(session: CycleSession) {
        val current = Instant.now()
        val timeRemainingAtStage =
            if (current > session.endTime) {
                Duration.ZERO
            } else {
                Duration.between(current, session.endTime)
            }

        // The copy is stored before posting to the UI, so the next tick starts from it and onStop
        // can save it.
        this.session = session.copy(running = true,
            stage = if (timeRemainingAtStage < session.relaxDuration) CycleStage.STAGE_RELAX else CycleStage.STAGE_WORK,
            timeRemainingAtStage = timeRemainingAtStage
        )

        runOnUiThread {
            // Compares against the endTime and instant captured on the ticker thread, not a fresh
            // clock reading, so the finish decision matches the remaining time computed above.
            if (current > session.endTime) {
                NotificationHelper.showRunningNotification(this, CycleStatus.FINISHED)
                // Clears the field and stops the ticker, then credits achievements with no session
                // running, so the just-finished session is included in the award.
                this.session = null
                showNoSession(true)
                sessionManager.clear()
                scheduledTask?.cancel(true)

                checkAchievements("Session finished in view")

                // With continuous cycling, acts as if the main button were pressed. handleFabClick
                // then starts, pauses or resumes based on what PreferenceStore holds at that
                // point.
                if (PreferenceStore.isContinuousCycling(this)) {
                    handleFabClick(null)
                }
            } else {
                findViewById<TextView>(R.id.tv_stage).setText(
                    if (this.session?.stage == CycleStage.STAGE_RELAX)
                        R.string.session_stage_relax
                    else
                        R.string.session_stage_work
                )
                findViewById<TextView>(R.id.tv_time_in_stage).text =
                    this.session?.remainingInStageText.toString()

                try {
                    // Animates only when progress grows. When a stage switch makes progress drop,
                    // for example from 99 to 2, the ring jumps back instead of sweeping backwards.
                    val shouldAnimate =
                        this.session!!.progress >= findViewById<CircularProgressIndicator>(
                            R.id.pb_time_in_stage
                        ).progress

                    findViewById<CircularProgressIndicator>(R.id.pb_time_in_stage).setProgress(
                        this.session!!.progress, 100.0, shouldAnimate
                    )
                    findViewById<CircularProgressIndicator>(R.id.pb_time_in_stage).setProgressColor(
                        ContextCompat.getColor(
                            this,
                            if (this.session!!.stage == CycleStage.STAGE_RELAX)
                                R.color.colorAccent
                            else
                                R.color.colorPrimary
                        )
                    )

                    if (stage != this.session!!.stage) {
                        NotificationHelper.showRunningNotification(
                            this,
                            if (this.session!!.stage == CycleStage.STAGE_RELAX)
                                CycleStatus.RELAXING
                            else
                                CycleStatus.WORKING
                        )
                    }
                    stage = this.session!!.stage
                } catch (e: NullPointerException) {
                    // The session was cleared while this update ran; skip it
                }
            }
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Only an OK setup queries purchases; other response codes are ignored.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            queryPurchases()
        }
    }

    /**
     * A dropped connection is not retried here.
     */
    override fun onBillingServiceDisconnected() {
        // NO OP
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        PurchaseHandler.handlePurchases(
            this,
            lifecycleScope,
            billingClient,
            billingResult,
            purchases,
            null
        )
    }

    /**
     * Public and taking a View so the layout can bind it as a click handler. Any view other than
     * fab_stop, including null, goes to the start/pause/resume logic, and the stored session
     * chooses among them.
     */
    fun handleFabClick(view: View?) {
        if (view?.id == R.id.fab_stop) {
            showStopConfirmation()
        } else {
            val saved = PreferenceStore.getSession(this)
            if (saved != null) {
                if (saved.running) {
                    Firebase.analytics.logEvent(
                            "session_paused",
                            null
                        )

                    // The in-memory session is preferred over the stored one because the ticker
                    // refreshes it every second. The ticker is stopped first so that no later tick
                    // writes a running copy back.
                    scheduledTask?.cancel(true)
                    val session = sessionManager.pause(this.session ?: saved)
                    showPaused(session)
                    // Clearing the field stops onStop from saving a running copy over the paused
                    // state, and stops onResume from keeping the screen on.
                    this.session = null
                    NotificationHelper.showRunningNotification(
                        this,
                        CycleStatus.PAUSED
                    )
                    // A paused session has no end to alert on, so all pending alerts are removed.
                    AlarmScheduler.cancelAllAlerts(this)
                } else {
                    Firebase.analytics
                        .logEvent("session_resumed", null)

                    // Resumes from the stored session. showRunning then restarts the ticker, and
                    // an alert is scheduled for the resumed session's timing.
                    val session = sessionManager.resume(saved)
                    showRunning(session)
                    NotificationHelper.showRunningNotification(
                        this,
                        if (session.stage == CycleStage.STAGE_RELAX)
                            CycleStatus.RELAXING
                        else
                            CycleStatus.WORKING
                    )
                    AlarmScheduler.scheduleAlert(this, session)
                }

            } else {
                if (PreferenceStore.isKeepScreenOnWhenCycleRunning(this)) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }

                Firebase.analytics.logEvent(
                    "session_started",
                    null
                )
                // After starting, recreate reruns onStart, which reads the state through
                // sessionManager.getState and picks the view from it.
                sessionManager.start()
                recreate()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 comes from settings, 5 from interactive sign-in and 6 from another
        // sign-in source. Code 6 is handled like 5 but does not open achievements.
        when (requestCode) {
            1 -> {
                if (resultCode == 1002) { // Code for "signed out"
                    GoogleSignIn.getClient(
                        this,
                        GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN
                    ).signOut()
                    // Clearing the clients makes achievement calls return early until the next
                    // sign-in.
                    gamesClient = null
                    achievementsClient = null

                    AlertDialog.Builder(this)
                        .run {
                            setTitle(R.string.signed_out)
                            setMessage(R.string.signed_out_message)
                            setIcon(R.drawable.ic_info_blue_24dp)
                            setCancelable(true)
                            setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                            show()
                        }
                }
            }

            5 -> {
                handleSignInResult(
                    Auth.GoogleSignInApi.getSignInResultFromIntent(
                        data
                    ),
                    true
                )
            }

            6 -> {
                handleSignInResult(
                    Auth.GoogleSignInApi.getSignInResultFromIntent(
                        data
                    ),
                    false
                )
            }

            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Night mode and vector support are set before super.onCreate so the delegate applies them
     * when the activity is created. Billing and ads are set up only for users who are not exempt.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        if (Build.VERSION.SDK_INT >= 29) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar!!.setTitle(R.string.app_name)

        FirebaseAnalytics.getInstance(this)
        FirebaseCrashlytics.getInstance().setCustomKey(
            "isDevelopmentBuild",
            false
        )

        if (!PreferenceStore.isExemptFromAds(this)) {
            billingClient = BillingClient.newBuilder(this)
                .setListener(this).enablePendingPurchases().build()
            billingClient.startConnection(this)

            MobileAds.initialize(this)
        }

        sessionManager = Cycle(this)

        // Each creation either asks for a review or bumps the session counter, never both.
        if (PreferenceStore.shouldOfferRating(this)) {
            requestReview()
        } else {
            PreferenceStore.incrementNumberOfSessions(this)
        }

        signInSilently()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_main_settings -> {
                val data = Intent(this, SettingsActivity::class.java)
                // The extra keyed "1001" tells settings whether achievements are signed in.
                data.putExtra(1001.toString(), achievementsClient != null)
                startActivityForResult(data, 1)
                true
            }
            R.id.menu_main_achievements -> {
                showAchievements()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Keep-screen-on is restored only when the in-memory session is running, because onStart's
     * showRunning may have skipped it.
     */
    override fun onResume() {
        super.onResume()

        if (PreferenceStore.isKeepScreenOnWhenCycleRunning(this)) {
            if (session?.running == true) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }

        if (!PreferenceStore.isExemptFromAds(this)) {
            queryPurchases()

            if (!PreferenceStore.isExemptFromAds(this)) {
                // showAds receives the consent outcome as its flag. The trailing lambda opens
                // settings with the same sign-in extra plus the "1003" extra set to true.
                ConsentManager.requestConsent(
                    this,
                    this::showAds
                ) {
                    val data = Intent(this, SettingsActivity::class.java).also {
                        it.putExtra(1001.toString(), achievementsClient != null)
                        it.putExtra(1003.toString(), true)
                    }
                    startActivityForResult(data, 1)
                }
            }
        }
    }

    /**
     * The loading view is shown first, then the view is chosen from the stored state. The !!
     * assumes getState returns a session for PAUSED, WORKING and RELAXING. Any other status shows
     * the empty view and clears the field.
     */
    override fun onStart() {
        super.onStart()

        showLoading()
        NotificationHelper.cancelAlertNotification(this)

        val saved = PreferenceStore.getSession(this)
        val (session, status) = sessionManager.getState(saved)
        NotificationHelper.showRunningNotification(this, status)

        when (status) {
            CycleStatus.PAUSED -> {
                showPaused(session!!)
            }

            in arrayOf(CycleStatus.WORKING, CycleStatus.RELAXING) -> {
                showRunning(session!!)
            }

            else -> {
                showNoSession(false)
                this.session = null
            }
        }

        // Runs after the view is chosen, so the session field already reflects showRunning or the
        // clearing above.
        checkAchievements("onStart")
    }

    /**
     * Order matters here. The tick is stopped first so it cannot change the session after it is
     * saved. The latest in-memory copy is then persisted, and the state is re-read so that the
     * alert and notification match what was just stored. Paused sessions get no alert.
     */
    override fun onStop() {
        scheduledTask?.cancel(true)
        scheduledTask = null

        session?.let {
            PreferenceStore.saveSession(this, it)
        }

        AlarmScheduler.cancelAllAlerts(this)

        val saved = PreferenceStore.getSession(this)
        val (session, status) = sessionManager.getState(saved)
        NotificationHelper.showRunningNotification(this, status)
        if (status != CycleStatus.PAUSED && session != null) {
            AlarmScheduler.scheduleAlert(this, session)
        }

        super.onStop()
    }

    override fun onDestroy() {
        // shutdownNow also interrupts a tick that is in progress, and no further ticks run for
        // this instance.
        ticker.shutdownNow()
        super.onDestroy()
    }
}
