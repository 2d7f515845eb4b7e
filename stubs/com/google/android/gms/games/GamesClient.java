// Stand-in for the games client: keeps the view that games popups attach to.
package com.google.android.gms.games;

import android.view.View;

public final class GamesClient {
	// The view last given to setViewForPopups (one process, so kept statically).
	public static View viewForPopups;

	GamesClient() {
	}

	public void setViewForPopups(View view) {
		viewForPopups = view;
	}
}
