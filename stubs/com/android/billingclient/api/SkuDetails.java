// Stand-in for the billing client's product details: the product id.
package com.android.billingclient.api;

public final class SkuDetails {
	private final String sku;

	public SkuDetails(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
