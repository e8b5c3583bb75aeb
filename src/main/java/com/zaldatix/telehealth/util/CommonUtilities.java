package com.zaldatix.telehealth.util;

import android.content.Context;
import android.content.Intent;

/**
 * Static names and settings only. Most fields are not final and can be reassigned at runtime.
 */
public final class CommonUtilities {
	
	public static String USER_FLOW_SP = "user_details_type";
	public static final String PREFS_NAME_date="sectiondate";
	public static String LASTUPLOAD_STATUS = "last_upload_status";
	/**
	 * This has the same value as USER_SP, so both names open the same preferences file.
	 */
	public static String TermesAndCondition_SP = "user_details";
	public static String QUESTION_SP = "question_details";
	public static String TITLE_CLICK = "title_button_click";
	public static String CLUSTER_SP = "cluster_merge_sp";
	// give your server registration url here
	public static String SERVER_URL = "https://dev.server.example";

	public static String SERVER_URL_SP = "server_config_sp";
	
	public static String USER_TIMESLOT_SP = "user_timeslot_type";
	
	public static String VACATION_SP = "vacation_details";
	public static final String REMINDER_SP="reminder_shared_pref";
	public static String USER_SP = "user_details";
	
	
	
	public static String RETAKE_SP = "vitalsr_retake";
	public static String WiFi_SP = "wifi_mac_merge";
	/**
	 * Empty until assigned elsewhere.
	 */
	public static String Login_UserName = "";
	
	// Google project id
	static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Tag used on log messages.
	 */
	static final String TAG = "AndroidHive GCM";

	static final String DISPLAY_MESSAGE_ACTION =
			"com.androidhive.pushnotifications.DISPLAY_MESSAGE";

	static final String EXTRA_MESSAGE = "message";

	/**
	 * Notifies UI to display a message.
	 * <p>
	 * This method is defined in the common helper because it's used both by
	 * the UI and the background service.
	 *
	 * @param context application's context.
	 * @param message message to be displayed.
	 */
	static void displayMessage(Context context, String message) {
		// This broadcast is implicit, carrying only the action string. Receivers must register for
		// DISPLAY_MESSAGE_ACTION and read EXTRA_MESSAGE.
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}
}
