// Stand-in for the billing client: a local store that sells whatever is asked for but never
// takes a payment, so every purchase flow ends cancelled. Owned purchases exist only when a test
// adds them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {
	private static final List<Purchase> ownedPurchases = new ArrayList<>();

	/** The products whose purchase flow was launched, in order. For tests only. */
	public static final List<String> launchedFlowsForTest = new ArrayList<>();

	private final PurchasesUpdatedListener listener;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	/** Makes the purchase owned, as if it had been bought earlier. For tests only. */
	public static void ownPurchaseForTest(Purchase purchase) {
		ownedPurchases.add(purchase);
	}

	/** Forgets all owned purchases and launched flows. For the start of a test. */
	public static void clearOwnedPurchasesForTest() {
		ownedPurchases.clear();
		launchedFlowsForTest.clear();
	}

	public void startConnection(BillingClientStateListener stateListener) {
		post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		// All owned purchases are one-time products.
		List<Purchase> purchases = new ArrayList<>();
		if (SkuType.INAPP.equals(skuType)) {
			purchases.addAll(ownedPurchases);
		}
		return new Purchase.PurchasesResult(result(BillingResponseCode.OK), purchases);
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
		List<SkuDetails> details = new ArrayList<>();
		for (String sku : params.getSkusList()) {
			details.add(new SkuDetails(sku));
		}
		post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (params.getSkuDetails() == null) {
			return result(BillingResponseCode.ERROR);
		}
		launchedFlowsForTest.add(params.getSkuDetails().getSku());
		// Nothing is ever paid here, so the flow ends as if the person cancelled it.
		post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
		return result(BillingResponseCode.OK);
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
		for (Purchase purchase : ownedPurchases) {
			if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
				purchase.markAcknowledged();
				responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
				return;
			}
		}
		// No owned purchase has this token.
		responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ERROR));
	}

	private static BillingResult result(int responseCode) {
		return BillingResult.newBuilder().setResponseCode(responseCode).build();
	}

	// Answers come later on the main thread, as the real client's do.
	private static void post(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		private Builder() {
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	public static final class SkuType {
		public static final String INAPP = "inapp";

		private SkuType() {
		}
	}

	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int ERROR = 6;

		private BillingResponseCode() {
		}
	}
}
