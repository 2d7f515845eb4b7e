package app.purchase

import android.app.Activity
import app.notification.PreferenceStore
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dalbenix.the30_30schedule.R
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object PurchaseHandler {
    /**
     * Only a completed remove-ads purchase counts; any other result or product changes nothing
     * and onDone is not run.
     */
    fun handlePurchases(
        activity: Activity,
        scope: CoroutineScope,
        billingClient: BillingClient,
        billingResult: BillingResult,
        purchases: List<Purchase>?,
        onDone: (() -> Unit)?
    ) {
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            return
        }
        val removeAdsSku = activity.getString(R.string.billing_remove_ads_sku)
        val purchase = purchases?.firstOrNull {
            it.purchaseState == Purchase.PurchaseState.PURCHASED && it.skus.contains(removeAdsSku)
        } ?: return

        // The exemption is stored before acknowledging, so it holds even if that fails.
        PreferenceStore.instance.setExemptFromAds(activity)
        scope.launch {
            if (!purchase.isAcknowledged) {
                val params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                // The acknowledgement's result is not checked.
                suspendCoroutine<BillingResult> { continuation ->
                    billingClient.acknowledgePurchase(params) { continuation.resume(it) }
                }
            }
            onDone?.invoke()
        }
    }
}
