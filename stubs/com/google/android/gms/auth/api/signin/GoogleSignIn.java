// Stand-in for the sign-in entry point: hands out clients and remembers, in memory, the account
// last signed in.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

public final class GoogleSignIn {
	// Set by a successful sign-in result, cleared by sign-out.
	static GoogleSignInAccount lastAccount;

	private GoogleSignIn() {
	}

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient();
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		return lastAccount;
	}
}
