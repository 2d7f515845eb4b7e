// Stand-in for the sign-in options: only the games sign-in options instance, field u.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {
	public static final GoogleSignInOptions u = new GoogleSignInOptions();

	private GoogleSignInOptions() {
	}
}
