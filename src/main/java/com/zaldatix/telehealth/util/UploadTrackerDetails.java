package com.zaldatix.telehealth.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.zaldatix.telehealth.dal.MyDataTracker_db;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends the usage rows of MyDataTracker_db (appTracking) as the patient's activity log: one POST
 * to mob_patient_log.ashx with headers authentication_token and patient_id and the body
 * <logmain><activity>date|page|action|device|os|version</activity>...</logmain>. On Success the
 * rows sent are deleted; rows added meanwhile stay for the next upload.
 */
public class UploadTrackerDetails extends AsyncTask<String, Void, String> {

	private String TAG = "UploadTrackerDetails";
	private Context context;
	private String serviceUrl;

	public UploadTrackerDetails(Context context, String serviceUrl) {
		this.context = context;
		this.serviceUrl = serviceUrl;
	}

	@Override
	protected String doInBackground(String... params) {
		String result = "";
		SharedPreferences user = context.getSharedPreferences(CommonUtilities.USER_SP, 0);
		MyDataTracker_db tracker_db = new MyDataTracker_db(context);
		try {
			// columns: Tracker_Id, Patient_Id, Date_Time, Device, OS, Version, Page, Action, Status
			Cursor cursor = tracker_db.SelectAllMyDataTracker();
			StringBuilder log = new StringBuilder("<logmain>");
			int lastId = 0;
			while (cursor.moveToNext()) {
				lastId = cursor.getInt(0);
				log.append("<activity>").append(cursor.getString(2)).append('|').append(cursor.getString(6))
						.append('|').append(cursor.getString(7)).append('|').append(cursor.getString(3))
						.append('|').append(cursor.getString(4)).append('|').append(cursor.getString(5))
						.append("</activity>");
			}
			cursor.close();
			log.append("</logmain>");
			if (lastId > 0) {
				HttpPost post = new HttpPost(serviceUrl + "/droid_website/mob_patient_log.ashx");
				post.setHeader("authentication_token", user.getString("Token_ID", "-1"));
				post.setHeader("patient_id", user.getString("patient_id", "-1"));
				post.setEntity(new StringEntity(log.toString(), "UTF-8"));
				HttpResponse response = new DefaultHttpClient().execute(post);
				result = Skip_Reminder_Values_Upload.readResponse(Util.readStream(response.getEntity().getContent()));
				if (result.equals("Success")) {
					tracker_db.getWritableDatabase().delete(MyDataTracker_db.myDataTracker_Table, "Tracker_Id <= ?",
							new String[] { String.valueOf(lastId) });
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "tracker upload failed: " + e);
		}
		tracker_db.close();
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		Log.i(TAG, "tracker upload: " + result);
	}
}
