// Stand-in for the billing client's purchase: one product, a token, a state and whether it has
// been acknowledged.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class Purchase {
	private final String sku;
	private final String purchaseToken;
	private final int purchaseState;
	private boolean acknowledged;

	/**
	 * The library builds a purchase from its JSON and signature, not from these fields.
	 */
	public Purchase(String sku, String purchaseToken, boolean acknowledged) {
		this(sku, purchaseToken, acknowledged, PurchaseState.PURCHASED);
	}

	public Purchase(String sku, String purchaseToken, boolean acknowledged, int purchaseState) {
		this.sku = sku;
		this.purchaseToken = purchaseToken;
		this.acknowledged = acknowledged;
		this.purchaseState = purchaseState;
	}

	public ArrayList<String> getSkus() {
		ArrayList<String> skus = new ArrayList<>();
		skus.add(sku);
		return skus;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public boolean isAcknowledged() {
		return acknowledged;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	// Set by BillingClient.acknowledgePurchase.
	void markAcknowledged() {
		// The library's purchase never changes; a new query shows acknowledgement.
		acknowledged = true;
	}

	public static final class PurchaseState {
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;

		private PurchaseState() {
		}
	}

	public static final class PurchasesResult {
		private final BillingResult billingResult;
		private final List<Purchase> purchasesList;

		public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
			this.billingResult = billingResult;
			this.purchasesList = purchasesList;
		}

		public BillingResult getBillingResult() {
			return billingResult;
		}

		public List<Purchase> getPurchasesList() {
			return purchasesList;
		}
	}
}
