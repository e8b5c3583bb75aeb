// Stand-in for Play services' LocationSettingsRequest and its Builder.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * SettingsApi here ignores this request and checks only GPS; the library checks what the requests
 * need.
 */
public final class LocationSettingsRequest {

	private final List<LocationRequest> mRequests;
	private final boolean mAlwaysShow;

	private LocationSettingsRequest(List<LocationRequest> requests, boolean alwaysShow) {
		mRequests = requests;
		mAlwaysShow = alwaysShow;
	}

	public static final class Builder {

		private final List<LocationRequest> mRequests = new ArrayList<LocationRequest>();
		private boolean mAlwaysShow;

		public Builder addLocationRequest(LocationRequest request) {
			mRequests.add(request);
			return this;
		}

		public Builder setAlwaysShow(boolean show) {
			mAlwaysShow = show;
			return this;
		}

		public LocationSettingsRequest build() {
			return new LocationSettingsRequest(mRequests, mAlwaysShow);
		}
	}
}
