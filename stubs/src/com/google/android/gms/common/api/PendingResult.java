// Stand-in for Play services' PendingResult: holds a result already worked out and hands it to the callback.
package com.google.android.gms.common.api;

public class PendingResult<R> {

	private final R mResult;

	public PendingResult(R result) {
		mResult = result;
	}

	public void setResultCallback(ResultCallback<? super R> callback) {
		callback.onResult(mResult);
	}
}
