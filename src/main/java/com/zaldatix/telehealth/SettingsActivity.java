/*
 * Handles first-run server setup. On start it clears the reminder flag, writes fixed server values
 * through liveBuild and then forwards to Config_Errors_Fetch_Activity whenever a server URL is
 * stored. Otherwise the user types a host and port, which Save stores under Server_url,
 * Server_port and Server_post_url before forwarding the same way. Empty fields show a temporary
 * error banner instead.
 */
package com.zaldatix.telehealth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldatix.telehealth.util.CommonUtilities;

public class SettingsActivity extends Activity {
	String servername;
	EditText server, port;
	Button save;
	Dialog dialog;
	RelativeLayout error_notify;
	TextView error_display;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		server = (EditText) findViewById(R.id.server);
		port = (EditText) findViewById(R.id.port);
		save = (Button) findViewById(R.id.btnsave);
		error_notify = (RelativeLayout) findViewById(R.id.error_notify);
		error_display = (TextView) findViewById(R.id.error_display);

		// When launched from the launcher into a task that already holds other activities, this
		// copy finishes at once so the existing task is shown instead of a second start.
		if (!isTaskRoot()
				&& getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
				&& getIntent().getAction() != null
				&& getIntent().getAction().equals(Intent.ACTION_MAIN)) {

			finish();
			return;
		}
		error_notify.setVisibility(View.GONE);
		// Resets REMINDER_STATUS to false on each start that gets past the check above.
		SharedPreferences settings1 = getSharedPreferences("REMINDER_STATUS",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedPreferences1 = settings1.edit();
		sharedPreferences1.putBoolean("REMINDER_STATUS", false);
		sharedPreferences1.commit();

		addListenerOnButton();
		// liveBuild runs before the URL is read below, so the value it wrote is the one the "-1"
		// check sees.
		liveBuild();// to build APP in live mode

		servername = getSharedPreferences(CommonUtilities.SERVER_URL_SP,
				Context.MODE_PRIVATE).getString("Server_url", "-1");

		SharedPreferences userSettings = getSharedPreferences("Login_User",
				Context.MODE_PRIVATE);
		userSettings.getString("username", "-1");

		if (!servername.equals("-1")) {
			final Intent intent = new Intent(this,
					Config_Errors_Fetch_Activity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
			// finish() does not end onCreate, so the typeface lines below still run.
			finish();
		}

		TextView textserver = (TextView) findViewById(R.id.textserver);
		TextView textport = (TextView) findViewById(R.id.textport);

		Typeface myfont = Typeface.createFromAsset(getAssets(),
				"fonts/FrutigerLTStd-Roman.otf");
		textserver.setTypeface(myfont, Typeface.NORMAL);
		textport.setTypeface(myfont, Typeface.NORMAL);

	}

	/**
	 * Overwrites the three server keys with fixed values. Any exception is swallowed, and nothing
	 * is committed if it happens before commit().
	 */
	public void liveBuild() {
		try {
			SharedPreferences app_premission = getSharedPreferences(
					CommonUtilities.SERVER_URL_SP, Context.MODE_PRIVATE);
			SharedPreferences.Editor sharedPreferences = app_premission.edit();
			sharedPreferences.putString("Server_url", "server.example");
			sharedPreferences.putString("Server_port", "443");
			sharedPreferences.putString("Server_post_url",
					"https://www.server.example");
			sharedPreferences.commit();
		} catch (Exception e) {
		}
	}

	private void addListenerOnButton() {
		save.setOnClickListener(new View.OnClickListener() {

			// saving server details to shared preferences
			public void onClick(View v) {
				// Both fields must be non-empty before trimming, so a field of only spaces passes
				// and is saved as an empty string.
				if (((server
						.getText().toString().length() != 0) && (port.getText()
						.toString().length() != 0))) {
					SharedPreferences app_premission = getSharedPreferences(
							CommonUtilities.SERVER_URL_SP, Context.MODE_PRIVATE);
					SharedPreferences.Editor sharedPreferences = app_premission
							.edit();
					sharedPreferences.putString("Server_url", server.getText()
							.toString().trim());
					sharedPreferences.putString("Server_port", port.getText()
							.toString().trim());
					sharedPreferences.putString("Server_post_url",
							("https://" + server.getText().toString().trim())
									+ (":" + port.getText().toString().trim()));
					sharedPreferences.commit();
					Intent intent = new Intent(SettingsActivity.this,
							Config_Errors_Fetch_Activity.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
					finish();
				}

				else {
					errorShow();
				}
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void errorShow() {

		// Shows the invalid-server message, then hides it and clears its text after 5000 ms
		// through a Handler on this thread.
		error_notify.setVisibility(View.VISIBLE);
		Typeface myfont = Typeface.createFromAsset(getAssets(),
				"fonts/FrutigerLTStd-Roman.otf");
		error_display.setTypeface(myfont, Typeface.NORMAL);
		error_display.setText(getString(R.string.invalidserver));
		error_display.setTypeface(myfont, Typeface.NORMAL);

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				error_display.setText("");
				error_notify.setVisibility(View.GONE);

			}
		}, 5000);

	}

}
