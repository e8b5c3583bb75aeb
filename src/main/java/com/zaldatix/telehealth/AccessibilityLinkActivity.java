/*
 * Shows accessibility contact details: an underlined support number that opens the phone dialer
 * when tapped, a link that opens an accessibility web page, and a back button that closes the
 * screen. The intent extra "from" decides which menu items are hidden. Half a second after resume,
 * the header receives a focus accessibility event.
 */
package com.zaldatix.telehealth;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;

import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AccessibilityLinkActivity extends Titlewindow implements View.OnClickListener {
	private TextView txtNumber, txt_accessibilityHeader, txt_accessibilitylink;
	private Button btnBack;
	private TextView txt_accessibilityDesc;
	/**
	 * Replaced in onCreate by the "from" extra. The value "login" hides the navigation items in
	 * onCreateOptionsMenu.
	 */
	String from = "login";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accessibility_link);
		getActionBar().setTitle(getResources().getString(R.string.actionbar_name));

		from = getIntent().getStringExtra("from");
		txtNumber = (TextView) findViewById(R.id.txt_accessibilityNumber);
		txt_accessibilitylink = (TextView) findViewById(R.id.txt_accessibilitylink);
		txt_accessibilityHeader = (TextView) findViewById(R.id.txt_accessibilityHeader);

		txtNumber.setOnClickListener(this);
		txt_accessibilitylink.setOnClickListener(this);

		btnBack = (Button) findViewById(R.id.btn_accessibilityBack);
		txt_accessibilityDesc = (TextView) findViewById(R.id.txt_accessibilityDesc);

		btnBack.setOnClickListener(this);

		// Wrapping the number string in <u> tags and passing it through Html.fromHtml shows it
		// underlined, which marks it as tappable.
		String value = "<u>" + getResources().getString(R.string.accessibility_number) + "</u>";
		txtNumber.setText(Html.fromHtml(value));
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Posting on the header view runs the event on the UI thread 500 ms later, once the layout
		// is showing, so a screen reader starts at the header.
		Runnable toRun = new Runnable() {
			@Override
			public void run() {
				txt_accessibilityHeader.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

			}
		};
		txt_accessibilityHeader.postDelayed(toRun, 500L);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// When coming from login, Home, Start and Options are hidden. Support is hidden in every
		// case.
		if (from.equals("login")) {
			menu.findItem(R.id.menu_Home).setVisible(false);
			menu.findItem(R.id.menu_Start).setVisible(false);
			menu.findItem(R.id.menu_options).setVisible(false);
		}
		menu.findItem(R.id.menu_Support).setVisible(false);
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back navigation is disabled on this screen
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_accessibilityBack:
			finish();
			break;
		case R.id.txt_accessibilityNumber:
			callSupportNumber();
			break;
		case R.id.txt_accessibilitylink:

			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://www.provider.example/accessibility1.html?s=TeleHealthTablet")));
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the dial string from the text the view displays, not from the resource. It trims
	 * outer spaces and removes hyphens, so "12-34" becomes "1234". ACTION_DIAL only opens the
	 * dialer with the number filled in and does not place the call. When no app handles it, the
	 * exception is logged and nothing else happens.
	 */
	private void callSupportNumber() {

		try {
			CharSequence goneText = txtNumber.getText();
			String text = goneText.toString();
			text = text.trim();
			text = text.replaceAll("-", "");
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + text));
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {

			Log.i("ActivityNotFoundExcept", ex.getMessage());
		}

	}

}
