/*
 * Lets a user ask the server to resend their username: the send button checks for input and a
 * connection, then runs mob_request_username, which posts the text and the stored language id to
 * the forgot-username endpoint and parses the XML reply. The reply's message is shown through
 * setNotificationMessage as a coloured banner that hides after 3 seconds, and a success returns to
 * AuthenticationActivity after 3.5 seconds. The click handler writes temp_uname and onCreate
 * writes serviceUrl before the background thread reads them. The system back key does nothing, so
 * the back button is the only way out.
 */
package com.zaldatix.telehealth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldatix.telehealth.util.CommonUtilities;
import android.util.Log;
import com.zaldatix.telehealth.util.Util;

import java.io.StringReader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RequestUsernameActivity extends Activity {

	private EditText edt_userName;
	private Button btn_back, btn_send;
	private TextView txt_errorMessage, txt_header;
	/**
	 * temp_uname holds the text captured at the last send click; serviceUrl is read once in
	 * onCreate and is "-1" when no server URL was ever stored.
	 */
	String temp_uname, serviceUrl;
	private GlobalClass appClass;
	String TAG = "RequestUsernameActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appClass = (GlobalClass) getApplicationContext();
		appClass.setDefaultLanguage(this);
		setContentView(R.layout.activity_request_username);
		getActionBar().setTitle(getResources().getString(R.string.actionbar_name));
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_send = (Button) findViewById(R.id.btn_send);

		edt_userName = (EditText) findViewById(R.id.edt_userName);
		txt_errorMessage = (TextView) findViewById(R.id.txt_errorMessage);
		txt_header = (TextView) findViewById(R.id.txt_header);

		SharedPreferences spServerUrl = getSharedPreferences(CommonUtilities.SERVER_URL_SP, 0);
		serviceUrl = spServerUrl.getString("Server_post_url", "-1");

		btn_send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				temp_uname = edt_userName.getText().toString();
				// Only an empty field is rejected here; whitespace-only input passes and is sent
				// as typed.
				if (temp_uname.length() < 1) {
					String error_msg = getSharedPreferences("ERROR_MSG", 0).getString("msg_no_entry", "-1");
					setNotificationMessage(error_msg);
				} else {
					// Connectivity is checked before the task starts, so an offline user gets the
					// stored NoConnectionError text and no request is made.
					if (appClass.isConnectingToInternet(RequestUsernameActivity.this.getBaseContext())) {
						new mob_request_username().execute();
					} else {//net unavilable
						String error_msg = getSharedPreferences("ERROR_MSG", 0).getString("NoConnectionError", "-1");
						setNotificationMessage(error_msg);
					}
				}
			}
		});

		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// This button is the only exit, because onBackPressed ignores the system back key.
				final Intent intent = new Intent(RequestUsernameActivity.this, AuthenticationActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});

	}

	@Override
	protected void onPostResume() {

		super.onPostResume();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				txt_header.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
		};
		// The single-thread executor runs the focus event once, 500 ms after resume; shutdown
		// still lets that already-scheduled task run and then frees the thread.
		ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
		service.schedule(runnable, 500L, TimeUnit.MILLISECONDS);
		service.shutdown();

	}

	public void setNotificationMessage(String message) {
		txt_errorMessage.setContentDescription(message);
		// Green is chosen when the text contains "sent" or "enviado", red otherwise, so the colour
		// depends on the server's wording rather than on the result code.
		if (message.contains("sent") || message.contains("enviado")) {
			txt_errorMessage.setBackgroundResource(R.color.green);
		} else
			txt_errorMessage.setBackgroundResource(R.color.red);

		// Cancelling the last fade and resetting alpha to 1 keeps a second message visible when it
		// arrives before the first has cleared.
		txt_errorMessage.animate().cancel();
		txt_errorMessage.setAlpha(1.0f);
		txt_errorMessage.setVisibility(View.VISIBLE);
		txt_errorMessage.setText(message);
		// Send stays disabled while the banner shows, which blocks a second request during those 3
		// seconds.
		btn_send.setEnabled(false);
		final Timer timer = new Timer();
		// The timer first fires at 3000 ms and cancels itself inside that first run, so the 3000
		// ms repeat never happens; runOnUiThread is needed because the views may only be changed
		// on the UI thread.
		timer.schedule(new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						txt_errorMessage.animate().alpha(0.0f);
						txt_errorMessage.setVisibility(View.GONE);
						btn_send.setEnabled(true);
						timer.cancel();
					}
				});
			}
		}, 3000, 3000);

	}

	private class mob_request_username extends AsyncTask<String, String, String> {
		ProgressDialog progressDialog;
		/**
		 * res_message is set only when the reply contains a forgot_username element; otherwise it
		 * stays null.
		 */
		String res_message;

		@Override
		protected void onPreExecute() {
			Log.i("onPreExecute", "#onPreExecute #mob_resend_pin");
			try {
				progressDialog = new ProgressDialog(RequestUsernameActivity.this, R.style.MyTheme);
				progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.cutomdialog));
				progressDialog.show();
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
			} catch (Exception e) {
				Log.i("Exception", "Exception in ProgressDialog.show");
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// res stays "" when the reply has no forgot_username element or any step throws,
			// including a failed parse.
			String res = "";
			Log.i(TAG, "#mob_resend_pin #doInBackground");
			try {
				SharedPreferences spUsersInfo = getSharedPreferences(CommonUtilities.USER_SP, 0);
				String language_id = spUsersInfo.getString("language_id", "0");

				HttpResponse response = Util.connect(serviceUrl + "/droid_website/mob_forgot_username.ashx", new String[] { "user_input", "language_id" }, new String[] { temp_uname, language_id });
				if (response == null) {
					Log.e("Connection Failed", "Connection Failed!");
					return "error";
				}
				String resp_data = Util.readStream(response.getEntity().getContent());
				if (resp_data.trim().length() == 0) {
					Log.i(TAG, "No details for the current serial number from server");
					return "error";
				}
				resp_data = resp_data.replaceAll("\n", "");
				resp_data = resp_data.replaceAll("\r", "");
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				try {
					// With this feature, a reply containing a DOCTYPE fails to parse and reaches
					// the catch below; parsers without the feature simply skip it.
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					// parser does not support this feature
				}
				DocumentBuilder builder = factory.newDocumentBuilder();
				InputSource inputSource = new InputSource();
				inputSource.setCharacterStream(new StringReader(resp_data.toString()));
				Document doc = builder.parse(inputSource);
				NodeList nodeList = null;
				nodeList = doc.getElementsByTagName("forgot_username");

				// Only the first forgot_username element is read, and "Success" must match
				// exactly, case included.
				if (nodeList.getLength() > 0) {
					String mob_response = Util.getTagValue(nodeList, 0, "mob_response");
					if (mob_response.equals("Success")) {
						res = "success";
						res_message = Util.getTagValue(nodeList, 0, "message");
					} else {
						res = "failed";
						res_message = Util.getTagValue(nodeList, 0, "message");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				progressDialog.dismiss();
				// Example outcomes: "success" shows the server text and goes back 3500 ms later,
				// after the 3000 ms banner has cleared; "error", or "" with a null message, shows
				// NoConnectionError; "failed" with a message shows the server's text.
				if (result.equals("success")) {
					setNotificationMessage(res_message);

					new Handler().postDelayed(new Runnable() {
						public void run() {

							final Intent intent = new Intent(RequestUsernameActivity.this, AuthenticationActivity.class);
							startActivity(intent);
							overridePendingTransition(0, 0);
							finish();
						}
					}, 3500);
				} else if (result.equals("error") || res_message == null) {
					String error_msg = getSharedPreferences("ERROR_MSG", 0).getString("NoConnectionError", "-1");
					setNotificationMessage(error_msg);
				} else {
					setNotificationMessage(res_message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}

	}

	@Override
	public void onBackPressed() {
		return;
	}

}
