// Stand-in for the ads consent SDK's consent form: a plain dialog offering the enabled options.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;

import java.net.URL;

/**
 * A dialog offers one button per enabled option and stores only a personalised or non-personalised
 * choice through ConsentInformation. load() reports loaded at once. show() works without load(),
 * and onConsentFormError is never called. The SDK's form must load its page first and reports an
 * early show() through that callback.
 */
public final class ConsentForm {
	private final Context context;
	private final URL privacyUrl;
	private final ConsentFormListener listener;
	private final boolean personalizedAds;
	private final boolean nonPersonalizedAds;
	private final boolean adFree;

	private ConsentForm(Builder builder) {
		context = builder.context;
		privacyUrl = builder.privacyUrl;
		listener = builder.listener;
		personalizedAds = builder.personalizedAds;
		nonPersonalizedAds = builder.nonPersonalizedAds;
		adFree = builder.adFree;
	}

	/**
	 * Loads the form. There is nothing to fetch, so it reports loaded at once.
	 */
	public void load() {
		if (listener != null) {
			listener.onConsentFormLoaded();
		}
	}

	/**
	 * Shows the form with one button per enabled option.
	 */
	public void show() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context)
				.setTitle("Ads consent")
				.setMessage("Choose how ads are shown. Privacy policy: " + privacyUrl)
				.setCancelable(false);
		if (personalizedAds) {
			dialog.setPositiveButton("Personalised ads", (di, which) -> choose(ConsentStatus.PERSONALIZED));
		}
		if (nonPersonalizedAds) {
			dialog.setNegativeButton("Non-personalised ads", (di, which) -> choose(ConsentStatus.NON_PERSONALIZED));
		}
		if (adFree) {
			dialog.setNeutralButton("Pay for the ad-free version", (di, which) -> {
				// Nothing is stored for the ad-free choice.
				if (listener != null) {
					listener.onConsentFormClosed(ConsentStatus.UNKNOWN, true);
				}
			});
		}
		dialog.show();
		if (listener != null) {
			listener.onConsentFormOpened();
		}
	}

	private void choose(ConsentStatus status) {
		ConsentInformation.getInstance(context).setConsentStatus(status);
		if (listener != null) {
			listener.onConsentFormClosed(status, false);
		}
	}

	public static final class Builder {
		private final Context context;
		private final URL privacyUrl;
		private ConsentFormListener listener;
		private boolean personalizedAds;
		private boolean nonPersonalizedAds;
		private boolean adFree;

		public Builder(Context context, URL privacyUrl) {
			this.context = context;
			this.privacyUrl = privacyUrl;
		}

		public Builder withListener(ConsentFormListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder withPersonalizedAdsOption() {
			personalizedAds = true;
			return this;
		}

		public Builder withNonPersonalizedAdsOption() {
			nonPersonalizedAds = true;
			return this;
		}

		public Builder withAdFreeOption() {
			adFree = true;
			return this;
		}

		public ConsentForm build() {
			return new ConsentForm(this);
		}
	}
}
