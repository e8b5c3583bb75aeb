/*
 * Stores temperature readings tagged with the patient id from Constants, using a Status flag that
 * moves rows into or out of SelectMeasuredTemperature's Status-0 result. The plain insert writes
 * Status 1 with the current time and returns the new row id; the skip variant writes Status 0 with
 * is_reminder 1; the service variant writes Status 0 with the reading's own timestamp.
 * UpdatetemparatureData and UpdatetemparatureData_as_valid switch a row between Status 1 and 0,
 * and GetCurrentDateValues checks whether the newest qualifying row is dated today in the
 * patient's time zone.
 */
package com.zaldatix.telehealth.dal;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaldatix.telehealth.bean.ClassTemperature;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.Constants;
import android.util.Log;
import com.zaldatix.telehealth.util.TestDate;
import com.zaldatix.telehealth.util.Util;

public class Temperature_db extends SQLiteOpenHelper {
	public final String temperatureTable = "_Temperature";
	public static final String dbName = "OTPC_Temperature_v2.db";
	/**
	 * Shared by every method; each query or insert reassigns it.
	 */
	public Cursor cursorTemperature;
	/**
	 * Stored so SelectMeasuredTemperature can open shared preferences.
	 */
	public Context context;

	public Temperature_db(Context context) {
		super(context, dbName, null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + temperatureTable
				+ "(Temperature_Id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "TemperatureValue TEXT," + "LastUpdatedDate TEXT,"
				+ "Status  INTEGER," + "Patient_Id INTEGER, "
				+ "InputMode INTEGER, " + "sectionDate TEXT, "
				+ "timeslot TEXT,"
				+ "is_reminder INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public int InsertTemperatureMeasurement(ClassTemperature newTemperature) {
		// Stays 0 when an SQLException is caught before the id is read.
		int insert_Temperature_ID = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			String strpatientid = Constants
					.getdroidPatientid();
			values.put("TemperatureValue", newTemperature.getTemperatureValue());
			values.put("LastUpdatedDate", TestDate.getCurrentTime());
			values.put("Status", 1);
			values.put("Patient_Id", strpatientid);
			values.put("InputMode", newTemperature.getInputmode());
			values.put("timeslot", newTemperature.getTimeslot());
			values.put("sectionDate", newTemperature.getSectionDate());
			db.insert(temperatureTable, null, values);
			// last_insert_rowid is tracked per connection, so it has to be queried on this db
			// before close; it returns the Temperature_Id just assigned, and the loop reads that
			// single value.
			cursorTemperature = db.rawQuery("SELECT last_insert_rowid()", null);
			if (cursorTemperature.moveToFirst()) {
				do {
					insert_Temperature_ID = cursorTemperature.getInt(0);
				} while (cursorTemperature.moveToNext());
			}
			cursorTemperature.close();
			db.close();
		} catch (SQLException e) {
		}
		return insert_Temperature_ID;
	}

