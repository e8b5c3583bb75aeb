// Stand-in for Play services' GoogleApiClient: keeps its context and a connected flag.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

	private final Context mContext;
	private boolean mConnected;

	private GoogleApiClient(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public void connect() {
		mConnected = true;
	}

	public void disconnect() {
		mConnected = false;
	}

	public static class Builder {

		private final Context mContext;

		public Builder(Context context) {
			mContext = context;
		}

		// Every API here answers without a connection, so the client need not remember them.
		public Builder addApi(Api api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(mContext);
		}
	}
}
