/*
 * Lets a patient choose a new password: the two entry fields are checked on the device for length
 * and equality, then an AsyncTask sends the password, together with the patient id, username and
 * token from shared preferences, to a server endpoint and parses the XML reply. The parsed result
 * selects the outcome. An authentication error returns to AuthenticationActivity. Success shows a
 * popup that, after a delay or when closed, opens PinValidationActivity when the caller's
 * DeviceStatus is "0" and FinalMainActivity otherwise. Any other result shows a timed error
 * banner. The values read in onCreate are kept in fields that the popup's navigation reads later.
 */
package com.zaldatix.telehealth;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This class will be use for validate new password entered by Patient.
 */
public class NewPasswordActivity extends Activity implements View.OnClickListener {

	private TextView txt_errorMessage, txt_headerNewPassword;
	private EditText edt_newPassword, edt_reEnterNewPassword;
	private Button btn_back, btn_submit;

	private String TAG = "NewPasswordActivity";

	/**
	 * Set only when the user closes the success popup, so that the delayed auto-navigation
	 * runnable, which checks this flag, does not start a second activity.
	 */
	private boolean isCloseClick = false;

	/**
	 * password is copied from the field just before the task starts and is read by doInBackground.
	 * The other three come from the intent extras and decide where the success popup leads.
	 */
	private String password, deviceStatus, pin_id, pin_message;
	
	/**
	 * When true, FinalMainActivity receives the extra "Flow" with the value "true".
	 */
	private boolean reminderFlow;
	
