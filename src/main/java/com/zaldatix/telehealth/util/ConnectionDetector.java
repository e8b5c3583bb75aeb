package com.zaldatix.telehealth.util;

import android.content.Context;

import com.zaldatix.telehealth.GlobalClass;

/**
 * Network check bound to a context; the test itself is GlobalClass.isConnectingToInternet.
 */
public class ConnectionDetector {

	private Context context;

	public ConnectionDetector(Context context) {
		this.context = context;
	}

	public Boolean isConnectingToInternet() {
		return ((GlobalClass) context.getApplicationContext()).isConnectingToInternet(context);
	}
}
