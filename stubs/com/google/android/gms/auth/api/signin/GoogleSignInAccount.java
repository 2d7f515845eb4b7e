// Stand-in for a signed-in account: just the account name.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
	private final String id;

	public GoogleSignInAccount(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
