// Stand-in for Play services' LocationSettingsResult.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

/**
 * Unlike Play services' class, this stub holds only a status, with no LocationSettingsStates.
 */
public final class LocationSettingsResult {

	private final Status mStatus;

	public LocationSettingsResult(Status status) {
		mStatus = status;
	}

	public Status getStatus() {
		return mStatus;
	}
}
