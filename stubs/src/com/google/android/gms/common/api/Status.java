// Stand-in for Play services' Status: a status code and, when the user can resolve it, the intent that does.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class Status {

	private final int mStatusCode;
	private final Intent mResolution;

	public Status(int statusCode, Intent resolution) {
		mStatusCode = statusCode;
		mResolution = resolution;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public void startResolutionForResult(Activity activity, int requestCode)
			throws IntentSender.SendIntentException {
		if (mResolution == null) {
			throw new IntentSender.SendIntentException("no resolution for status " + mStatusCode);
		}
		activity.startActivityForResult(mResolution, requestCode);
	}
}
