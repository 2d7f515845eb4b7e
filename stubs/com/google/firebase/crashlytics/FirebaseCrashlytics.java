// Stand-in for Firebase Crashlytics: logs recorded exceptions and custom keys to android.util.Log
// under the tag "FirebaseCrashlytics"; nothing is sent anywhere.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
	private static final String TAG = "FirebaseCrashlytics";
	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

	private FirebaseCrashlytics() {
	}

	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	public void recordException(Throwable throwable) {
		Log.e(TAG, "Recorded exception", throwable);
	}

	public void setCustomKey(String key, boolean value) {
		Log.i(TAG, "Custom key " + key + " = " + value);
	}
}
