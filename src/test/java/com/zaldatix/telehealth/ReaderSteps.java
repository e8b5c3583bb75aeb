package com.zaldatix.telehealth;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the Bluetooth reader tests. */
class ReaderSteps {
	/**
	 * Robert Hill, registered, signs in from the launcher: terms, "Already a member? Sign in",
	 * login, until his sensors and settings are loaded and the home screen shows.
	 */
	static Activity signIn() throws Exception {
		Host.server();
		Activity screen = Host.signIn(AccountSteps.login(), "roberthill", "hill1948");
		for (int i = 0; i < 10 && !(screen instanceof NewHomeActivity); i++) {
			Activity next = Host.next(1);
			screen = next != null ? next : screen;
		}
		assertTrue(screen.toString(), screen instanceof NewHomeActivity);
		return screen;
	}

	/** A reader screen opened with the intent its router builds. */
	static Activity open(Class<? extends Activity> reader, Object... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), reader);
		for (int i = 0; i < extras.length; i += 2) {
			if (extras[i + 1] instanceof Integer) {
				intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
			} else {
				intent.putExtra((String) extras[i], (String) extras[i + 1]);
			}
		}
		return Host.start(intent);
	}

	/** Lets the app run, as the reading comes in, until it opens the given screen. */
	static Activity until(Class<? extends Activity> screen, int seconds) {
		for (int i = 0; i < seconds; i++) {
			Activity next = Host.next(0);
			if (screen.isInstance(next)) {
				return next;
			}
		}
		fail(screen.getSimpleName() + " not reached in " + seconds + " s");
		return null;
	}

	/** Lets the app run for a while; the screen it opened meanwhile, or null. */
	static Activity run(int seconds) {
		Activity opened = null;
		for (int i = 0; i < seconds; i++) {
			Activity next = Host.next(0);
			opened = next != null ? next : opened;
		}
		return opened;
	}

	/** Once the phone searches for devices, it finds this one, as its Bluetooth stack reports it. */
	static void found(BluetoothDevice device, int seconds) {
		for (int i = 0; i < seconds && !BluetoothAdapter.getDefaultAdapter().isDiscovering(); i++) {
			Host.next(0);
		}
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	/** The newest row of a table in one of the app's databases, or null. */
	static ContentValues lastRow(String db, String table, String id) {
		String path = RuntimeEnvironment.getApplication().getDatabasePath(db).getPath();
		try (SQLiteDatabase d = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = d.rawQuery("SELECT * FROM " + table + " ORDER BY " + id + " DESC LIMIT 1", null)) {
			if (!c.moveToFirst()) {
				return null;
			}
			ContentValues row = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, row);
			return row;
		}
	}

	/** The number of rows of a table. */
	static long count(String db, String table) {
		String path = RuntimeEnvironment.getApplication().getDatabasePath(db).getPath();
		try (SQLiteDatabase d = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)) {
			return DatabaseUtils.queryNumEntries(d, table);
		}
	}
}
