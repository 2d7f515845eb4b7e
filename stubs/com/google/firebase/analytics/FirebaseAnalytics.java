// Stand-in for Firebase Analytics: logs each event and its parameters to android.util.Log under
// the tag "FirebaseAnalytics"; nothing is sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
	private static final String TAG = "FirebaseAnalytics";
	private static final FirebaseAnalytics instance = new FirebaseAnalytics();

	private FirebaseAnalytics() {
	}

	public static FirebaseAnalytics getInstance(Context context) {
		return shared();
	}

	// The one shared instance; the Kotlin extension Firebase.analytics has no context and reads it
	// from here.
	public static FirebaseAnalytics shared() {
		return instance;
	}

	public void logEvent(String name, Bundle params) {
		Log.i(TAG, params == null ? name : name + " " + params);
	}
}
