package com.zaldatix.telehealth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.LocationManager;

import com.zaldatix.telehealth.meters.LeMeter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Shared steps of the Bluetooth LE reader tests: a patient with a meter, signed in on a phone. */
public class BleSteps {
	public static final String PATIENT = "1002";
	private static String[] was;
	private static String type;

	/**
	 * The care team gives Robert Hill the meter (name, MAC as bare hex, serial number), then he
	 * signs in on a phone with Bluetooth and location on; returns his home screen.
	 */
	public static Activity signedInWith(String measureType, String name, String mac, String sn) throws Exception {
		type = measureType;
		was = Host.server().assignSensor(PATIENT, measureType, name, mac, sn);
		shadowOf(LeMeter.adapter()).setEnabled(true);
		LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setLocationEnabled(true);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return Host.signIn(AccountSteps.login(), "roberthill", "hill1948");
	}

	/** Gives the patient his manual sensor back. */
	public static void restore() throws Exception {
		if (was != null)
			Host.server().assignSensor(PATIENT, type, was[0], was[1], was[2]);
		was = null;
	}

	/** Opens a reader as its router does: with the meter's MAC as "macaddress" where it passes one. */
	public static Activity open(Class<? extends Activity> reader, String mac) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), reader);
		if (mac != null)
			intent.putExtra("macaddress", mac);
		return Host.start(intent);
	}

	/** Lets the app bind a service of its own, as the system would: created, and its binder handed over. */
	public static void bindable(Class<? extends Service> cls) {
		Service service = Robolectric.buildService(cls).create().get();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(intent.getComponent(),
				service.onBind(intent));
	}

	/** Lets the app run until it opens a screen of this class, which is returned (null if it never does). */
	public static Activity until(Class<? extends Activity> screen, long seconds) {
		Activity next;
		while ((next = Host.next(seconds)) != null)
			if (screen.isInstance(next))
				return next;
		return null;
	}

	/** The rows a query on one of the app's databases gives, each as its columns' texts. */
	public static List<List<String>> rows(SQLiteOpenHelper db, String sql) {
		List<List<String>> rows = new ArrayList<List<String>>();
		try (Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
			while (c.moveToNext()) {
				List<String> row = new ArrayList<String>();
				for (int i = 0; i < c.getColumnCount(); i++)
					row.add(c.getString(i));
				rows.add(row);
			}
		}
		return rows;
	}
}
