// Stand-in for Play In-App Review (Play Core): the Play Store's review service can't run here.
package com.google.android.play.core.review;

/** The go-ahead for one review flow, handed out by ReviewManager.requestReviewFlow. */
public final class ReviewInfo {
	boolean used;

	ReviewInfo() {}
}
