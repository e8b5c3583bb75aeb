/*
 * Displays the version information screen without a title bar, in the application's default
 * language. The close button only finishes the activity, and txt_udiHeader is drawn in bold with
 * the bundled Roman font asset.
 */
package com.zaldatix.telehealth;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import android.util.Log;

public class versionInfo extends Activity {
	GlobalClass appClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appClass = (GlobalClass) getApplicationContext();
		appClass.setDefaultLanguage(this);
		// requestWindowFeature has to precede setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.versioninfo);

		Log.e("--------------------", "----------------------------------------");
		txt_udiHeader = (TextView) findViewById(R.id.txt_UDIHeader);
		ImageButton btnclose = (ImageButton) findViewById(R.id.versionclose);
		btnclose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Typeface rBold = Typeface.createFromAsset(getAssets(),
				"fonts/FrutigerLTStd-Roman.otf");

		txt_udiHeader.setTypeface(rBold, Typeface.BOLD);

	}

	private TextView txt_udiHeader;

}
