/*
 * Shows the terms and conditions text fetched from the server and sends the user on once they
 * accept. onCreate reads the "patient_id" and "flow_from" extras and the stored server URL. After
 * a short delay it either runs the mob_terms_conditions task or shows the connection alert. The
 * task posts to the terms endpoint and parses the XML reply into res_message; onPostExecute then
 * renders that message as HTML or falls back to AlertShow. Both the accept button and the alert
 * branch on flow_from: "registration" moves to the next screen, and any other value just closes
 * this one.
 */
package com.zaldatix.telehealth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;

import com.zaldatix.telehealth.util.CommonUtilities;
import android.util.Log;
import com.zaldatix.telehealth.util.Util;

import java.io.StringReader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Terms_ConditionsActivity extends Activity {
	private GlobalClass appClass;
	private Button btn_accept;
	private TextView txt_termsAndCondHeader, txt_terms_conditions,
			txt_terms_conditionsPrivacyPolicy;
	/**
	 * Written by doInBackground on the worker thread and read by onPostExecute on the UI thread
	 * once the task completes.
	 */
	String res_message;
	private String res_patient_id;
	private String TAG = "Terms_Conditions";
	private String serviceUrl;
	/**
	 * Only the exact value "registration" makes accept or the alert move forward to another
	 * screen; every other value simply finishes the activity.
	 */
	private String flow_from;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_terms__conditions);

		getActionBar().setTitle(
				getResources().getString(R.string.actionbar_name));

		appClass = (GlobalClass) getApplicationContext();
		appClass.setEnglishLanguage(this);
		appClass.isEllipsisEnable = true;
		appClass.isSupportEnable = true;
		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				res_patient_id = extras.getString("patient_id");
				flow_from = extras.getString("flow_from");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// configuring server url
		serviceUrl = getSharedPreferences(CommonUtilities.SERVER_URL_SP, 0)
				.getString("Server_post_url", "-1");

		txt_termsAndCondHeader = (TextView) findViewById(R.id.txt_termsAndCondHeader);
		txt_terms_conditions = (TextView) findViewById(R.id.txt_terms_conditions);
		// Lets links inside the HTML that is later set on this view be clicked.
		txt_terms_conditions.setMovementMethod(LinkMovementMethod.getInstance());

		Handler handle = new Handler();
		// Connectivity is checked only when this runs, 600 ms after onCreate, not at creation
		// time.
		handle.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (appClass.isConnectingToInternet(getBaseContext())) {
					new mob_terms_conditions().execute();
				} else {
					AlertShow();
				}

			}
		}, 600);

		btn_accept = (Button) findViewById(R.id.btn_accept);
		btn_accept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				appClass.appTracking("Terms and Conditions Page",
						"Click on Accept button");
				if (flow_from.equals("registration")) {
					// The acceptance flag is committed synchronously, so it is stored before the
					// next activity starts.
					SharedPreferences SpAcceptflag = getSharedPreferences(
							CommonUtilities.TermesAndCondition_SP, 0);
					SharedPreferences.Editor EditAcceptflag = SpAcceptflag.edit();
					EditAcceptflag.putString("ACCEPT", "yes");
					EditAcceptflag.commit();
					SharedPreferences sp = getSharedPreferences(
							"Login_User", 0);
					// A stored username (anything but the "-1" default) leads to
					// AuthenticationActivity, otherwise to RegistrationActivity; in both cases
					// transitions are not animated and this screen is finished so it drops off the
					// back stack.
					String user_id = sp.getString("username", "-1");
					if (!user_id.equals("-1")) {
						Intent itimzone = new Intent(
								Terms_ConditionsActivity.this,
								AuthenticationActivity.class);
						startActivity(itimzone);
						overridePendingTransition(0, 0);
						Terms_ConditionsActivity.this.finish();
					} else {
						Intent i = new Intent(Terms_ConditionsActivity.this,
								RegistrationActivity.class);
						startActivity(i);
						overridePendingTransition(0, 0);
						Terms_ConditionsActivity.this.finish();
					}
				} else {
					// go back (Terms_ConditionsActivity)
					Terms_ConditionsActivity.this.finish();
				}
			}
		});

	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Four hundred milliseconds after resuming, a focus accessibility event is sent from the
		// header so screen readers announce it.
		Runnable r = new Runnable() {
			public void run() {
				txt_termsAndCondHeader
						.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
		};
		txt_termsAndCondHeader.postDelayed(r, 400);

	}

	/**
	 * Back is swallowed, so the screen can only be left through the accept button or the alert's
	 * OK.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Non-cancelable dialog; in the registration flow its OK always opens RegistrationActivity
	 * without storing the acceptance flag, unlike the accept button.
	 */
	public void AlertShow() {
		new AlertDialog.Builder(this)
				.setTitle("Connection Error")
				.setMessage(
						getResources().getString(R.string.internetFailed))
				.setCancelable(false)
				.setPositiveButton("OK",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								if (flow_from.equals("registration")) {
									Intent i = new Intent(
											Terms_ConditionsActivity.this,
											RegistrationActivity.class);
									startActivity(i);
									overridePendingTransition(0, 0);
									Terms_ConditionsActivity.this.finish();
								} else {
									// go back (Terms_ConditionsActivity)
									Terms_ConditionsActivity.this.finish();
								}

							}
						}).create().show();
	}

	private class mob_terms_conditions extends
			AsyncTask<String, String, String> {
		ProgressDialog progressDialog;

		@Override
		@SuppressWarnings("deprecation")
		protected void onPreExecute() {
			Log.i("onPreExecute", "#onPreExecute #mob_terms_conditions");
			try {
				// If building or showing the dialog throws, the error is only logged and the task
				// still runs.
				progressDialog = new ProgressDialog(
						Terms_ConditionsActivity.this, R.style.MyTheme);
				progressDialog.setIndeterminateDrawable(getResources()
						.getDrawable(R.drawable.cutomdialog));
				progressDialog.show();
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
			} catch (Exception e) {
				Log.i("Exception", "Exception in ProgressDialog.show");
			}
		}

		@Override
		protected String doInBackground(String... arg0) {
			// Possible results are "success", "failed", "error" and this empty default, which is
			// kept when parsing throws or no terms_conditions element exists; only "success"
			// displays text.
			String res_mob_response = "";
			Log.i(TAG, "#mob_terms_conditions #doInBackground");
			try {

				// Util.connect pairs the name array with the value array; a null response is
				// treated as a failed connection.
				HttpResponse responce = Util.connect(serviceUrl
						+ "/droid_website/mob_terms_conditions.ashx",
						new String[] { "patient_id" },
						new String[] { "1234567" });
				if (responce == null) {
					Log.e("Connection Failed", "Connection Failed!");
					return "error";
				}
				String res_url = Util.readStream(responce.getEntity().getContent());

				if (res_url.trim().length() == 0) {
					Log.i(TAG,
							"No details for the current serial number from server");
					return "error";
				}
				// Carriage returns are stripped before the reply is parsed as XML.
				res_url = res_url.replaceAll("\r", "");

				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource tagsource = new InputSource();
				tagsource.setCharacterStream(new StringReader(res_url
						.toString()));
				Document doc = db.parse(tagsource);
				NodeList nodLst = doc
						.getElementsByTagName("terms_conditions");
				// Only the first terms_conditions element is read, and mob_response must equal
				// "Success" exactly, case included, to count as success.
				if (nodLst.getLength() > 0) {
					if (Util.getTagValue(nodLst, 0, "mob_response").equals(
							"Success")) {
						res_mob_response = "success";
						res_message = Util
								.getTagValue(nodLst, 0, "message");

					} else {
						res_mob_response = "failed";
						res_message = Util
								.getTagValue(nodLst, 0, "message");
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return res_mob_response;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// The dialog is dismissed before branching; any exception here, including one from
				// dismiss, is printed and swallowed.
				progressDialog.dismiss();
				if (result.equals("success")) {
					txt_terms_conditions.setText(Html.fromHtml(res_message));

				} else {
					AlertShow();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
}
