/*
 * Consent callback that takes the result and does nothing; one shared instance stands in wherever
 * no handler was supplied.
 */
package app.consent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class NoOpConsentCallback extends Lambda<Unit> implements Function1<Boolean, Unit> {
	public static final NoOpConsentCallback INSTANCE = new NoOpConsentCallback();

	NoOpConsentCallback() {
		// Arity 1 matches the single Boolean argument of invoke.
		super(1);
	}

	@Override
	public Unit invoke(Boolean consented) {
		onConsentChanged(consented);
		return Unit.INSTANCE;
	}

	public final void onConsentChanged(boolean consented) {
	}
}
