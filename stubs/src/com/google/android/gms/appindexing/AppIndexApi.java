// Stand-in for Play services' AppIndexApi: there is no index here, so start and end only accept the action.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class AppIndexApi {

	private static final int SUCCESS = 0; // CommonStatusCodes.SUCCESS

	public PendingResult<Status> start(GoogleApiClient client, Action action) {
		return new PendingResult<Status>(new Status(SUCCESS, null));
	}

	public PendingResult<Status> end(GoogleApiClient client, Action action) {
		return new PendingResult<Status>(new Status(SUCCESS, null));
	}
}
