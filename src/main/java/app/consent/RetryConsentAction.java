/*
 * Zero-argument action that opens the consent form through ConsentManager. It uses the activity,
 * handler and remove-ads action captured when it was built. ConsentUpdateListener runs it when the
 * stored status does not settle consent.
 */
package app.consent;

import android.app.Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class RetryConsentAction extends Lambda<Unit> implements Function0<Unit> {

	final Activity activity;
	/**
	 * Kept as passed, possibly null; ConsentFormCallback checks it before each use.
	 */
	final Function1<? super Boolean, ?> handleConsentGiven;
	final Function0<?> removeAds;

	RetryConsentAction(Activity activity, Function1<? super Boolean, ?> handleConsentGiven, Function0<?> removeAds) {
		// Arity 0 matches the argument-less invoke.
		super(0);
		this.activity = activity;
		this.handleConsentGiven = handleConsentGiven;
		this.removeAds = removeAds;
	}

	@Override
	public Unit invoke() {
		retry();
		return Unit.INSTANCE;
	}

	public final void retry() {
		ConsentManager.instance.showConsentForm(activity, handleConsentGiven, removeAds);
	}
}
