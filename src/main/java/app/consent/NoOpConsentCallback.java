package app.consent;

import kotlin.a0;
import kotlin.i0.d.l;

/**
 * The default consent handler used when the caller passes none; it ignores the result.
 */
final class NoOpConsentCallback extends l implements kotlin.i0.c.l {
	public static final NoOpConsentCallback INSTANCE = new NoOpConsentCallback();

	NoOpConsentCallback() {
		super(1);
	}

	@Override
	public Object m(Object o) {
		onConsentChanged(((Boolean) o));
		return a0.a;
	}

	public final void onConsentChanged(boolean consented) {
	}
}
