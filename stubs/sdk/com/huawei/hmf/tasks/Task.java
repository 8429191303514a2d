// Stand-in for the Huawei HMS IAP SDK (com.huawei.hmf.tasks): not served; billing. A task settled with a result or an
// exception when the client answers; listeners are called on the main looper.
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
	private final TResult result;
	private final Exception exception;

	/** A settled task: exception null → success with result. */
	public Task(TResult result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
		if (exception == null)
			new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
		return this;
	}

	public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
		if (exception != null)
			new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(exception));
		return this;
	}
}
