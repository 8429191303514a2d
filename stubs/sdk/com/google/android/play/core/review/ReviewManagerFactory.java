// Stand-in for Play In-App Review (Play Core): the Play Store's review service can't run here.
package com.google.android.play.core.review;

import android.content.Context;

public final class ReviewManagerFactory {
	private ReviewManagerFactory() {}

	public static ReviewManager create(Context context) { return new ReviewManager(); }
}
