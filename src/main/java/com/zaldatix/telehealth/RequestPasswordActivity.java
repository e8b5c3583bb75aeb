/*
 * Shows the forgot-password screen: a header, an underlined support text that opens the dialer, a
 * reset button that goes to ResetPasswordActivity, and a back button to AuthenticationActivity.
 * The support text and the reset button share the activity's onClick switch, while the back button
 * has its own listener.
 */
package com.zaldatix.telehealth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 *  Class to show the reset password message in a text view and Text View for other message to reach call center.
 */

public class RequestPasswordActivity extends Activity implements View.OnClickListener{

	private Button btn_back;
	private TextView lost_password_desc2;
	private Button btn_reset;
	private TextView txt_forgotPasswordHeader;
	GlobalClass appClass;
	String TAG="RequestPasswordActivity";

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appClass = (GlobalClass) getApplicationContext();
		// Runs before setContentView, so it takes effect before the layout is inflated.
		appClass.setDefaultLanguage(RequestPasswordActivity.this);
		setContentView(R.layout.activity_request_password);

		SharedPreferences errorMessages = getSharedPreferences("ERROR_MSG", 0);
		getActionBar().setTitle(getResources().getString(R.string.actionbar_name));
		txt_forgotPasswordHeader  = (TextView) findViewById(R.id.txt_forgotPasswordHeader);
		lost_password_desc2 = (TextView) findViewById(R.id.lost_password_desc2);
		lost_password_desc2.setOnClickListener(this);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_reset=(Button) findViewById(R.id.btn_resetPassword);
		btn_reset.setOnClickListener(this);
		try{
			//Set labels if there is any data
			String lost_password_desc1 = errorMessages.getString("forgot_password_msg1", "");
			String lost_password_desc3 = errorMessages.getString("forgot_password_msg2", "");
			String lost_password_desc2_message = errorMessages.getString("forgot_password_msg3", "");
			String resetAt = getResources().getString(R.string.resetAt);

			// The text is wrapped in u tags and rendered with Html.fromHtml so it shows
			// underlined; it is empty when the preference is unset.
			lost_password_desc2.setText(Html.fromHtml("<u>"+lost_password_desc2_message+"</u>"));
		}catch(Exception e){
			e.printStackTrace();
		}

		btn_back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RequestPasswordActivity.this,AuthenticationActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}

		});

	}
	@Override
	protected void onPostResume() {
		super.onPostResume();

		// After 500 ms this sends a focus accessibility event to the header so a screen reader
		// starts there; shutdown still lets the scheduled task run.
		Runnable task = new Runnable() {
			public void run() {
				txt_forgotPasswordHeader.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
		};
		ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
		worker.schedule(task, 500, TimeUnit.MILLISECONDS);
		worker.shutdown();
	}
	@Override
	public void onClick(View v) {
		// Only the support text and the reset button are registered with this handler; other ids
		// fall to the empty default.
		switch (v.getId())
		{
			case R.id.lost_password_desc2:
				callSupportNumber();
				break;

			case R.id.btn_resetPassword:
				redirectToRestPassword();
				break;
			default:

				break;
		}
	}

	private void redirectToRestPassword() {
		// Finishing and passing 0, 0 transitions moves to the reset screen with no animation and
		// drops this screen from the back stack.
		Intent intent = new Intent(RequestPasswordActivity.this,ResetPasswordActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}

	/**
	 * Redirect to Call support Number
	 */
	private void callSupportNumber() {
		try {
			// The number is the displayed text with hyphens removed, e.g. "555-0100" becomes
			// "5550100" and is opened as "tel:5550100". ACTION_DIAL fills in the dialer without
			// placing the call.
			String CurrentString = lost_password_desc2.getText().toString().trim().replaceAll("-", "");
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:"+CurrentString));
			startActivity(callIntent);
		} catch (ActivityNotFoundException e) {
			// Reached when no app handles dialing; the error is only logged.
			Log.i("ActivityNotFoundExcept", e.getMessage());
		}

	}



	/**
	 * The empty body without super ignores the back key, so the back button is the only way out of
	 * this screen.
	 */
	@Override
	public void onBackPressed() {

	}
}
