// Stand-in for the ads consent SDK's consent status: the choice a person made about ads.
package com.google.ads.consent;

public enum ConsentStatus {
	PERSONALIZED,
	NON_PERSONALIZED,
	UNKNOWN
}
