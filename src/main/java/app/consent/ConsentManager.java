package app.consent;

import android.app.Activity;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInformation;

import java.net.URL;

import kotlin.i0.c.a;
import kotlin.i0.c.l;
import kotlin.i0.d.k;
import kotlin.i0.d.t;

public final class ConsentManager {
	public final static ConsentManager instance = new ConsentManager();

	private ConsentManager() {
	}

	public void requestConsent(
			Activity activity,
			l<? super Boolean, ? extends Object> handleConsentGiven,
			a<? extends Object> removeAds
	) {
		k.e(activity, "activity");
		k.e(removeAds, "removeAds");
		ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
		// A null handler becomes the no-op callback for the listener, but the retry action still
		// gets the caller's original value, which may be null.
		l<? super Boolean, ? extends Object> consentGivenCallback = (handleConsentGiven != null) ? handleConsentGiven : NoOpConsentCallback.INSTANCE;
		RetryConsentAction retryConsentAction = new RetryConsentAction(activity, handleConsentGiven, removeAds);
		// The listener either reports the settled consent at once or runs the retry action, which
		// opens the form.
		consentInformation.requestConsentInfoUpdate(new String[]{"pub-0000000000000000"}, new ConsentUpdateListener(activity, consentGivenCallback, retryConsentAction));
	}

	public void showConsentForm(
			Activity activity,
			l<? super Boolean, ? extends Object> handleConsentGiven,
			a<? extends Object> removeAds
	) {
		k.e(activity, "activity");
		k.e(removeAds, "removeAds");
		URL privacyUrl = null;
		try {
			privacyUrl = new URL("https://policy.example/privacy");
		} catch (Throwable e) {
			// A malformed URL is rethrown unchanged and unchecked.
			throw rethrow(e);
		}
		t consentFormRef = new t();
		consentFormRef.f = null;
		ConsentForm.Builder builder = new ConsentForm.Builder(activity, privacyUrl);
		builder.withListener(new ConsentFormCallback(activity, consentFormRef,
		                               removeAds,
		                               handleConsentGiven));
		builder.k();
		builder.j();
		builder.h();
		ConsentForm consentForm = builder.g();
		k.d(consentForm, "ConsentForm.Builder(acti…\n                .build()");
		// The listener reads the form from this field later, so it must be set before the form is
		// used below.
		consentFormRef.f = consentForm;
		if (consentForm == null) {
			k.p("consentForm");
			throw null;
		}
		consentForm.m();
	}

	// Rethrows any throwable without having to declare checked exceptions.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