	public int InsertTemperatureMeasurement_skip(ClassTemperature newTemperature) {
		int insert_Temperature_ID = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			String strpatientid = Constants
					.getdroidPatientid();
			values.put("TemperatureValue", newTemperature.getTemperatureValue());
			values.put("LastUpdatedDate", TestDate.getCurrentTime());
			values.put("Status", 0);
			values.put("Patient_Id", strpatientid);
			values.put("InputMode", newTemperature.getInputmode());
			values.put("timeslot", newTemperature.getTimeslot());
			values.put("sectionDate", newTemperature.getSectionDate());
			// Status 0 together with is_reminder 1 sets these rows apart; the other two inserts
			// leave is_reminder at its default of 0.
			values.put("is_reminder", 1);
			db.insert(temperatureTable, null, values);
			cursorTemperature = db.rawQuery("SELECT last_insert_rowid()", null);
			if (cursorTemperature.moveToFirst()) {
				do {
					insert_Temperature_ID = cursorTemperature.getInt(0);
				} while (cursorTemperature.moveToNext());
			}
			cursorTemperature.close();
			db.close();
		} catch (SQLException e) {
		}
		return insert_Temperature_ID;
	}

	public void InsertTemperatureMeasurementService(ClassTemperature newTemperature)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			String strpatientid = Constants
					.getdroidPatientid();
			values.put("TemperatureValue", newTemperature.getTemperatureValue());
			// Uses the reading's own date instead of the current time, and gives the caller no row
			// id.
			values.put("LastUpdatedDate", newTemperature.getMeassureDate());
			values.put("Status", 0);
			values.put("Patient_Id", strpatientid);
			values.put("InputMode", newTemperature.getInputmode());
			values.put("timeslot", newTemperature.getTimeslot());
			values.put("sectionDate", newTemperature.getSectionDate());
			db.insert(temperatureTable, null, values);
			db.close();
		} catch (SQLException e) {
		}

	}

	public Cursor ExecTempQuery() {
		SQLiteDatabase db = this.getReadableDatabase();
		String patient_id = Constants.getdroidPatientid();

		// The patient id is concatenated into the SQL text, so it has to be a numeric string. The
		// cursor stays open for the caller.
		String selectQuery = "SELECT * FROM " + temperatureTable
				+ " where Patient_Id=" + patient_id;
		cursorTemperature = db.rawQuery(selectQuery, null);
		return cursorTemperature;
	}

	public Cursor SelectMeasuredTemperature() {

		SharedPreferences pref = context.getSharedPreferences(
				CommonUtilities.USER_SP, Context.MODE_PRIVATE);
		String strPatientId = pref.getString("patient_id", "-1");

		SQLiteDatabase db = this.getReadableDatabase();
		// Matches Status 0 rows of any non-zero Patient_Id; the cursor stays open for the caller.
		String selectQuery = "SELECT * FROM " + temperatureTable
				+ " where Status=0 and Patient_Id!=0";
		cursorTemperature = db.rawQuery(selectQuery, null);
		return cursorTemperature;
	}

	public void UpdatetemparatureData(int Temperature_Id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Setting Status to 1 drops the row from SelectMeasuredTemperature's results; an id with
		// no row updates nothing.
		db.execSQL("UPDATE  " + temperatureTable + " Set " + "Status=1 " + " "
				+ " WHERE Temperature_Id" + "=" + Temperature_Id);

		db.close(); // Closing database connection
	}

	public void UpdatetemparatureData_as_valid(int Temperature_Id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Restoring Status 0 makes the row appear again in SelectMeasuredTemperature's results.
		db.execSQL("UPDATE  " + temperatureTable + " Set " + "Status=0 " + " "
				+ " WHERE Temperature_Id" + "=" + Temperature_Id);

		db.close(); // Closing database connection
	}

	public void delete_pulse_data(int Temperature_Id) {

		SQLiteDatabase db = this.getWritableDatabase();
		// Removes the one row with this Temperature_Id from the temperature table.
		db.execSQL("DELETE  FROM " + temperatureTable + " where "
				+ "Temperature_Id" + "=" + Temperature_Id);

		db.close(); // Closing database connection
	}

	// Returns 1 if the latest reading was taken today in the patient's time
	// zone and, unless mode_type is 0, in the given reminder timeslot.
	public int GetCurrentDateValues(int mode_type, String reminder_time,
			Context context) {

		SQLiteDatabase db = this.getWritableDatabase();

		String pid = Constants.getdroidPatientid();
		// Fetches the newest row (highest Temperature_Id) for the current patient, skipping rows
		// whose sectionDate is "0", TemperatureValue "-101" or timeslot "AP"; the limit "1" means
		// the loop below runs at most once.
		cursorTemperature = db.query(
				temperatureTable,
				new String[] { "sectionDate", "timeslot" },
				"Patient_Id = ? AND sectionDate != ? AND TemperatureValue != ? AND timeslot != ?",
				new String[] { pid, "0", "-101", "AP" }, null, null,
				"Temperature_Id DESC", "1");

		cursorTemperature.moveToFirst();
		String date = "", timeslot = "";

		// With no matching row, isAfterLast is already true, so date stays "" and the date
		// comparison below fails, giving 0.
		while (!cursorTemperature.isAfterLast()) {

			// sectionDate must be at least ten characters long or substring throws; only this
			// ten-character prefix is compared.
			date = cursorTemperature.getString(0).substring(0, 10);

			timeslot = cursorTemperature.getString(1);

			cursorTemperature.getString(0)
					.substring(cursorTemperature.getString(0).length() - 2,
							cursorTemperature.getString(0).length());

			cursorTemperature.moveToNext();
		}

		cursorTemperature.close();

		// Today's date in the patient's time zone, cut to the same ten-character prefix so the two
		// strings line up.
		String current_date = Util.get_patient_time_zone_time(context);
		current_date = current_date.substring(0, 10);

		int c = 0;
		Log.e("LOg Temperature>>>>", "" + mode_type);
		// Mode 0 compares dates only; both sides are trimmed and compared without regard to case.
		if (mode_type == 0) {

			if (date.trim().equalsIgnoreCase(current_date.trim())) {

				c = 1;

			} else {

				c = 0;

			}

		} else {

			// The timeslot test is exact and case-sensitive, and only reminder_time is trimmed, so
			// a stored timeslot that differs in case or padding never matches.
			if (date.trim().equalsIgnoreCase(current_date.trim())
					&& reminder_time.trim().equals(timeslot)) {

				c = 1;

			} else {

				c = 0;

			}

		}

		db.close();

		return c;

	}
}
