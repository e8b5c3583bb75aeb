// Stand-in for Play services' SettingsApi: answers the location settings check from the device's
// own LocationManager instead of Google's location service.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {

	public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
			LocationSettingsRequest request) {
		LocationManager manager = (LocationManager) client.getContext()
				.getSystemService(Context.LOCATION_SERVICE);
		Status status;
		if (manager == null || !manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
			status = new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, null);
		} else if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			status = new Status(LocationSettingsStatusCodes.SUCCESS, null);
		} else {
			// The user can turn GPS on in the system location settings.
			status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
					new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		}
		return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(status));
	}
}
