/*
 * Downloads error texts from the server, stores each one in the "ERROR_MSG" preferences under its
 * error code, and then routes to the next screen. onCreate reads the stored username and server
 * URL, then calls InternetChecker. InternetChecker either shows a retry view or starts
 * mob_fetch_error_msg. That task posts to the error-message handler and parses the XML reply off
 * the UI thread. On the UI thread it then dismisses its progress dialog and, unless the result is
 * "error", opens terms, authentication or registration.
 */
package com.zaldatix.telehealth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zaldatix.telehealth.util.CommonUtilities;
import android.util.Log;
import com.zaldatix.telehealth.util.Util;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Config_Errors_Fetch_Activity extends Activity {

	private GlobalClass appClass;

	private LinearLayout view_InternetError;
	private ImageButton img_btn_Internet;
	private String TAG = "Config_Errors";
	private String serviceUrl;
	private String username;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appClass = (GlobalClass) getApplicationContext();
		appClass.changeLanguage(Config_Errors_Fetch_Activity.this);

		setContentView(R.layout.activity_config_error_fetch);

		getActionBar().setTitle(
				getResources().getString(R.string.actionbar_name));

		SharedPreferences pref_username = getSharedPreferences("Login_User", 0); // 0 for private mode
		// "-1" stands for no stored login. onPostExecute checks it to choose between
		// AuthenticationActivity and RegistrationActivity.
		username = pref_username.getString("username", "-1");
		SharedPreferences pref_server_url = getSharedPreferences(
				CommonUtilities.SERVER_URL_SP, 0); // 0 for private mode
		// With no stored URL, "-1" becomes the prefix of the request URL.
		serviceUrl = pref_server_url.getString("Server_post_url", "-1"); 
		view_InternetError = (LinearLayout) findViewById(R.id.view_InternetError);
		img_btn_Internet = (ImageButton) findViewById(R.id.img_btn_Internet);

		img_btn_Internet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InternetChecker();
			}
		});

		InternetChecker();
	}

	/**
	 * Offline, this shows view_InternetError, whose image button calls this method again. Each
	 * call made while online starts a new task.
	 */
	private void InternetChecker() {
		if (appClass.isConnectingToInternet(getBaseContext())) {

			if (view_InternetError.getVisibility() == View.VISIBLE) {
				view_InternetError.setVisibility(View.GONE);
			}
			new mob_fetch_error_msg().execute();
		} else {
			view_InternetError.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns "error" on any failure, "success" after storing the messages, or "" when the reply
	 * has no error_message_details element.
	 */
	private class mob_fetch_error_msg extends AsyncTask<String, String, String> {

		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			Log.i("onPreExecute", "#onPreExecute #mob_fetch_error_msg");
			try {
				progressDialog = new ProgressDialog(
						Config_Errors_Fetch_Activity.this, R.style.MyTheme);
				progressDialog.setIndeterminateDrawable(Config_Errors_Fetch_Activity.this
						.getResources().getDrawable(R.drawable.cutomdialog));

				// The dialog cannot be dismissed by the user, so input is blocked until
				// onPostExecute dismisses it.
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
			} catch (Exception e) {
				Log.i("Exception", "Exception in ProgressDialog.show");
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";

			Log.i(TAG, "#mob_fetch_error_msg #doInBackground");

			try {
				String url = serviceUrl + "/droid_website/mob_get_error_message.ashx";
				String[] keys = { "imei_no" };
				String[] values = { "00000" };

				// A null response means the connection failed, and the task returns "error".
				HttpResponse httpresponse = Util.connect(url, keys, values);
				if (httpresponse == null) {
					Log.e("Connection Failed", "Connection Failed!");
					return "error";
				}

				InputStream is = httpresponse.getEntity().getContent();

				String str_Result = Util.readStream(is);
				// A blank body returns "error" before any parsing is attempted.
				if (str_Result.trim().length() == 0) {
					Log.i(TAG,
							"No details for the current serial number from server");
					return "error";
				}

				// Carriage returns are removed, so values read from tags do not carry a trailing
				// "\r" from CRLF line endings.
				str_Result = str_Result.replaceAll("\r", "");

				DocumentBuilderFactory dbFactory = DocumentBuilderFactory
						.newInstance();
				try {
					// Reject DOCTYPE declarations to prevent external entity expansion
					dbFactory.setFeature(
							"http://apache.org/xml/features/disallow-doctype-decl",
							true);
				} catch (ParserConfigurationException ignored) {
					// Parser does not support this feature
				}
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

				InputSource is1 = new InputSource();
				is1.setCharacterStream(new StringReader(str_Result.toString()));

				Document doc = dBuilder.parse(is1);
				NodeList nList = doc.getElementsByTagName("error_message_details");

				// When the element is absent, result stays "". onPostExecute checks only for
				// "error", so it routes onward just as it does after success.
				if (nList.getLength() > 0) {
					Element element = (Element) nList.item(0);
					NodeList nList1 = element
							.getElementsByTagName("error_message");
					// Each error_message child becomes one preference entry keyed by its
					// error_code. A duplicate code overwrites the earlier entry, and each entry is
					// committed on its own.
					for (int j = 0; j < nList1.getLength(); j++) {
						String error_code = Util.getTagValue(nList1, j,
								"error_code");
						String error_description = Util.getTagValue(nList1, j,
								"error_description");
						String error_description_spanish = Util.getTagValue(
								nList1, j, "error_description_spanish");

						SharedPreferences pref_errorMessage = getSharedPreferences(
								"ERROR_MSG", 0); // 0 for private mode
						SharedPreferences.Editor editor_errorMessage = pref_errorMessage.edit();
						// The resource flag isSpanish decides which of the two descriptions is
						// stored under the code.
						if (getResources().getBoolean(R.bool.isSpanish)) {
							editor_errorMessage.putString(error_code,
									error_description_spanish);
							editor_errorMessage.commit(); // commit changes
						} else {
							editor_errorMessage.putString(error_code,
									error_description);
							editor_errorMessage.commit(); // commit changes
						}
					}
					result = "success";
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "error";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				progressDialog.dismiss();

				// After success or "", an ACCEPT value of "yes" with a stored username leads to
				// AuthenticationActivity. "yes" without a username leads to RegistrationActivity,
				// and any other ACCEPT value leads to Terms_ConditionsActivity.
				if (result.equals("error")) {
					view_InternetError.setVisibility(View.VISIBLE);
				} else {
					SharedPreferences prefTermsAcceptance = getSharedPreferences(
							CommonUtilities.TermesAndCondition_SP, 0);
					String TC_accept = prefTermsAcceptance.getString(
							"ACCEPT", "no");

					if (TC_accept.equals("yes")) {
						if (!username.equals("-1")) {
							Intent intent = new Intent(
									Config_Errors_Fetch_Activity.this,
									AuthenticationActivity.class);
							startActivity(intent);
							overridePendingTransition(0, 0);
							finish();
						} else {
							Intent intent = new Intent(
									Config_Errors_Fetch_Activity.this,
									RegistrationActivity.class);

							startActivity(intent);
							overridePendingTransition(0, 0);
							finish();
						}
					} else {
						// Terms and conditions are yet to be accepted
						Intent intent = new Intent(
								Config_Errors_Fetch_Activity.this,
								Terms_ConditionsActivity.class);

						intent.putExtra("patient_id", "1234567");
						intent.putExtra("flow_from", "registration");

						startActivity(intent);
						overridePendingTransition(0, 0);
						finish();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
}
