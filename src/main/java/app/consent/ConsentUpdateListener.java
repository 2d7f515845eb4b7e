package app.consent;

import android.content.Context;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import kotlin.i0.c.a;
import kotlin.i0.c.l;
import kotlin.i0.d.k;

/**
 * Decides whether to report consent right away or open the consent form.
 */
public final class ConsentUpdateListener implements ConsentInfoUpdateListener {

	private final Context context;
	private final l<Boolean, Object> onConsentGiven;
	private final a<Object> showForm;

	public ConsentUpdateListener(Context context,
	                             l<? super Boolean, ? extends Object> onConsentGiven,
	                             a<? extends Object> showForm) {
		k.e(context, "context");
		k.e(onConsentGiven, "handleConsentGiven");
		k.e(showForm, "showForm");
		this.context = context;
		this.onConsentGiven = (l<Boolean, Object>) onConsentGiven;
		this.showForm = (a<Object>) showForm;
	}

	@Override
	public void onFailedToUpdateConsentInfo(String reason) {
		// A failed update is reported as no consent, and then the reason is logged.
		onConsentGiven.m(false);
		FirebaseCrashlytics analytics = FirebaseCrashlytics.getInstance();
		analytics.recordException(new RuntimeException("Failed to update consent info. Reason: " + reason));
	}

	@Override
	public void onConsentInfoUpdated(ConsentStatus consentStatus) {
		ConsentInformation consentInformation = ConsentInformation.getInstance(context);
		k.d(consentInformation, "ConsentInformation.getInstance(context)");
		if (consentInformation.h()) {
			// A settled status is reported directly; any other status runs the show-form step
			// instead.
			if (consentStatus == ConsentStatus.PERSONALIZED || consentStatus == ConsentStatus.NON_PERSONALIZED) {
				onConsentGiven.m(consentStatus == ConsentStatus.PERSONALIZED);
			} else {
				showForm.invoke();
			}
		} else {
			// When the check is false, consent is reported as given without asking.
			onConsentGiven.m(true);
		}
	}
}
