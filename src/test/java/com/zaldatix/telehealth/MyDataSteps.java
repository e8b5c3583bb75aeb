package com.zaldatix.telehealth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.Util;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Shared steps of the My Data, vacation and support tests. */
class MyDataSteps {

	/** Mary Walker registered and signed in: the home screen. */
	static Activity home() throws Exception {
		Host.server();
		setClock();
		return SessionSteps.mary();
	}

	/** Robert Hill (kilograms, Celsius), already registered, signed in on a new phone: the home screen. */
	static Activity robertHome() throws Exception {
		Host.server();
		setClock();
		return Host.follow(Host.signIn(AccountSteps.login(), "roberthill", "hill1948"), 5);
	}

	/** The day daysAgo days before today, as the app dates readings (M/d/yyyy h:mm:ss a). */
	static String day(int daysAgo, String time) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -daysAgo);
		return new SimpleDateFormat("M/d/yyyy", Locale.US).format(c.getTime()) + " " + time;
	}

	/**
	 * A reading sent to the stand-in server the way the app's uploader posts it: the token and
	 * patient of the signed-in app, the measure date, then the vital's own headers (name, value...).
	 */
	static void upload(Activity app, String vital, String measureDate, String... headers) {
		SharedPreferences user = app.getSharedPreferences(CommonUtilities.USER_SP, 0);
		List<String> names = new ArrayList<String>(Arrays.asList("authentication_token", "patient_id", "measure_date"));
		List<String> values = new ArrayList<String>(Arrays.asList(user.getString("Token_ID", ""), user.getString("patient_id", ""), measureDate));
		for (int i = 0; i < headers.length; i += 2) {
			names.add(headers[i]);
			values.add(headers[i + 1]);
		}
		String url = app.getSharedPreferences(CommonUtilities.SERVER_URL_SP, 0).getString("Server_post_url", "-1");
		Util.connect(url + "/droid_website/mob_add_tpm_" + vital + ".ashx", names.toArray(new String[0]), values.toArray(new String[0]));
	}

	/** Taps a row of the dialog in front (the vital chooser) and lets the app load. */
	static void choose(int rowId) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(rowId).performClick();
		Host.next(3);
	}

	/**
	 * The phone's one clock: the framework reads Robolectric's clock, which starts in 1970, and the
	 * app the wall clock; this sets the first to the second (a moment ahead, as time passes while
	 * a screen opens). Forward only, so nothing pending runs early.
	 */
	static void setClock() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 2000);
	}

	/** Picks a date in a date picker opened by a button, on the phone's clock. */
	static void pickDate(Activity activity, int buttonId, int daysFromToday) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, daysFromToday);
		setClock();
		Host.pickDate(activity, buttonId, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	/** The date daysFromToday days from today as the vacation screen shows it (MM-dd-yyyy). */
	static String shown(int daysFromToday) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, daysFromToday);
		return new SimpleDateFormat("MM-dd-yyyy", Locale.US).format(c.getTime());
	}

	/** Turns the phone's network (as the app checks it) off or on. */
	static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			shadowOf(info).setConnectionStatus(on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		}
	}

	/** A screen's options menu as the action bar builds it. */
	static Menu optionsMenu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Taps an item of a screen's options menu, if the menu shows it; returns the screen it opens. */
	static Activity menu(Activity activity, int itemId) {
		MenuItem item = optionsMenu(activity).findItem(itemId);
		if (!item.isVisible()) {
			return activity;
		}
		activity.onOptionsItemSelected(item);
		Activity next = Host.next(3);
		return next == null ? activity : next;
	}

	/** Draws a view as the screen would. */
	static void draw(View view) {
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger's tap on a chart's value, then the chart drawn again. */
	static void tap(Chart<?> chart, Entry e) {
		draw(chart);
		PointF p = chart.getPosition(e, YAxis.AxisDependency.LEFT);
		long t = SystemClock.uptimeMillis();
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		draw(chart);
	}
}
