package app.consent;

import android.app.Activity;

import kotlin.a0;
import kotlin.i0.d.l;

/**
 * Opens the consent form again with the same activity and handlers it was built with.
 */
final class RetryConsentAction extends l implements kotlin.i0.c.a {

	final Activity activity;
	final kotlin.i0.c.l handleConsentGiven;
	/**
	 * Holds the caller's removeAds action, passed on unchanged to showConsentForm.
	 */
	final kotlin.i0.c.a showForm;

	RetryConsentAction(Activity activity, kotlin.i0.c.l handleConsentGiven, kotlin.i0.c.a showForm) {
		super(0);
		this.activity = activity;
		this.handleConsentGiven = handleConsentGiven;
		this.showForm = showForm;
	}

	@Override
	public Object invoke() {
		retry();
		return a0.a;
	}

	public final void retry() {
		ConsentManager.instance.showConsentForm(activity, handleConsentGiven, showForm);
	}
}
