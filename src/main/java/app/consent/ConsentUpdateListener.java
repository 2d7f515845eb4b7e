/*
 * Decides from an updated consent status whether consent is already known or the form must be
 * shown. For requests in the EEA or from an unknown location, a stored PERSONALIZED or
 * NON_PERSONALIZED status is reported directly, and any other status runs showForm. Outside that
 * region, consent is reported as true without a form. A failed update reports false and records
 * the reason to Crashlytics.
 */
package app.consent;

import android.content.Context;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ConsentUpdateListener implements ConsentInfoUpdateListener {

	private final Context context;
	private final Function1<? super Boolean, ?> onConsentGiven;
	/**
	 * In ConsentManager this is a RetryConsentAction, so running it opens the consent form.
	 */
	private final Function0<?> showForm;

	public ConsentUpdateListener(Context context,
	                             Function1<? super Boolean, ? extends Object> onConsentGiven,
	                             Function0<? extends Object> showForm) {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(onConsentGiven, "handleConsentGiven");
		Intrinsics.checkNotNullParameter(showForm, "showForm");
		this.context = context;
		this.onConsentGiven = onConsentGiven;
		this.showForm = showForm;
	}

	@Override
	public void onFailedToUpdateConsentInfo(String reason) {
		// Reports false, so the caller still gets an answer when the status cannot be fetched.
		onConsentGiven.invoke(false);
		FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Failed to update consent info. Reason: " + reason));
	}

	@Override
	public void onConsentInfoUpdated(ConsentStatus consentStatus) {
		ConsentInformation consentInformation = ConsentInformation.getInstance(context);
		Intrinsics.checkNotNullExpressionValue(consentInformation, "ConsentInformation.getInstance(context)");
		if (consentInformation.isRequestLocationInEeaOrUnknown()) {
			if (consentStatus == ConsentStatus.PERSONALIZED || consentStatus == ConsentStatus.NON_PERSONALIZED) {
				// For example, a stored NON_PERSONALIZED status reports false and shows no form.
				onConsentGiven.invoke(consentStatus == ConsentStatus.PERSONALIZED);
			} else {
				showForm.invoke();
			}
		} else {
			// No form is needed here, and personalized consent is reported as given.
			onConsentGiven.invoke(true);
		}
	}
}
