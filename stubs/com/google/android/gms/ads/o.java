// Stand-in for the ads SDK's entry point: a() initialises the SDK.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class o {
	private o() {
	}

	/**
	 * Initialises the ads SDK. Nothing is loaded here, so this only logs.
	 */
	public static void a(Context context) {
		Log.i("AdsStandIn", "Ads initialised for " + context.getPackageName());
	}
}
