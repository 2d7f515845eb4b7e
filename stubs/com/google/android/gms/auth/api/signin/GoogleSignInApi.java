// Stand-in for the sign-in API object (Auth.GoogleSignInApi): reads the outcome of an
// interactive sign-in from the Intent returned to the activity.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
	// Present on the result Intent: the sign-in succeeded with this account.
	public static final String EXTRA_ACCOUNT_NAME = "account_name";
	// Optional message for a failed sign-in.
	public static final String EXTRA_STATUS_MESSAGE = "status_message";

	public GoogleSignInApi() {
	}

	public GoogleSignInResult getSignInResultFromIntent(Intent data) {
		if (data == null) {
			return new GoogleSignInResult(null, new Status(CommonStatusCodes.ERROR));
		}
		String name = data.getStringExtra(EXTRA_ACCOUNT_NAME);
		if (name == null) {
			return new GoogleSignInResult(null,
					new Status(CommonStatusCodes.ERROR, data.getStringExtra(EXTRA_STATUS_MESSAGE)));
		}
		GoogleSignInAccount account = new GoogleSignInAccount(name);
		GoogleSignIn.lastAccount = account;
		return new GoogleSignInResult(account, new Status(CommonStatusCodes.SUCCESS));
	}
}