	GlobalClass appClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_password);
		
		getActionBar().setTitle(getResources().getString(R.string.actionbar_name));
		
		appClass = (GlobalClass)getApplicationContext();

		txt_errorMessage = (TextView) findViewById(R.id.txt_errorMessage);
		txt_headerNewPassword = (TextView) findViewById(R.id.txt_headerNewPassword);
		edt_newPassword = (EditText) findViewById(R.id.edt_enterNewPassword);
		edt_reEnterNewPassword = (EditText) findViewById(R.id.edt_reEnterPassword);
		btn_back = (Button) findViewById(R.id.btn_newPasswordBack);
		btn_submit = (Button) findViewById(R.id.btn_newPasswordSubmit);

		btn_back.setOnClickListener(this);
		btn_submit.setOnClickListener(this);

		// Mode 0 is MODE_PRIVATE. The flag is false when it was never stored.
		SharedPreferences rs = getSharedPreferences("REMINDER_STATUS", 0);
		reminderFlow = rs.getBoolean("REMINDER_STATUS", false);

		// Read device status and pin details passed by the caller.
		try {
			// The defaults only cover missing keys. With no extras at all, the three fields stay
			// null.
			Bundle b = getIntent().getExtras();
			if (b != null) {
				deviceStatus = b.getString("DeviceStatus", "-1");
				pin_id = b.getString("pin_id", "-1");
				pin_message = b.getString("message", "");
			}
		} catch (Exception e) {
			Log.i("AuthenticationActivity", "R_ID Exception:" + e);
		}

	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Announce the header once the screen is shown.
		Runnable newrunnable = new Runnable() {  
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						txt_headerNewPassword.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
					}
				});
				} 
			};  
			// This is a one-shot scheduler that sends the header focus event 500 ms after each
			// resume. Calling shutdown right after schedule still lets the already delayed task
			// run. The event itself is posted back to the UI thread because the worker thread must
			// not touch views.
			ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();  
			worker.schedule(newrunnable, 500L, TimeUnit.MILLISECONDS); 
			worker.shutdown();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_newPasswordBack:

			backClick();

			break;

		case R.id.btn_newPasswordSubmit:

			validatePassword();
			break;
		}
	}

	/**
	 * Returns to AuthenticationActivity without a transition and finishes this screen. This is the
	 * only way out, since onBackPressed does nothing.
	 */
	private void backClick() {
		Intent registrationIntent = new Intent(getApplicationContext(), AuthenticationActivity.class);
		startActivity(registrationIntent);
		overridePendingTransition(0, 0);
		finish();
	}

	/**
	 * <h2>clearAlldata</h2> <br>
	 * This method is using for clear activity layout field.
	 */
	private void clearAlldata() {
		edt_newPassword.setText("");
		edt_reEnterNewPassword.setText("");
	}

	/**
	 * <h2>validatePassword</h2> <br>
	 * <p>
	 * This method will validate new password and re-enter new password. This
	 * validation method work depend on length and matching both password.
	 * </p>
	 */
	private void validatePassword() {

		// Both values are trimmed first. For example, "abc " becomes "abc", whose length of 3 is
		// under 4, so the re-enter popup shows. Both values must reach 4 characters before they
		// are compared, and a mismatch shows the invalid popup.
		String new_password = edt_newPassword.getText().toString().trim();
		String reEnter_password = edt_reEnterNewPassword.getText().toString().trim();

		if (new_password.length() >= 4 && reEnter_password.length() >= 4) {
			if (!new_password.equals(reEnter_password)) {
				showPopup("invalid");
			} else {
				password = edt_newPassword.getText().toString().trim();
				// A new task object is created on every submit because an AsyncTask instance can
				// only be executed once.
				new createNewPassword().execute();
			}

		} else {
			showPopup("reEnter");
		}
	}

	/**
	 * <h2>showPopup</h2> <br>
	 * <p>
	 * This method is using for show custom popup space.
	 * </p>
	 * 
	 * @param header
	 *            this string argument is using for show either invalid password
	 *            success message.
	 */
	private void showPopup(final String header) {
		// The dialog cannot be cancelled by touch or back, so only the close image or the success
		// timer removes it.
		final Dialog dialog = new Dialog(NewPasswordActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.reset_password_popup);
		dialog.setTitle("Custom Alert Dialog");
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		ImageView imgview_resetPopupClose = (ImageView) dialog.findViewById(R.id.imgview_resetPopupClose);
		TextView txt_resetPopupHeader = (TextView) dialog.findViewById(R.id.txt_resetPopupHeader);
		final TextView txt_resetPasswordPopupError = (TextView) dialog.findViewById(R.id.txt_resetPasswordPopupError);
		TextView txt_resetPasswordPopupErrorNumber = (TextView) dialog.findViewById(R.id.txt_resetPasswordPopupErrorNumber);
		Button btn_resetPopupClose = (Button) dialog.findViewById(R.id.btn_resetPopupClose);

		// The error number and close button are hidden, which leaves the image as the only manual
		// close control.
		txt_resetPasswordPopupErrorNumber.setVisibility(View.GONE);
		btn_resetPopupClose.setVisibility(View.GONE);

		// This runnable is only posted for the "success" header. It navigates only if the dialog
		// is still showing and the user has not already closed it, which prevents a double start.
		final Handler handler = new Handler();
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (dialog.isShowing() && !isCloseClick) {

					dialog.dismiss();
					if (deviceStatus.equals("0")) {
						Intent p_activity = new Intent(NewPasswordActivity.this, PinValidationActivity.class);
						p_activity.putExtra("pin_id", pin_id);
						p_activity.putExtra("message", pin_message);
						p_activity.putExtra("class_status", "true");
						startActivity(p_activity);
						overridePendingTransition(0, 0);
						finish();

					} else {
						Intent myIntent = new Intent(getApplicationContext(), FinalMainActivity.class);
						// setFlags replaces any flags on the intent with this single value.
						myIntent.setFlags(0x00010000);
						
						if(reminderFlow){
							myIntent.putExtra("Flow", "true");
						}
						
						startActivity(myIntent);
						overridePendingTransition(0, 0);
						finish();
					}
				}
			}
		};

		// set header and body text.
		if (header.equals("reEnter")) {
			txt_resetPopupHeader.setText(R.string.reEnterPassword);
			txt_resetPasswordPopupError.setText(R.string.reEnterPasswordDesc);
		} else if (header.equals("success")) {
			// With touch exploration on, the body text gets focus after 2 s and navigation follows
			// 10 s later, 12 s in all. Without it, navigation happens after 5 s.
			AccessibilityManager accessibilityManager = (AccessibilityManager) 
				    getSystemService(Context.ACCESSIBILITY_SERVICE); 
			txt_resetPopupHeader.setText(R.string.passwordChanged);
			txt_resetPasswordPopupError.setText(R.string.passwordChangedDesc);
			
			if(accessibilityManager.isTouchExplorationEnabled()){
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						txt_resetPasswordPopupError.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
						handler.postDelayed(runnable, 10000);
					}
				}, 2000);
			}else{
				handler.postDelayed(runnable, 5000);
			}
		} else {
			// Every other header, including "invalid", gets the invalid-password text. No timer is
			// posted for it, so the user must close it.
			txt_resetPopupHeader.setText(R.string.invalidPassword);
			txt_resetPasswordPopupError.setText(R.string.invalidPasswordDesc);
		}

		dialog.show();

		// For success, isCloseClick is set before navigating, so a still-pending auto-navigation
		// runnable becomes a no-op.
		imgview_resetPopupClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

				if (header.equals("success")) {
					isCloseClick = true;
					if (deviceStatus.equals("0")) {
						Intent p_activity = new Intent(NewPasswordActivity.this, PinValidationActivity.class);
						p_activity.putExtra("pin_id", pin_id);
						p_activity.putExtra("message", pin_message);
						p_activity.putExtra("class_status", "true");
						startActivity(p_activity);
						overridePendingTransition(0, 0);
						finish();

					} else {
						Intent myIntent = new Intent(getApplicationContext(), FinalMainActivity.class);
						myIntent.setFlags(0x00010000);
						if(reminderFlow){
							myIntent.putExtra("Flow", "true");
						}
						startActivity(myIntent);
						overridePendingTransition(0, 0);
						finish();
					}

				}

				// The entry fields are cleared whenever any popup is closed by hand.
				clearAlldata();
			}
		});
	}

	/**
	 * <h2>setNotificationMessage For error message</h2> <br>
	 * This method is use to show an error message for a few seconds.
	 * 
	 * @param actualError
	 *            Actual message.
	 */
	public void setNotificationMessage(String actualError) {
		// Cancelling the running fade and resetting alpha makes repeated calls start fully
		// visible. Submit stays disabled while the banner is shown.
		txt_errorMessage.animate().cancel();
		txt_errorMessage.setAlpha(1.0f);
		txt_errorMessage.setVisibility(View.VISIBLE);
		txt_errorMessage.setText(actualError);
		btn_submit.setEnabled(false);

		// The first run comes after 3000 ms. The timer is cancelled on that first run, so the 3000
		// ms period does not repeat the hide. The Timer thread hands the view changes to the UI
		// thread.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						txt_errorMessage.animate().alpha(0.0f);
						txt_errorMessage.setVisibility(View.GONE);
						btn_submit.setEnabled(true);
						timer.cancel();
					}
				});
			}
		}, 3000, 3000);
	}

	
	/**
	 * <h2>logoutClick</h2> <br>
	 * This method will use for Authentication Error.
	 */
	public void logoutClick(){
		// Called when the server reports AuthenticationError. It returns to the authentication
		// screen and finishes this one.
		Intent registrationIntent = new Intent(getApplicationContext(), AuthenticationActivity.class);
		startActivity(registrationIntent);
		finish();
	}

	/**
	 * This override is deliberately empty, so system back is swallowed and the back button is the
	 * only exit.
	 */
	@Override
	public void onBackPressed() {
		// Back navigation is disabled on this screen.
	}

	/**
	 * <p>
	 * <b>createNewPassword</b><br>
	 * This class will send new created password to the server.
	 * </p>
	 */
	private class createNewPassword extends AsyncTask<String, String, String> {

		ProgressDialog pDialog;

		/**
		 * This is set in the background only for the "failed" case and is shown by onPostExecute.
		 */
		String failMessage;

		/**
		 * These initializers run when the task is constructed on the UI thread in
		 * validatePassword. Missing preferences become "-1".
		 */
		SharedPreferences ServerURL = getSharedPreferences(CommonUtilities.SERVER_URL_SP, 0);
		String servicePostUrl = ServerURL.getString("Server_post_url", "-1");

		SharedPreferences Login_User = getSharedPreferences("Login_User", 0);
		String loginUserName = Login_User.getString("username", "-1");

		SharedPreferences user_sp = getSharedPreferences(CommonUtilities.USER_SP, 0);
		String patient_id = user_sp.getString("patient_id", "-1");

		@Override
		protected void onPreExecute() {
			Log.i("onPreExecute", "#onPreExecute #mob_request_pin");
			try {
				pDialog = new ProgressDialog(NewPasswordActivity.this, R.style.MyTheme);
				pDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.cutomdialog));
				pDialog.show();
				pDialog.setCancelable(false);
				pDialog.setCanceledOnTouchOutside(false);
			} catch (Exception e) {
				Log.i("Exception", "Exception in ProgressDialog.show");

			}

		}

		@Override
		protected String doInBackground(String... params) {

			String status = "";

			Log.i(TAG, "#mob_request_pin #doInBackground");

			// The token is read from the same user preferences as patient_id, with "-1" when it is
			// absent.
			String auth_tokenid = getSharedPreferences(CommonUtilities.USER_SP, 0).getString("Token_ID", "-1");

			try {

				HttpResponse httpResponse_onboard;

				// The endpoint path is appended to the stored base URL. The parameter names pair
				// with the values by position, so the two arrays must stay in the same order.
				httpResponse_onboard = Util.connect(servicePostUrl + "/droid_website/mob_update_password.ashx",
						new String[] { "patient_id", "username", "password",
								"authentication_token" }, new String[] { patient_id, loginUserName, password, auth_tokenid });

				// A null response yields "error", which onPostExecute reports with the
				// connection_error message.
				if (httpResponse_onboard == null) {
					Log.e("Connection Failed", "Connection Failed!");
					return "error";
				}

				String str_response_onboard = Util.readStream(httpResponse_onboard.getEntity().getContent());

				if (str_response_onboard.trim().length() == 0) {
					Log.i(TAG, "No details for the current serial number from server");
					return "error";
				}

				// Carriage returns are stripped from the reply before it is parsed.
				String xmlEvents_onboard = str_response_onboard.replaceAll("\r", "");

				DocumentBuilderFactory dbf_onboard = DocumentBuilderFactory.newInstance();
				// Reject DOCTYPE declarations where the parser supports it.
				try {
					// This feature name is recognised only by some parsers. A parser that rejects
					// it throws ParserConfigurationException, which is ignored so that parsing
					// continues with its defaults.
					dbf_onboard.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException ignored) {
				}
				DocumentBuilder db_onboard = dbf_onboard.newDocumentBuilder();

				InputSource is_onboard = new InputSource();
				is_onboard.setCharacterStream(new StringReader(xmlEvents_onboard.toString()));

				Document dom_onboard = db_onboard.parse(is_onboard);
				// Only the first update_password element is read. If there is none, or parsing
				// throws, status keeps "" (or any value already set) and falls through to the
				// connection error branch.
				NodeList nl_onboard = dom_onboard.getElementsByTagName("update_password");

				if (nl_onboard.getLength() > 0) {
					String mob_response = Util.getTagValue(nl_onboard, 0, "mob_response");

					// "AuthenticationError" is passed on unchanged and "Success" becomes
					// "success". Any other value becomes "failed", with the server's message kept
					// for the banner.
					if (mob_response.equals("AuthenticationError")) {
						status = mob_response;
					} else if (mob_response.equals("Success")) {
						status = "success";
					} else {
						status = "failed";
						failMessage = Util.getTagValue(nl_onboard, 0, "message");
					}

				}
			} catch (Exception e) {

				e.printStackTrace();
			}

			// The possible results are "", "error", "AuthenticationError", "success" and "failed".
			return status;
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				pDialog.dismiss();
				// Only the authentication check ignores case. Results that match no branch,
				// including "" and "error", show the connection_error text, or "-1" when that
				// preference is missing.
				if (result.equalsIgnoreCase("AuthenticationError")) {
					SharedPreferences Preference = getSharedPreferences("ERROR_MSG", 0);
					String errorMessage = Preference.getString("msg_authentication_error_1", "-1");
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
					
					logoutClick();

				} else if (result.equals("success")) {

					showPopup("success");
				} else if (result.equals("failed")) {
					setNotificationMessage(failMessage);
				} else {
					SharedPreferences Preference = getSharedPreferences("ERROR_MSG", 0);
					String errorMessage = Preference.getString("connection_error", "-1");
					setNotificationMessage(errorMessage);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			super.onPostExecute(result);
		}
	}
}
