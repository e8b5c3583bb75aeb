/*
 * Shows an error screen whose text comes from intent extras and from error strings stored in the
 * "ERROR_MSG" shared preferences, which Config_Errors_Fetch_Activity fills and keys by error code.
 * onCreate chooses the texts from class_name. When message is not "-1", it also shows a
 * short-lived notification and lengthens focus_time. onPostResume then moves accessibility focus
 * to the first error line once focus_time has passed. The only way out is the on-screen back
 * button, which opens RegistrationActivity and finishes this screen.
 */
package com.zaldatix.telehealth;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ConfigErrorActivity extends Activity {
	private TextView txt_config_error1, txt_config_error2, txt_config_error3,
			txt_errorMessage;
	private Button btn_back;
	private String message_desc = "", message = "", class_name = "";
	private String TAG = "ConfigErrorActivity";
	/**
	 * Delay in milliseconds before onPostResume focuses txt_config_error1. onCreate sets it to 500
	 * when message is "-1" and to 5000 otherwise, so the notification is announced first.
	 */
	long focus_time = 500;

	private GlobalClass appClass;
	private int redirector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config_error);
		getActionBar().setTitle(
				getResources().getString(R.string.actionbar_name));

		appClass = (GlobalClass) getApplicationContext();
		appClass.changeLanguage(ConfigErrorActivity.this);

		btn_back = (Button) findViewById(R.id.btn_back);
		txt_config_error1 = (TextView) findViewById(R.id.txt_config_error1);
		txt_config_error2 = (TextView) findViewById(R.id.txt_config_error2);
		txt_config_error3 = (TextView) findViewById(R.id.txt_config_error3);

		txt_errorMessage = (TextView) findViewById(R.id.txt_errorMessage);
		btn_back.setText(R.string.back);

		SharedPreferences pref_errorMessage = getSharedPreferences(
				"ERROR_MSG", 0); // 0 - for private mode

		try {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				message_desc = bundle.getString("message_desc");
				message = bundle.getString("message");
				class_name = bundle.getString("class_name");

				// message_desc is used as an error-code key into ERROR_MSG. An unknown code yields
				// "", which leaves txt_config_error1 blank in the non-reSendPin branch.
				String E_code = pref_errorMessage.getString(message_desc, "");

				// If class_name is missing, equals throws NullPointerException. The catch below
				// absorbs it, and the three views keep their layout text.
				if (class_name.equals("reSendPin")) {
					txt_config_error1.setText(message.trim());
					txt_config_error2
							.setContentDescription((getResources()
									.getString(R.string.forTechHelp_desc)));
					txt_config_error2.setText(Html.fromHtml((getResources()
							.getString(R.string.forTechHelp))));
					txt_config_error3.setText(pref_errorMessage.getString(
							"reg_error_message4", ""));
				} else {
					txt_config_error1.setText(E_code.trim());
					String string2 = pref_errorMessage.getString(
							"reg_error_message2", "")
							+ " "
							+ pref_errorMessage.getString(
									"reg_error_message3", "");
					// Spell out "OTH" so screen readers read the letters
					txt_config_error2
							.setContentDescription(string2.replace("OTH",
									"O T H"));

					// Only the reg_error_message3 part is rendered bold through the HTML markup.
					txt_config_error2.setText(Html.fromHtml(pref_errorMessage
							.getString("reg_error_message2", "")
							+ "<b> "
							+ pref_errorMessage.getString("reg_error_message3",
									"") + "</b>"));
					txt_config_error3.setText(pref_errorMessage.getString(
							"reg_error_message4", ""));
				}

				if (message.equals("-1")) {
					focus_time = 500;
				} else {
					focus_time = 5000;

					txt_errorMessage
							.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
					setNotificationMessage(message);
					// A second focus event 500 ms later announces the notification again.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							txt_errorMessage
									.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
						}
					}, 500);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The listener is set outside the try, so the button still works when reading the extras
		// fails.
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ConfigErrorActivity.this,
						RegistrationActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// onPostResume runs on every resume, so the focus move is posted again each time the
		// screen returns.
		Runnable changeTitle = new Runnable() {
			public void run() {
				txt_config_error1
						.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
		};

		// Move accessibility focus to the error text after focus_time
		new Handler().postDelayed(changeTitle, focus_time);
	}

	@Override
	public void onBackPressed() {
		// Back navigation is disabled on this screen
	}

	/**
	 * Shows message at full opacity and hides it after 3 seconds. The timer is scheduled at a
	 * fixed 3000 ms rate but cancels itself on its first run, so the hide happens once.
	 */
	public void setNotificationMessage(String message) {
		txt_errorMessage.setContentDescription(message);
		txt_errorMessage.setVisibility(View.VISIBLE);
		// Cancelling any running fade and resetting alpha makes a repeated call start fully
		// visible.
		txt_errorMessage.animate().cancel();
		txt_errorMessage.setAlpha(1.0f);
		txt_errorMessage.setText(message);
		final Timer timer = new Timer();

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the timer's own thread, so the view changes are posted to the
				// UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						txt_errorMessage.animate().alpha(0);
						txt_errorMessage.setVisibility(View.GONE);
						timer.cancel();
					}
				});
			}
		}, 3000, 3000);
	}

}
