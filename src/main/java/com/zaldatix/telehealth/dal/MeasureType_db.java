/*
 * Records sensor entries per measure type, each with a Status flag, in one SQLite table. insert
 * replaces any existing row for the same measuretypeId, and the update methods set Status for all
 * rows or for one type. Select_skipped_vitals returns only Status 1 rows, while Select_vitals
 * returns everything.
 */
package com.zaldatix.telehealth.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaldatix.telehealth.bean.ClassMeasureType;

public class MeasureType_db extends SQLiteOpenHelper {
	/**
	 * Receives the cursor from each select method; the caller closes it.
	 */
	Cursor cursorMeasurement;
	public final String sensor_Table = "Droid_sensor_details";
	public static final String dbName = "_Sensor1.db";
	public Cursor cursorSensor;

	public MeasureType_db(Context context) {
		super(context, dbName, null, 1);
	}

	public void onCreate(SQLiteDatabase sensorDatabase) {
		sensorDatabase
				.execSQL("CREATE TABLE IF NOT EXISTS "
						+ sensor_Table
						+ "(Id INTEGER PRIMARY KEY AUTOINCREMENT,patientId INTEGER,measuretypeId INTEGER,Status  INTEGER,Date_sensor TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
	}

	public void insert(ClassMeasureType mBmeasuretype) {
		SQLiteDatabase mdatabase = this.getWritableDatabase();
		try {

			// Deleting before inserting gives replace semantics keyed on measuretypeId. The quoted
			// id still matches the INTEGER column, because SQLite applies numeric affinity to the
			// text operand.
			mdatabase.execSQL("DELETE  FROM " + sensor_Table
					+ " WHERE measuretypeId='"
					+ mBmeasuretype.getMeasuretypeId() + "'");

			ContentValues values = new ContentValues();
			values.put("patientId", mBmeasuretype.getPatientId());
			values.put("measuretypeId", mBmeasuretype.getMeasuretypeId());
			values.put("Status", mBmeasuretype.getStatus());
			values.put("Date_sensor", mBmeasuretype.getDate());
			mdatabase.insert(sensor_Table, null, values);
			mdatabase.close();
		} catch (SQLException e) {
		}

	}

	public Cursor Select_skipped_vitals() {
		SQLiteDatabase db;
		db = this.getReadableDatabase();
		cursorMeasurement = db.rawQuery("SELECT * FROM " + sensor_Table
				+ " where Status=1 ", null);
		return cursorMeasurement;
	}

	public Cursor Select_vitals() {
		SQLiteDatabase db;
		db = this.getReadableDatabase();
		cursorMeasurement = db.rawQuery("SELECT * FROM " + sensor_Table, null);
		return cursorMeasurement;
	}

	public void delete() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE  FROM " + sensor_Table);
		db.close();

	}

	public void updateStatusforAll(int mStatus) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE  " + sensor_Table + " Set Status=1");
		db.close();
	}

	public void updateStatusToZero() {

		SQLiteDatabase db = this.getWritableDatabase();
		// Resets every row to Status 0, after which Select_skipped_vitals returns nothing.
		db.execSQL("UPDATE  " + sensor_Table + " Set Status=0");

		db.close();

	}

	public void updateStatus(int mSensorTypeId) {

		SQLiteDatabase db = this.getWritableDatabase();
		// Only rows of the given type go to Status 0 and drop out of Select_skipped_vitals.
		db.execSQL("UPDATE  " + sensor_Table
				+ " Set Status=0  WHERE measuretypeId=" + mSensorTypeId);

		db.close();
	}

}
