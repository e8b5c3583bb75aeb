/*
 * Collects a username and password for a patient account and sends them to a registration endpoint
 * on a background task, together with the patient id from the launching intent and a stored token.
 * The register click handler checks the input first, and only a username of at least 8 characters
 * with a password of at least 4 reaches the network task. The task parses the XML reply into a
 * result string, and onPostExecute maps it to a banner message, a delayed return to the login
 * screen on success, or a logout on an authentication error. Shown messages come from the
 * "ERROR_MSG" preferences, and the banner helper disables the register button while it is visible.
 */
package com.zaldatix.telehealth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 *  Class to provide User name and password for further authentication with this application.
 */

public class RegisterCredentialActivity extends Activity {

	private EditText edt_password;
	private EditText edt_userName;
	private ImageButton password_show;
	/**
	 * Tracks whether the password is currently shown as plain text; only the eye button's listener
	 * flips it.
	 */
	boolean show_password = false;
	private Button btn_register;
	private GlobalClass appClass;
	private String serviceUrl;
	/**
	 * Overwritten on every register click and read later by the background task, so the request
	 * carries the values from the last click that passed validation.
	 */
	private String temp_uname;
	private String temp_password;
	private TextView txt_header;
	private RelativeLayout password_Parent;
	private TextView txt_errorMessage;
	TextView txt_regCredentials;
	private String TAG = "RegisterCredential";
	/**
	 * Stays empty when the launching intent has no extras.
	 */
	private String patient_id = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_credential);

		getActionBar().setTitle(getResources().getString(R.string.actionbar_name));

		edt_password = (EditText) findViewById(R.id.edt_password);
		txt_header = (TextView) findViewById(R.id.txt_regCredentialHeader);
		password_Parent = (RelativeLayout) findViewById(R.id.password_Parent);
		edt_userName = (EditText) findViewById(R.id.edt_userName);
		password_show = (ImageButton) findViewById(R.id.password_show);
		txt_errorMessage = (TextView) findViewById(R.id.txt_errorMessage);
		txt_regCredentials =(TextView)findViewById(R.id.txt_regCredentials);
		
		appClass = (GlobalClass) getApplicationContext();

		SharedPreferences errorMessages = getSharedPreferences("ERROR_MSG", 0);
		//set the title of activity on screen
		txt_header.setText(errorMessages.getString("msg_register_complete", ""));


		// Read once at creation and "-1" when nothing is stored; doInBackground appends the
		// endpoint path to it.
		serviceUrl = getSharedPreferences(CommonUtilities.SERVER_URL_SP, 0).getString("Server_post_url", "-1");


		// Reading the extras sits in a try so any failure just leaves patient_id as it was.
		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				patient_id = extras.getString("patient_id");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		password_show.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//toggle the visibility of the password when the image button is clicked

				if (show_password) {
					// A PasswordTransformationMethod masks the characters, while a null
					// transformation shows the raw text.
					password_show.setImageResource(R.drawable.invisible);
					show_password = false;
					edt_password.setTransformationMethod(new PasswordTransformationMethod());
				} else {
					password_show.setImageResource(R.drawable.visible);
					show_password = true;
					edt_password.setTransformationMethod(null);
				}
			}
		});

		btn_register = (Button) findViewById(R.id.btn_register);
		btn_register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				temp_uname = edt_userName.getText().toString().trim();
				temp_password = edt_password.getText().toString().trim();
				SharedPreferences errorMessages = getSharedPreferences("ERROR_MSG", 0);

				// The combined case is tested first so both errors give one message; lengths are
				// measured after trimming, e.g. "user" with "12" gives msg_input_error, and
				// "username1" (9 chars) with "12" gives msg_input_pwd_error.
				if ((temp_uname.length() < 8) && temp_password.length() < 4) {
					String res_message = errorMessages.getString("msg_input_error", "-1");
					setNotificationMessage(res_message);

				} else if (temp_uname.length() < 8) {
					String res_message = errorMessages.getString("msg_input_uname_error", "");
					setNotificationMessage(res_message);

				} else if (temp_password.length() < 4) {
					String res_message = errorMessages.getString("msg_input_pwd_error", "");
					setNotificationMessage(res_message);

				} else {

					// Connectivity is checked before the task starts, and each click that passes
					// starts a new task instance.
					if (appClass.isConnectingToInternet(getBaseContext())) {
						new mob_user_registration().execute();
					} else {
						String res_message = errorMessages.getString("NoConnectionError", "-1");
						setNotificationMessage(res_message);
					}

				}

			}
		});

		//set the background for relative layout while edittext in a focus
		edt_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// A new border is built on each focus change and applied to the parent layout, so
				// the frame wraps the field and the eye button together.
				GradientDrawable border = new GradientDrawable();

				int stroke_width;

				// The isTab resource flag selects a thinner stroke with a transparent fill,
				// instead of the phone's white fill with a 2 dp stroke.
				boolean isTab=getResources().getBoolean(R.bool.isTab);

				if (isTab) {
					stroke_width = 1;
					border.setColor(Color.TRANSPARENT);
				} else {
					stroke_width = 2;

					border.setColor(Color.WHITE);
				}

				DisplayMetrics metrics = getResources().getDisplayMetrics();
				// Scales the stroke from dp to pixels using the display density. For example, a
				// density of 2.0 makes a phone stroke of 2 into 4 px and a tablet stroke of 1
				// into 2 px.
				float fpixels = metrics.density;

				int pixels = Math.round(stroke_width * fpixels);

				if (hasFocus) {

					// its focussed
					if (isTab) {


						border.setStroke(pixels, getResources().getColor(R.color.black));
					} else {
						border.setStroke(pixels, getResources().getColor(R.color.Mob_Orange_Dark));
					}

				} else {

					if (isTab) {
						border.setStroke(pixels, getResources().getColor(R.color.black));

					} else {
						border.setStroke(pixels, getResources().getColor(R.color.Mob_EditText_Border));
					}

				}

				// setBackground exists only from API 16, so older devices use
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT < 16) {
					password_Parent.setBackgroundDrawable(border);
				} else {
					password_Parent.setBackground(border);
				}
			}
		});

	}
	@Override
	protected void onPostResume() {
		super.onPostResume();

		// After 500 ms this sends a focus accessibility event to the credentials label so a screen
		// reader announces it; the event is posted through runOnUiThread because the executor
		// thread is not the UI thread.
		Runnable task = new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						txt_regCredentials.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
					}
				});
			}
		};
		ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
		worker.schedule(task, 500, TimeUnit.MILLISECONDS);
		// Shutting down right after scheduling still lets the delayed task run, then ends the
		// executor's thread.
		worker.shutdown();
	}
	/**
	 * Display pop up message at the bottom of page for error or notification messages.
	 *
	 * @param res
	 */
	public void setNotificationMessage(String res) {


		// Any running fade is cancelled and alpha is reset so a repeated message appears fully
		// opaque; the register button stays disabled until the timer hides the banner after 3000
		// ms.
		txt_errorMessage.setContentDescription(res);
		txt_errorMessage.animate().cancel();
		txt_errorMessage.setAlpha(1f);
		txt_errorMessage.setVisibility(View.VISIBLE);
		txt_errorMessage.setText(res);
		btn_register.setEnabled(false);

		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						txt_errorMessage.animate().alpha(0);
						txt_errorMessage.setVisibility(View.GONE);
						btn_register.setEnabled(true);
						// Cancelling here stops the 3000 ms repeat, so the hide step runs once per
						// call.
						timer.cancel();
					}
				});
			}
		}, 3000, 3000);
	}

	/**
	 * Logout function, redirects to main login page
	 */
	public void logoutClick() {
		// Finishing this activity keeps it out of the back stack behind the login screen.
		Intent intent = new Intent(getApplicationContext(), AuthenticationActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * The empty body ignores the back key without calling super, so the screen is left only
	 * through its redirects.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Class for Synchronize web service API call by passing the required information (non UI thread)
	 */
	private class mob_user_registration extends AsyncTask<String, String, String> {
		ProgressDialog progress;
		/**
		 * Set on the background thread from the reply's message tag and read in onPostExecute for
		 * the success and failed banners.
		 */
		String res_message;

		@Override
		protected void onPreExecute() {
			Log.i("onPreExecute", "#onPreExecute #mob_resend_pin");

			try {
				// The dialog cannot be cancelled by back or outside taps, so it stays up until
				// onPostExecute dismisses it; a failure to show it is only logged.
				progress = new ProgressDialog(RegisterCredentialActivity.this, R.style.MyTheme);
				progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.cutomdialog));
				progress.show();
				progress.setCancelable(false);//Disable back button of the device
				progress.setCanceledOnTouchOutside(false);//SetCancel touch outside the dialog area

			} catch (Exception e) {
				Log.i("Exception", "Exception in ProgressDialog.show");
			}
		}

		@Override
		protected String doInBackground(String... param) {
			String result = "";
			Log.i(TAG, "#mob_user_registration #doInBackground");

			// The stored Token_ID, or "-1" when absent, is sent as authentication_token.
			String auth_token = getSharedPreferences(CommonUtilities.USER_SP, 0).getString("Token_ID", "-1");

			try {
				// Names and values are passed as parallel arrays, so each value must stay at the
				// same index as its parameter name.
				HttpResponse response = Util.connect(serviceUrl + "/droid_website/mob_user_registration.ashx",
						new String[]{
								"patient_id", "username", "password", "authentication_token"},
						new String[]{patient_id, temp_uname, temp_password, auth_token}
				);

				// A null response becomes "error", which onPostExecute shows as the no-connection
				// message.
				if (response == null) {
					Log.e("Connection Failed", "Connection Failed!");
					result = "error";
					return result;
				}

				//Get the returned XML response from service call using InputStream
				String xml = Util.readStream(response.getEntity().getContent());

				//### If service call does not return any response return an error
				if (xml.trim().length() == 0) {
					String res_message = "No details from server";
					Log.i(TAG, res_message);
					result = "error";
					return result;
				}

				//framing the document builder to parse the response XML TAGs
				xml = xml.replaceAll("\n", "");
				xml = xml.replaceAll("\r", "");
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Entity references are kept as reference nodes in the parsed tree instead of
				// being replaced by their text.
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(xml.toString()));
				Document doc = db.parse(is);

				NodeList nodes = doc.getElementsByTagName("register_user");

				// The first register_user element whose mob_response is recognised decides the
				// result. "Success" must match exactly, while "failed" matches in any case. When
				// nothing matches or parsing throws, the result stays "" and falls to the final
				// branch of onPostExecute.
				for (int i = 0; i < nodes.getLength(); i++) {
					String msg = Util.getTagValue(nodes, i, "mob_response");
					//#### If response value is "AuthenticationError" return it so the user is logged out.
					if (msg.equals("AuthenticationError")) {
						result = msg;
						return result;
					} else if (msg.equals("Success")) {
						result = "success";
						res_message = Util.getTagValue(nodes, i, "message");
						return result;
					} else if (msg.equalsIgnoreCase("failed")) {
						result = "failed";
						res_message = Util.getTagValue(nodes, i, "message");
						return result;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		//Method runs on the UI thread after doInBackground(Params...) is finished
		@Override
		protected void onPostExecute(String result) {
			//Close the progress dialog
			try {
				progress.dismiss();

				// An authentication error shows a long toast and then logs the user out to the
				// login screen.
				if (result.equalsIgnoreCase("AuthenticationError")) {

					SharedPreferences errorMessages = getSharedPreferences("ERROR_MSG", 0);
					String res_message = errorMessages.getString("msg_authentication_error_1", "-1");
					Toast toast = Toast.makeText(getApplicationContext(), res_message,
							Toast.LENGTH_LONG);
					toast.show();
					logoutClick();

				} else if (result.equals("success")) {

					// The banner turns green and hides after 3000 ms, then the 3500 ms redirect
					// below returns to the login screen.
					txt_errorMessage.setBackgroundResource(R.color.green);
					txt_errorMessage.setContentDescription(res_message);
					setNotificationMessage(res_message);
					// Redirect after 3.5 seconds
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							//redirect to Main Login page
							Intent intent = new Intent(RegisterCredentialActivity.this, AuthenticationActivity.class);
							startActivity(intent);
							overridePendingTransition(0, 0);
							finish();

						}
					}, 3500);


				} else if (result.equals("failed")) {
					// Failed job
					txt_errorMessage.setContentDescription(res_message);
					setNotificationMessage(res_message);
				} else {
					SharedPreferences errorMessages = getSharedPreferences("ERROR_MSG", 0);
					String res_message = errorMessages.getString("NoConnectionError", "-1");
					setNotificationMessage(res_message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			super.onPostExecute(result);

		}
	}

}
