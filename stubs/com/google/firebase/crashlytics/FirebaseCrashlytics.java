// Stand-in for Firebase Crashlytics: logs recorded exceptions and custom keys to android.util.Log
// under the tag "FirebaseCrashlytics"; nothing is sent anywhere.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseCrashlytics {
	private static final String TAG = "FirebaseCrashlytics";
	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

	private final Map<String, Object> customKeys = new HashMap<>();

	private FirebaseCrashlytics() {
	}

	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	public void recordException(Throwable throwable) {
		Log.e(TAG, "Recorded exception", throwable);
	}

	public synchronized void setCustomKey(String key, boolean value) {
		customKeys.put(key, value);
		Log.i(TAG, "Custom key " + key + " = " + value);
	}
}
