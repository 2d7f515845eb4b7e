// Stand-in for the in-app review manager: there is no store here to show a review form, so a
// launched flow just completes and is counted.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class ReviewManager {
	// Number of review flows launched in this process.
	public static int launchedFlows;

	ReviewManager() {
	}

	public Task<ReviewInfo> requestReviewFlow() {
		return Tasks.forResult(new ReviewInfo());
	}

	public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
		launchedFlows++;
		return Tasks.forResult(null);
	}
}
