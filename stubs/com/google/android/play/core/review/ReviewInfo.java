// Stand-in for the in-app review token: a plain object handed from request to launch.
package com.google.android.play.core.review;

public final class ReviewInfo {
	ReviewInfo() {
	}
}
