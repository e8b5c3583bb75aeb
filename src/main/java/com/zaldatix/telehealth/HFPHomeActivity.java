/*
 * Shows the home layout and starts a session through the inherited startSession when the session
 * button is tapped.
 */
package com.zaldatix.telehealth;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

public class HFPHomeActivity extends Titlewindow{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hfp_home);
		
		((Button)findViewById(R.id.btn_hfp_session)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				startSession();
			}
		});
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Empty override: the back key is swallowed, so it does not close this screen.
	 */
	@Override
	 public void onBackPressed() {
	     return;
	 }

}
