/*
 * Single shared entry point for the consent flow. requestConsent asks the consent SDK for updated
 * status for one publisher ID and hands the answer to a ConsentUpdateListener. That listener
 * either reports consent directly or runs a RetryConsentAction, which calls back into
 * showConsentForm. showConsentForm builds a form offering personalized, non-personalized and
 * ad-free choices and registers a ConsentFormCallback. It then stores the built form in a shared
 * holder before loading it, so the callback can show it once loaded.
 */
package app.consent;

import android.app.Activity;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInformation;

import java.net.URL;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class ConsentManager {
	public final static ConsentManager instance = new ConsentManager();

	private ConsentManager() {
	}

	public void requestConsent(
			Activity activity,
			Function1<? super Boolean, ? extends Object> handleConsentGiven,
			Function0<? extends Object> removeAds
	) {
		Intrinsics.checkNotNullParameter(activity, "activity");
		Intrinsics.checkNotNullParameter(removeAds, "removeAds");
		ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
		// The update listener rejects a null handler, so a no-op stands in here. The retry action
		// still receives the original, possibly null, handler, which ConsentFormCallback
		// null-checks.
		Function1<? super Boolean, ? extends Object> consentGivenCallback = (handleConsentGiven != null) ? handleConsentGiven : NoOpConsentCallback.INSTANCE;
		RetryConsentAction retryConsentAction = new RetryConsentAction(activity, handleConsentGiven, removeAds);
		consentInformation.requestConsentInfoUpdate(new String[]{"pub-0000000000000000"}, new ConsentUpdateListener(activity, consentGivenCallback, retryConsentAction));
	}

	public void showConsentForm(
			Activity activity,
			Function1<? super Boolean, ? extends Object> handleConsentGiven,
			Function0<? extends Object> removeAds
	) {
		Intrinsics.checkNotNullParameter(activity, "activity");
		Intrinsics.checkNotNullParameter(removeAds, "removeAds");
		URL privacyUrl = null;
		try {
			privacyUrl = new URL("https://policy.example/privacy");
		} catch (Throwable e) {
			// The URL constructor declares a checked exception; rethrow passes it on unchanged
			// without this method having to declare it.
			throw rethrow(e);
		}
		Ref.ObjectRef<ConsentForm> consentFormRef = new Ref.ObjectRef<>();
		consentFormRef.element = null;
		ConsentForm.Builder builder = new ConsentForm.Builder(activity, privacyUrl);
		builder.withListener(new ConsentFormCallback(activity, consentFormRef,
		                               removeAds,
		                               handleConsentGiven));
		builder.withPersonalizedAdsOption();
		builder.withNonPersonalizedAdsOption();
		builder.withAdFreeOption();
		ConsentForm consentForm = builder.build();
		Intrinsics.checkNotNullExpressionValue(consentForm, "ConsentForm.Builder(acti…\n                .build()");
		// Must happen before load(): onConsentFormLoaded reads the form from this holder and
		// throws if it is still empty.
		consentFormRef.element = consentForm;
		if (consentForm == null) {
			Intrinsics.throwUninitializedPropertyAccessException("consentForm");
			throw null;
		}
		consentForm.load();
	}

	// Rethrows any throwable without having to declare checked exceptions.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so any Throwable is thrown as-is. The
		// RuntimeException return type only lets callers write "throw rethrow(e)", so the compiler
		// treats that branch as ending.
		throw (T) thrown;
	}
}
