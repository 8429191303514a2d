// Stand-in for Play In-App Review (Play Core): the Play Store's review service can't run here. Hands out a
// ReviewInfo on the main looper through play-services-tasks and counts the flows launched (no review UI).
package com.google.android.play.core.review;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

public final class ReviewManager {
	/** Review flows launched so far; tests read and reset it. */
	public static int launched;

	ReviewManager() {}

	public Task<ReviewInfo> requestReviewFlow() {
		TaskCompletionSource<ReviewInfo> source = new TaskCompletionSource<>();
		new Handler(Looper.getMainLooper()).post(() -> source.setResult(new ReviewInfo()));
		return source.getTask();
	}

	/** Each ReviewInfo launches one flow; a reused or missing one fails the task. */
	public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
		if (activity == null || info == null || info.used)
			return Tasks.forException(new IllegalArgumentException("an activity and an unused ReviewInfo are required"));
		info.used = true;
		launched++;
		return Tasks.forResult(null);
	}
}
