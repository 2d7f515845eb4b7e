package app.consent;

import android.app.Activity;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import kotlin.i0.c.a;
import kotlin.i0.c.l;
import kotlin.i0.d.k;
import kotlin.i0.d.t;

/**
 * Turns form events into results: a close reports the chosen status, and an error reports false
 * and logs the description.
 */
public final class ConsentFormCallback extends ConsentFormListener {
	ConsentFormCallback(
			Activity activity,
			t consentForm,
			a onConsentConfirmed,
			l callback
	) {
		super();
		this.activity = activity;
		this.consentFormHolder = consentForm;
		this.onConsentConfirmed = onConsentConfirmed;
		this.callback = callback;
	}

	final Activity activity;
	final t consentFormHolder;
	final a onConsentConfirmed;
	final l callback;


	@Override
	public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userServedPersonalizedAdsOption) {
		handleStatus(consentStatus, userServedPersonalizedAdsOption);
	}

	@Override
	public void onConsentFormError(String errorDescription) {
		k.e(errorDescription, "errorDescription");
		l consentCallback = callback;
		if (callback != null) {
			consentCallback.m(false);
		}
		FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Error in consent form: " + errorDescription));
	}

	@Override
	public void c() {
		// The stored form is used only while the activity is not finishing. The field must have
		// been filled in after build.
		if (!activity.isFinishing()) {
			Object objectRef = consentFormHolder.f;
			if (objectRef == null) {
				k.p("consentForm");
				throw null;
			}
			((ConsentForm) objectRef).n();
		}
	}

	@Override
	public void d() {
	}

	public void handleStatus(ConsentStatus consentStatus, boolean userServedPersonalizedAdsOption) {
		k.e(consentStatus, "consentStatus");
		// The flag is unboxed from a Boolean, so a null value throws NullPointerException. When it
		// is true, only the confirm action runs.
		if (userServedPersonalizedAdsOption) {
			onConsentConfirmed.invoke();
		} else {
			l consentCallback = callback;
			if (callback != null) {
				// Only PERSONALIZED reports true; every other status reports false.
				consentCallback.m(consentStatus == ConsentStatus.PERSONALIZED);
			}
		}
	}
}
