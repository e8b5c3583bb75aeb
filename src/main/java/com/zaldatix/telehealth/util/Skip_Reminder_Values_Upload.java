package com.zaldatix.telehealth.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.zaldatix.telehealth.dal.Skip_Reminder_Value_db;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Sends the reminders AlarmService recorded as skipped (Skip_Reminder_Value_db rows with status
 * '0'), one POST each to mob_add_skipped_reminder.ashx with headers authentication_token,
 * patient_id, reminder_time and transmit_date. A row is deleted when the answer is
 * <zaldatix><response>Success</response></zaldatix>; any other answer stops the run and leaves
 * the rest for the next one.
 */
public class Skip_Reminder_Values_Upload extends AsyncTask<String, Void, String> {

	private String TAG = "Skip_Reminder_Values_Upload";
	private Context context;
	private String serviceUrl;

	public Skip_Reminder_Values_Upload(Context context, String serviceUrl) {
		this.context = context;
		this.serviceUrl = serviceUrl;
	}

	@Override
	protected String doInBackground(String... params) {
		String result = "";
		SharedPreferences user = context.getSharedPreferences(CommonUtilities.USER_SP, 0);
		String token = user.getString("Token_ID", "-1");
		Skip_Reminder_Value_db skip_db = new Skip_Reminder_Value_db(context);
		try {
			skip_db.open();
			// columns: patient_id, time, status, id
			Cursor cursor = skip_db.selectAll();
			while (cursor.moveToNext()) {
				HttpResponse response = Util.connect(serviceUrl + "/droid_website/mob_add_skipped_reminder.ashx",
						new String[] { "authentication_token", "patient_id", "reminder_time", "transmit_date" },
						new String[] { token, cursor.getString(0), cursor.getString(1),
								Util.get_patient_time_zone_time(context) });
				if (response == null) {
					result = "";
					break;
				}
				result = readResponse(Util.readStream(response.getEntity().getContent()));
				if (!result.equals("Success")) {
					break;
				}
				skip_db.delete_db(cursor.getInt(3));
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "skipped reminder upload failed: " + e);
		}
		skip_db.close();
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		Log.i(TAG, "skipped reminders upload: " + result);
	}

	static String readResponse(String xml) throws Exception {
		if (xml.trim().length() == 0) {
			return "";
		}
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml.replaceAll("\n", "").replaceAll("\r", "")));
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = dbf.newDocumentBuilder().parse(is);
		NodeList nodes = doc.getElementsByTagName("zaldatix");
		String response = "";
		for (int i = 0; i < nodes.getLength(); i++) {
			response = Util.getTagValue(nodes, i, "response");
		}
		return response;
	}
}
