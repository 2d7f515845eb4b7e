// Stand-in for the ads SDK's entry point.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {
	private MobileAds() {
	}

	/**
	 * Initialises the ads SDK. Nothing is loaded here, so this only logs.
	 */
	public static void initialize(Context context) {
		Log.i("AdsStandIn", "Ads initialised for " + context.getPackageName());
	}
}
