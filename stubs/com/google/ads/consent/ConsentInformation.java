// Stand-in for the ads consent SDK's consent information: keeps the person's consent status in
// the app's own SharedPreferences file; UNKNOWN until a form stores a choice.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
	/**
	 * There is no location service here, so the location is unknown (treated as in the EEA)
	 * unless a test sets this.
	 */
	public static boolean locationOutsideEea = false;

	private static final String PREFS_NAME = "consent_stand_in";
	private static final String KEY_STATUS = "consent_status";

	private final SharedPreferences preferences;

	private ConsentInformation(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static ConsentInformation getInstance(Context context) {
		return new ConsentInformation(context);
	}

	public ConsentStatus getConsentStatus() {
		return ConsentStatus.valueOf(preferences.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
	}

	public void setConsentStatus(ConsentStatus consentStatus) {
		preferences.edit().putString(KEY_STATUS, consentStatus.name()).apply();
	}

	public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
		// Answered later on the main thread, as the real update is asynchronous.
		final ConsentStatus status = getConsentStatus();
		new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(status));
	}

	public boolean isRequestLocationInEeaOrUnknown() {
		return !locationOutsideEea;
	}
}
