/*
 * Checks the Google sign-in, achievements, sign-out and review prompts that MainActivity and
 * SettingsActivity drive. Ads are exempted in setUp so no consent dialog sits over the dialogs
 * under test. Sign-in is set up with rememberAccount before launch, or completed by feeding a
 * result into the started sign-in intent. Achievement awards are read from the test
 * AchievementsClient's recorded unlocks and steps, and the session counter in PreferenceStore
 * shows what was held back. Review prompts are counted through ReviewManager.launchedFlows.
 */
package org.dalbenix.the30_30schedule

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import app.alarm.Cycle
import app.notification.PreferenceStore
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInApi
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.games.AchievementsClient
import com.google.android.play.core.review.ReviewManager
import org.dalbenix.the30_30schedule.activity.MainActivity
import org.dalbenix.the30_30schedule.activity.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GamesAndRatingTest {
    private val prefs = PreferenceStore.instance
    /**
     * The five step achievements; a signed-in award adds the counted sessions to each of them.
     */
    private val achievementIds = listOf(
        R.string.achievement_2, R.string.achievement_5, R.string.achievement_10,
        R.string.achievement_25, R.string.achievement_50
    ).map { context.getString(it) }

    @Before
    fun setUp() {
        resetAppState()
        prefs.setExemptFromAds(context) // no consent dialog over the ones under test
    }

    /**
     * A sign-in result carrying an account named "player".
     */
    private fun account() =
        Intent().putExtra(GoogleSignInApi.EXTRA_ACCOUNT_NAME, "player")

    /**
     * Passes that result through the sign-in API before launch, which the silent sign-in tests use
     * to have an account when MainActivity starts.
     */
    private fun rememberAccount() = Auth.GoogleSignInApi.getSignInResultFromIntent(account())

    private fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    // Silent sign-in completes after onStart, so the award shows when the screen next starts.
    private fun launchAndReturn() {
        // The first start triggers silent sign-in, and stopping and restarting the screen makes
        // onStart run again after it has completed.
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
            .pause().stop().restart().resume()
        idle()
    }

    private fun select(activity: MainActivity, id: Int) {
        // The main menu is inflated into a PopupMenu's menu only to get real MenuItems, which are
        // then handed to onOptionsItemSelected.
        val menu = PopupMenu(activity, activity.findViewById(R.id.fab_main)).menu
        activity.menuInflater.inflate(R.menu.menu_main, menu)
        activity.onOptionsItemSelected(menu.findItem(id))
        idle()
    }

    /**
     * The message text of the latest AlertDialog; fails if the latest dialog is not one.
     */
    private fun dialogMessage(): CharSequence =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text

    @Test
    fun silentSignInOnLaunchOpensAchievementsDirectly() {
        rememberAccount()
        val activity = launch()
        select(activity, R.id.menu_main_achievements)

        val started = shadowOf(activity).nextStartedActivityForResult
        // Already signed in, the menu goes straight to the achievements screen with request code
        // 7.
        assertEquals(7, started.requestCode)
        assertEquals(AchievementsClient.ACTION_VIEW_ACHIEVEMENTS, started.intent.action)
    }

    @Test
    fun achievementsMenuSignsInFirstThenOpensAchievements() {
        val activity = launch()
        select(activity, R.id.menu_main_achievements)
        val signIn = shadowOf(activity).nextStartedActivityForResult
        // Not signed in, the menu first starts sign-in with request code 5.
        assertEquals(5, signIn.requestCode)
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.intent.action)

        // A successful sign-in result makes the screen continue to the achievements request.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, account())
        idle()

        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(7, started.requestCode)
        assertEquals(AchievementsClient.ACTION_VIEW_ACHIEVEMENTS, started.intent.action)
    }

    @Test
    fun failedSignInShowsErrorWithGivenOrGenericMessage() {
        val activity = launch()
        select(activity, R.id.menu_main_achievements)
        val signIn = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(
            signIn, Activity.RESULT_CANCELED,
            Intent().putExtra(GoogleSignInApi.EXTRA_STATUS_MESSAGE, "Network unreachable")
        )
        idle()
        // A cancelled sign-in shows the status message it carries.
        assertEquals("Network unreachable", dialogMessage())

        select(activity, R.id.menu_main_achievements)
        shadowOf(activity).receiveResult(
            shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null
        )
        idle()
        // With no data at all, the generic sign-in error is shown, and no account is left signed
        // in.
        assertEquals(context.getString(R.string.sign_in_error_other), dialogMessage())
        assertNull(GoogleSignIn.getLastSignedInAccount(context))
    }

    @Test
    fun signedInLaunchAwardsFinishedSessions() {
        // Two finished sessions are waiting to be awarded.
        repeat(2) { prefs.incrementSessionsCompletedSinceAchievements(context) }
        rememberAccount()
        launchAndReturn()

        // The first achievement is unlocked, each step achievement gets 2 steps, and the counter
        // goes back to 0.
        assertEquals(setOf(context.getString(R.string.achievement_1)), AchievementsClient.unlocked)
        assertEquals(achievementIds.associateWith { 2 }, AchievementsClient.steps)
        assertEquals(0, prefs.getSessionsCompletedSinceAchievements(context))
    }

    @Test
    fun runningSessionIsHeldBackFromTheAward() {
        repeat(2) { prefs.incrementSessionsCompletedSinceAchievements(context) }
        // start counts a third session, but the running one is held back: only 2 steps are sent
        // and 1 stays counted.
        Cycle(context).start()
        rememberAccount()
        launchAndReturn()

        assertEquals(achievementIds.associateWith { 2 }, AchievementsClient.steps)
        assertEquals(1, prefs.getSessionsCompletedSinceAchievements(context))
    }

    @Test
    fun nothingIsAwardedWhenSignedOut() {
        repeat(2) { prefs.incrementSessionsCompletedSinceAchievements(context) }
        launchAndReturn()

        // Signed out, nothing is sent and both counted sessions stay for later.
        assertTrue(AchievementsClient.unlocked.isEmpty() && AchievementsClient.steps.isEmpty())
        assertEquals(2, prefs.getSessionsCompletedSinceAchievements(context))
    }

    @Test
    fun signOutFromSettingsSignsOutAndSaysSo() {
        rememberAccount()
        val main = launch()
        select(main, R.id.menu_main_settings)
        val request = shadowOf(main).nextStartedActivityForResult
        // Settings is opened for a result with request code 1.
        assertEquals(1, request.requestCode)

        val settings = Robolectric.buildActivity(SettingsActivity::class.java, request.intent).setup().get()
        settings.findViewById<View>(R.id.ll_sign_out).run {
            assertEquals(View.VISIBLE, visibility)
            performClick()
        }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(settings.isFinishing)
        // Confirming sign-out closes settings with result code 1002.
        assertEquals(1002, shadowOf(settings).resultCode)

        // MainActivity gets that result, signs out and says so in a dialog.
        shadowOf(main).receiveResult(request.intent, 1002, null)
        idle()
        assertNull(GoogleSignIn.getLastSignedInAccount(context))
        assertEquals(context.getString(R.string.signed_out_message), dialogMessage())
    }

    @Test
    fun reviewIsAskedOnceAfterFifteenLaunches() {
        // Fifteen launches are already counted before the test.
        repeat(15) { prefs.incrementNumberOfSessions(context) }
        launch()
        // Each launch adds one, and no review is asked for on this launch.
        assertEquals(16, numberOfSessions())
        assertEquals(0, ReviewManager.launchedFlows)

        launch()
        // The next launch asks for a review once and stores that one was offered.
        assertEquals(1, ReviewManager.launchedFlows)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("rating_offered", false))

        launch()
        // Once offered, later launches do not ask again.
        assertEquals(1, ReviewManager.launchedFlows)
    }

    /**
     * Read straight from default shared preferences under the key the app uses.
     */
    private fun numberOfSessions() =
        PreferenceManager.getDefaultSharedPreferences(context).getInt("number_of_sessions", 0)
}
