/*
 * Shows the support screen with no title bar: a close button, a contact phone that screen readers
 * announce digit by digit, and a picture loaded from external storage. onCreate applies the
 * default language, builds the views and calls setPermission, which on Android M and later first
 * asks for external storage write permission. setSupportPicture runs either directly or from
 * onRequestPermissionsResult. isStorageAccessAllowed, set by that result, decides only whether the
 * phone description is written.
 */
package com.zaldatix.telehealth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.Constants;
import android.util.Log;

import java.io.File;

public class supportinfo extends Activity {
	ImageView imageView;
	GlobalClass appClass;
	TextView txtHelp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appClass = (GlobalClass) getApplicationContext();
		appClass.setDefaultLanguage(this);
		// requestWindowFeature must come before setContentView, otherwise Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.supportinfo);

		ImageButton btnclose = (ImageButton) findViewById(R.id.supportclose);
		imageView = (ImageView) findViewById(R.id.supportImage);
		btnclose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setPermission();
	}

	/**
	 * Starts true, so a direct call from setPermission writes the phone description; a denied
	 * request sets it false.
	 */
	private boolean isStorageAccessAllowed = true;

	private void setSupportPicture() {
		SharedPreferences sp = this.getSharedPreferences(CommonUtilities.USER_SP, 0);


		if (isStorageAccessAllowed) {
			txtHelp = (TextView) findViewById(R.id.texthelp);
			// Dashes become spaces and replaceAll(".", "$0 ") puts a space after every character,
			// so "12-34" becomes "1 2   3 4 " and is read out one digit at a time.
			txtHelp.setContentDescription(getResources().getString(R.string.support)
					+ sp.getString("contract_phone", "").replace("-", " ").replaceAll(".", "$0 "));
		}

		SharedPreferences sharedpreferences = this.getSharedPreferences(
				CommonUtilities.USER_SP, 0);
		Typeface rBold = Typeface.createFromAsset(getAssets(),
				"fonts/FrutigerLTStd-Roman.otf");

		// Copies the stored patient id, default "0", into Constants.
		Constants.setPatientid(sharedpreferences.getString("patient_id",
				"0"));


		String bitmappic = sharedpreferences
				.getString("contract_code_name",
						"-1");
		SharedPreferences sharedpreferenceserr = this
				.getSharedPreferences("ERROR_MSG", 0);

		// The "-1" default means no contract image name is stored; the view then keeps its layout
		// image.
		if (!bitmappic.equals("-1")) {
			String path = Environment.getExternalStorageDirectory()
					.toString() + "/versions/HFP/Images/";
			File file = new File(path);

			File file1 = new File(file.getAbsolutePath() + "/" + bitmappic
					+ ".png");
			// If the file is missing nothing is decoded and the layout image stays.
			if (file1.exists()) {
				Log.i("titl window", "File already exists");
				String pathk = Environment.getExternalStorageDirectory()
						.toString()
						+ "/versions/HFP/Images/"
						+ bitmappic
						+ ".png";
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode with inJustDecodeBounds only fills in the size fields and
				// returns no bitmap; the flag is then switched off for the real decode.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(pathk, options);
				options.inJustDecodeBounds = false;
				options.inPurgeable = true;
				Bitmap bitmap = BitmapFactory.decodeFile(pathk, options);
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	@SuppressLint("NewApi")
	private void setPermission() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (this.getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							1501);
				} else {
					setSupportPicture();
				}
			} else {
				setSupportPicture();
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String permissions[], int[] grantResults) {
		// Only code 1501 is handled; both outcomes call setSupportPicture, and the flag decides
		// only whether the phone description is set.
		switch (requestCode) {
			case 1501: {
				try {
					// A cancelled request gives an empty grantResults and counts as a denial.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						isStorageAccessAllowed = true;
						setSupportPicture();
					} else {
						isStorageAccessAllowed = false;
						setSupportPicture();
					}

				} catch (Exception e) {

				}
			}
		}
	}
}
