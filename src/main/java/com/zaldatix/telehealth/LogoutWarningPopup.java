/*
 * Warning popup shown before an automatic logout. It starts a 60-second timer. If OK has not been
 * pressed by then, it writes R_LOGOUT as 0 in REMINDER_PREF, closes, and opens
 * AuthenticationActivity. Pressing OK instead restarts the shared countdown timer held in
 * GlobalClass and closes the popup.
 */
package com.zaldatix.telehealth;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;

import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class LogoutWarningPopup extends Activity {

	private Button btnOk;
	TextView t;
    /**
     * Read by the delayed logout task. That task is never removed from the Handler, so this flag
     * is what stops it after OK is pressed.
     */
    private boolean isOkClicked = false;
	GlobalClass appClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_logout_warning_popup);
		appClass=(GlobalClass)getApplicationContext();
		t=(TextView)findViewById(R.id.logout_warning_message);
		// Reset on each creation so a new popup starts unacknowledged.
		isOkClicked=false;
		// Log out automatically if OK is not pressed within a minute
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if(!isOkClicked){
					SharedPreferences sh_Pref = getSharedPreferences("REMINDER_PREF", MODE_PRIVATE);
					Editor toEdit = sh_Pref.edit();
					toEdit.putInt("R_LOGOUT", 0);
					toEdit.commit();
					// The popup finishes before AuthenticationActivity is started from the
					// application context.
					finish();
					Intent authen = new Intent(getApplicationContext(), AuthenticationActivity.class);
					startActivity(authen);

				}
			}
		}, 60000);
		btnOk = (Button)findViewById(R.id.btn_logoutWarningOk);
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				SharedPreferences sh_Pref = getSharedPreferences("REMINDER_PREF", MODE_PRIVATE);
				Editor toEdit = sh_Pref.edit();
				// A missing LOAD_STATUS reads as -1 and takes the else branch.
				int loadStatus = sh_Pref.getInt("LOAD_STATUS", -1);
				// When LOAD_STATUS is 1, the click also clears it, and the countdown restarts as well.
				if(loadStatus == 1){
					Log.e("TitleWindow", "IN #onUserInteraction LOAD_STATUS = 1");
					toEdit.putInt("LOAD_STATUS", 0);
					toEdit.commit();
					isOkClicked=true;
					// Calling cancel and then start restarts appClass.countDownTimer from its full
					// duration. appClass is set in onCreate, which runs before any click.
					appClass.countDownTimer.cancel();
					appClass.countDownTimer.start();
				}
				else {
					Log.e("TitleWindow", "IN #onUserInteraction LOAD_STATUS = 0 or -1");
					isOkClicked=true;
					appClass.countDownTimer.cancel();
					appClass.countDownTimer.start();
				}
				finish();
			}
		});
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		Runnable task = new Runnable() {
			@Override
			public void run() {

				// Sends a focus event on the warning text so accessibility services announce it.
				t.sendAccessibilityEvent(
						AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
		};
		// The focus event is sent on the UI thread one second after resume.
		t.postDelayed(task, TimeUnit.SECONDS.toMillis(1));
	}

}
