/*
 * Checks how consent status, the consent form and the remove-ads purchase decide whether
 * MainActivity shows a banner and SettingsActivity shows its ad rows. Each test starts from
 * resetAppState and drives real activities under Robolectric. It reads results from the latest
 * alert dialog, the latest toast, the started intents, and the flows and purchases recorded by the
 * test BillingClient. Dialog clicks and billing callbacks post work, so the helpers and tests call
 * idle() before checking results.
 */
package org.dalbenix.the30_30schedule

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.children
import app.consent.ConsentManager
import app.consent.ConsentUpdateListener
import app.notification.PreferenceStore
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
import org.dalbenix.the30_30schedule.activity.MainActivity
import org.dalbenix.the30_30schedule.activity.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdsAndPurchaseTest {
    /**
     * A getter, so the string is read from the current context each time it is used.
     */
    private val sku get() = context.getString(R.string.billing_remove_ads_sku)
    /**
     * The ad heading, remove-ads and consent rows, which are either all shown or, once the ads
     * exemption holds, all hidden.
     */
    private val adRows = listOf(R.id.ll_ads_heading, R.id.ll_remove_ads, R.id.ll_revoke_change_ads_consent)
    /**
     * Read from the store on each access, so a check after a purchase sees the new value.
     */
    private val exempt get() = PreferenceStore.instance.isExemptFromAds(context)

    @Before
    fun setUp() = resetAppState()

    /**
     * setup() runs create through resume, and idle() then lets posted consent and billing work
     * finish before the test looks.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    private fun settings(intent: Intent? = null) =
        Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get().also { idle() }
    /**
     * Only AdView children of the container count, so an empty list means no banner was added.
     */
    private fun banners(a: Activity) = a.findViewById<FrameLayout>(R.id.adContainer).children.filterIsInstance<AdView>().toList()
    /**
     * single() fails unless exactly one banner is present; the bundle is null when the request
     * carries no AdMob extras.
     */
    private fun npaExtras(a: Activity) = banners(a).single().adRequest.getNetworkExtrasBundle(AdMobAdapter::class.java)
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    private fun consent(status: ConsentStatus) = ConsentInformation.getInstance(context).setConsentStatus(status)
    /**
     * Null when no alert dialog has been shown since the state was reset.
     */
    private fun form(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * The !! fails the test if no form is showing; idle() runs what the click posts.
     */
    private fun choose(button: Int) = form()!!.getButton(button).performClick().also { idle() }
    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    @Test
    fun settledConsentShowsTheBanner() {
        consent(ConsentStatus.NON_PERSONALIZED)
        // Non-personalised consent puts npa set to "1" in the banner's request, and no form is
        // asked for because the status is already settled.
        assertEquals("1", npaExtras(main())!!.getString("npa"))
        assertNull(form())
        consent(ConsentStatus.PERSONALIZED)
        // Personalised consent sends the request with no AdMob extras bundle at all.
        assertNull(npaExtras(main()))
    }

    @Test
    fun unknownConsentAsksAndAdFreeStartsThePurchaseInSettings() {
        val main = main()
        // With no settled consent the banner waits and the consent form is shown instead.
        assertTrue(banners(main).isEmpty())
        // The neutral button is the ad-free choice; it sends the person to SettingsActivity, which
        // starts the purchase as soon as it opens with the extra checked below.
        choose(BUTTON_NEUTRAL)
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(1, started.requestCode)
        assertEquals(SettingsActivity::class.java.name, started.intent.component!!.className)
        assertTrue(started.intent.getBooleanExtra("1003", false))
        settings(started.intent)
        // The launched flow is recorded by product id, so one entry for the remove-ads id means
        // exactly one purchase was started.
        assertEquals(listOf(sku), BillingClient.launchedFlowsForTest)
    }

    @Test
    fun settingsShowsAdRowsAndChangeConsentOpensTheForm() {
        val settings = settings()
        // Before any purchase all three ad rows are visible.
        assertTrue(adRows.all { shown(settings, it) })
        settings.findViewById<View>(R.id.ll_revoke_change_ads_consent).performClick()
        choose(BUTTON_NEUTRAL)
        assertEquals(listOf(sku), BillingClient.launchedFlowsForTest)
        ConsentInformation.locationOutsideEea = true
        // A fresh screen is built after the location flag changes, because the consent row's
        // visibility is set when the screen opens.
        assertFalse(shown(settings(), R.id.ll_revoke_change_ads_consent))
    }

    @Test
    fun consentUpdateReportsSettledOrOutsideEeaAndAsksWhenUnknown() {
        // Each callback appends to one list, so the final order shows which callback each update
        // reached.
        val got = mutableListOf<Any>()
        val listener = ConsentUpdateListener(context, { consented: Boolean -> got.add(consented) }, { got.add("form") })
        listener.onConsentInfoUpdated(ConsentStatus.PERSONALIZED)
        listener.onConsentInfoUpdated(ConsentStatus.NON_PERSONALIZED)
        listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN)
        listener.onFailedToUpdateConsentInfo("offline")
        ConsentInformation.locationOutsideEea = true
        listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN)
        // Traced in order: personalised gives true, non-personalised false, unknown inside the EEA
        // asks for the form, a failed update gives false, and unknown outside the EEA gives true.
        assertEquals(listOf(true, false, "form", false, true), got)
    }

    @Test
    fun formClosePassesThePersonalisedFlagOrRunsRemoveAds() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val got = mutableListOf<Any>()
        // One form per button, shown on a bare Activity so only ConsentManager's own handling is
        // exercised.
        for (button in listOf(BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL)) {
            ConsentManager.instance.showConsentForm(activity, { consented: Boolean -> got.add(consented) }, { got.add("remove ads") })
            choose(button)
        }
        // Positive passes true, negative passes false, and neutral runs the remove-ads callback
        // instead of passing a flag.
        assertEquals(listOf(true, false, "remove ads"), got)
    }

    @Test
    fun removeAdsRowStartsThePurchaseWhichEndsUnpaid() {
        val settings = settings()
        settings.findViewById<View>(R.id.ll_remove_ads).performClick()
        idle()
        assertEquals(listOf(sku), BillingClient.launchedFlowsForTest)
        assertFalse(exempt)
        assertTrue(adRows.all { shown(settings, it) })
        // The flow ends without payment, so nothing changes and no error toast is shown.
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun removeAdsBeforeTheProductDetailsSaysTryLater() {
        // Only create() runs here, so the product details are not yet in when the row is clicked.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).create().get()
        settings.findViewById<View>(R.id.ll_remove_ads).performClick()
        assertEquals(context.getString(R.string.generic_error_try_again_later), ShadowToast.getTextOfLatestToast())
        idle()
        // Even after posted work runs, the early click never starts a flow.
        assertTrue(BillingClient.launchedFlowsForTest.isEmpty())
    }

    @Test
    fun ownedRemoveAdsPurchaseMakesThePersonExemptOnStart() {
        // An unacknowledged purchase already owned before MainActivity opens.
        val purchase = Purchase(sku, "token", false).also { BillingClient.ownPurchaseForTest(it) }
        val main = main()
        // Starting MainActivity finds the owned purchase, stores the exemption and acknowledges
        // it.
        assertTrue(exempt)
        assertTrue(purchase.isAcknowledged)
        assertNull(form())
        assertTrue(banners(main).isEmpty())
        // A new settings screen reads the stored exemption and hides every ad row.
        assertFalse(adRows.any { shown(settings(), it) })
    }

    @Test
    fun onlyAPaidRemoveAdsPurchaseExemptsAndHidesTheAdRows() {
        val settings = settings()
        val owned = Purchase(sku, "token", false).also { BillingClient.ownPurchaseForTest(it) }
        // Each of these three is ignored: an error response even for the owned product, a
        // different product, and a pending purchase.
        settings.onPurchasesUpdated(result(BillingResponseCode.ERROR), listOf(owned))
        settings.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(Purchase("other", "t2", false)))
        settings.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(Purchase(sku, "t3", false, Purchase.PurchaseState.PENDING)))
        assertFalse(exempt)
        assertTrue(adRows.all { shown(settings, it) })
        settings.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(owned))
        // handlePurchases acknowledges and runs onDone inside a launched coroutine, so idle()
        // comes before those checks; the exemption itself is stored at once.
        idle()
        assertTrue(exempt)
        assertTrue(owned.isAcknowledged)
        assertFalse(adRows.any { shown(settings, it) })
    }
}
