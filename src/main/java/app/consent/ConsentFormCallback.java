/*
 * Relays consent-form lifecycle events to the actions the caller supplied. When the form has
 * loaded, it is shown unless the activity is finishing. When the form closes, the ad-free choice
 * runs the remove-ads action, and any other choice reports to the callback whether personalized
 * ads were picked. A form error reports false and records the description to Crashlytics. The form
 * is read from a shared holder, which the creator must fill before the load event arrives.
 */
package app.consent;

import android.app.Activity;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class ConsentFormCallback extends ConsentFormListener {
	ConsentFormCallback(
			Activity activity,
			Ref.ObjectRef<ConsentForm> consentForm,
			Function0<?> removeAds,
			Function1<? super Boolean, ?> callback
	) {
		super();
		this.activity = activity;
		this.consentFormHolder = consentForm;
		this.removeAds = removeAds;
		this.callback = callback;
	}

	final Activity activity;
	/**
	 * Holder rather than a plain form, because this listener is handed to the form builder before
	 * the form exists; showConsentForm fills the holder after build().
	 */
	final Ref.ObjectRef<ConsentForm> consentFormHolder;
	final Function0<?> removeAds;
	/**
	 * May be null, since it is passed through from the caller unchanged; every use below checks it
	 * first.
	 */
	final Function1<? super Boolean, ?> callback;


	@Override
	public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
		handleStatus(consentStatus, userPrefersAdFree);
	}

	@Override
	public void onConsentFormError(String errorDescription) {
		Intrinsics.checkNotNullParameter(errorDescription, "errorDescription");
		if (callback != null) {
			callback.invoke(false);
		}
		FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Error in consent form: " + errorDescription));
	}

	@Override
	public void onConsentFormLoaded() {
		// A form shown over a finishing activity would have no live window, so in that case the
		// loaded form is left unshown.
		if (!activity.isFinishing()) {
			ConsentForm consentForm = consentFormHolder.element;
			if (consentForm == null) {
				Intrinsics.throwUninitializedPropertyAccessException("consentForm");
				throw null;
			}
			consentForm.show();
		}
	}

	@Override
	public void onConsentFormOpened() {
	}

	public void handleStatus(ConsentStatus consentStatus, boolean userPrefersAdFree) {
		Intrinsics.checkNotNullParameter(consentStatus, "consentStatus");
		// The flag is unboxed from a Boolean, so a null value throws NullPointerException. When it
		// is true, only the remove-ads action runs.
		if (userPrefersAdFree) {
			removeAds.invoke();
		} else {
			if (callback != null) {
				// Only PERSONALIZED maps to true; for example, NON_PERSONALIZED reports false.
				callback.invoke(consentStatus == ConsentStatus.PERSONALIZED);
			}
		}
	}
}
