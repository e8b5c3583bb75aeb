/*
 * Stores glucose readings for the current patient in one SQLite table and tracks each row's state
 * in the Status column. The two checked inserts write Status 1 and refuse a row whose
 * LastUpdatedDate already exists: InsertGlucoseMeasurement checks all rows, and the _TD variant
 * checks only Status 0 rows. The skip insert writes Status 0 with is_reminder set and checks
 * nothing. SelectMeasuredglucose returns Status 0 rows, and the two update methods flip a row's
 * Status between 1 and 0. GetCurrentDateValues reports whether the newest qualifying row falls on
 * the patient's current date and, optionally, time slot.
 */
package com.zaldatix.telehealth.dal;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaldatix.telehealth.bean.ClassMeasurement;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.Constants;
import android.util.Log;
import com.zaldatix.telehealth.util.TestDate;
import com.zaldatix.telehealth.util.Util;

public class Glucose_db extends SQLiteOpenHelper {

	public static final String dbName = "OPTC_Glucose_v2.db";
	public final String glucose_Table = "Droid_Measurement_Glucose";
	public Context context;
	/**
	 * Each query method reassigns these fields; the select methods hand the cursor to the caller,
	 * who must close it.
	 */
	public Cursor cursorMeasurement, repeatCursor;
	public Glucose_db(Context ctx) {
		// The version is fixed at 1 and onUpgrade is empty, so columns added to onCreate only
		// appear in newly created database files.
		super(ctx, dbName, null, 1);
		context = ctx;
	}

	public void onCreate(SQLiteDatabase Glucosedb) {

		// Status is 1 for rows from the checked inserts and 0 for rows from the skip insert or
		// rows reset by UpdateglucoseData_as_valid; is_reminder defaults to 0 and only the skip
		// insert sets it to 1.
		Glucosedb
				.execSQL("CREATE TABLE IF NOT EXISTS "
						+ glucose_Table
						+ "(Glucose_Id INTEGER PRIMARY KEY AUTOINCREMENT,GlucoseValue INTEGER,LastUpdatedDate TEXT,Status  INTEGER,Patient_Id INTEGER, InputMode INTEGER, sectionDate TEXT, timeslot TEXT,prompt_flag TEXT,is_reminder INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
	}

	/**
	 * Returns the new Glucose_Id, or -1 when a row with the same LastUpdatedDate already exists or
	 * an SQLException is caught.
	 */
	public int InsertGlucoseMeasurement(ClassMeasurement mBmeasure) {
		SQLiteDatabase mdatabase = this.getWritableDatabase();
		int _id = -1;
		try {

			ContentValues values = new ContentValues();

			// Patient_Id has INTEGER affinity, so a numeric id string is stored as an integer.
			String patientId = Constants.getdroidPatientid();

			values.put("GlucoseValue", mBmeasure.getGlucose_Value());

			// input mode 0 keeps the measurement's own date
			if (mBmeasure.getInputmode() == 0) {
				values.put("LastUpdatedDate", mBmeasure.getLast_Update_Date());
				String countQuery = "SELECT * FROM "
						+ glucose_Table
						+ " where LastUpdatedDate=?";
				repeatCursor = mdatabase.rawQuery(countQuery,
						new String[] { String.valueOf(mBmeasure.getLast_Update_Date()) });
			} else {
				String currentDateTime = TestDate.getCurrentTime();
				String countQuery = "SELECT * FROM "
						+ glucose_Table
						+ " where LastUpdatedDate=?";
				repeatCursor = mdatabase.rawQuery(countQuery,
						new String[] { String.valueOf(mBmeasure.getLast_Update_Date()) });
				// Non-zero input modes stamp the stored row with the device's current time instead
				// of the supplied date.
				values.put("LastUpdatedDate", currentDateTime);
			}

			values.put("Status", 1);
			values.put("Patient_Id", patientId);
			values.put("InputMode", mBmeasure.getInputmode());
			values.put("timeslot", mBmeasure.getTimeslot());
			values.put("sectionDate", mBmeasure.getSectionDate());
			values.put("prompt_flag", mBmeasure.getPrompt_flag());
			
			

			// skip the insert if a row with this date is already present
			if (repeatCursor.getCount() > 0) {
				Log.e("Glucose_db", "Repeat Insert Attempt");
				repeatCursor.close();

			} else {
				
				repeatCursor.close();
				mdatabase.insert(glucose_Table, null, values);
				// last_insert_rowid is per connection, so it has to run on mdatabase straight
				// after the insert; with the AUTOINCREMENT key it equals Glucose_Id. The query
				// yields exactly one row, so the loop sets _id once.
				cursorMeasurement = mdatabase
						.rawQuery("SELECT last_insert_rowid()", null);
				if (cursorMeasurement.moveToFirst()) {
					do {
						_id = cursorMeasurement.getInt(0);
					} while (cursorMeasurement.moveToNext());
				}

				cursorMeasurement.close();
				mdatabase.close();
			}

		} catch (SQLException e) {
		}
		Log.e("TAG", "inserted glucoseId--: " + _id);
		return _id;
	}
	
	/**
	 * Same flow as InsertGlucoseMeasurement, but only Status 0 rows with the same LastUpdatedDate
	 * block the insert, and the failure value is 0 instead of -1. For example, an existing Status
	 * 1 row with that date does not stop a new insert here.
	 */
	public int InsertGlucoseMeasurement_TD(ClassMeasurement mBmeasure) {
		SQLiteDatabase mdatabase = this.getWritableDatabase();
		int _id = 0;
		try {

			ContentValues values = new ContentValues();

			String patientId = Constants.getdroidPatientid();

			values.put("GlucoseValue", mBmeasure.getGlucose_Value());

			// input mode 0 keeps the measurement's own date
			if (mBmeasure.getInputmode() == 0) {
				values.put("LastUpdatedDate", mBmeasure.getLast_Update_Date());
				String countQuery = "SELECT * FROM "
						+ glucose_Table
						+ " where LastUpdatedDate=? and Status=0";
				repeatCursor = mdatabase.rawQuery(countQuery,
						new String[] { String.valueOf(mBmeasure.getLast_Update_Date()) });
			} else {
				String currentDateTime = TestDate.getCurrentTime();
				String countQuery = "SELECT * FROM "
						+ glucose_Table
						+ " where LastUpdatedDate=? and Status=0";
				repeatCursor = mdatabase.rawQuery(countQuery,
						new String[] { String.valueOf(mBmeasure.getLast_Update_Date()) });
				values.put("LastUpdatedDate", currentDateTime);
			}

			values.put("Status", 1);
			values.put("Patient_Id", patientId);
			values.put("InputMode", mBmeasure.getInputmode());
			values.put("timeslot", mBmeasure.getTimeslot());
			values.put("sectionDate", mBmeasure.getSectionDate());
			values.put("prompt_flag", mBmeasure.getPrompt_flag());

			// skip the insert if a matching row is already present
			if (repeatCursor.getCount() > 0) {
				Log.e("Glucose_db", "Repeat Insert Attempt");
				repeatCursor.close();

			} else {
				
				repeatCursor.close();
				mdatabase.insert(glucose_Table, null, values);
				cursorMeasurement = mdatabase
						.rawQuery("SELECT last_insert_rowid()", null);
				if (cursorMeasurement.moveToFirst()) {
					do {
						_id = cursorMeasurement.getInt(0);
					} while (cursorMeasurement.moveToNext());
				}

				cursorMeasurement.close();
				mdatabase.close();
			}

		} catch (SQLException e) {
		}
		Log.e("TAG", "inserted glucoseId--: " + _id);
		return _id;
	}

	/**
	 * Writes a row with Status 0 and is_reminder 1 without a duplicate check, so repeated calls
	 * add repeated rows. Returns the new id, or 0 on SQLException.
	 */
	public int InsertGlucoseMeasurement_skip(ClassMeasurement mBmeasure) {
		SQLiteDatabase mdatabase = this.getWritableDatabase();
		int _id = 0;
		try {

			ContentValues values = new ContentValues();

			String patientId = Constants.getdroidPatientid();

			values.put("GlucoseValue", mBmeasure.getGlucose_Value());

			if (mBmeasure.getInputmode() == 0) {
				values.put("LastUpdatedDate", mBmeasure.getLast_Update_Date());
			} else {
				String currentDateTime = TestDate.getCurrentTime();
				values.put("LastUpdatedDate", currentDateTime);
			}

			values.put("Status", 0);
			values.put("Patient_Id", patientId);
			values.put("InputMode", mBmeasure.getInputmode());
			values.put("timeslot", mBmeasure.getTimeslot());
			values.put("sectionDate", mBmeasure.getSectionDate());
			values.put("prompt_flag", mBmeasure.getPrompt_flag());
			values.put("is_reminder", 1);
			
		
			mdatabase.insert(glucose_Table, null, values);
			cursorMeasurement = mdatabase
					.rawQuery("SELECT last_insert_rowid()", null);
			if (cursorMeasurement.moveToFirst()) {
				do {
					_id = cursorMeasurement.getInt(0);
				} while (cursorMeasurement.moveToNext());
			}

			cursorMeasurement.close();
			mdatabase.close();

		} catch (SQLException e) {
			return _id;
		}

		return _id;
	}
	/**
	 * Returns every row for the current patient id; the caller owns the cursor and must close it.
	 */
	public Cursor ExecGluQuery() 
	{
		SQLiteDatabase db;
		db = this.getReadableDatabase();
		cursorMeasurement = db.rawQuery("SELECT * FROM "
				+ glucose_Table + " where Patient_Id="+ Constants.getdroidPatientid(), null);
		return cursorMeasurement; 
	}
				
	public Cursor SelectMeasuredglucose() 
	{
		SQLiteDatabase db;
		db = this.getReadableDatabase();

		SharedPreferences sp = context
				.getSharedPreferences(CommonUtilities.USER_SP, 0);
		String patientId = sp.getString("patient_id", "-1");

		// Pending rows are all Status 0 rows for any patient id other than 0, not only rows for
		// the current patient.
		cursorMeasurement = db.rawQuery("SELECT * FROM "
				+ glucose_Table + " where Status=0 and Patient_Id!=0",
				null);

		return cursorMeasurement;
	}
	
	/**
	 * Sets Status to 1, the value the checked inserts write; a rowId that matches nothing changes
	 * no rows.
	 */
	public void UpdateglucoseData(int rowId) {

		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE " + glucose_Table + " Set Status=1  WHERE Glucose_Id="
				+ rowId);
		db.close();
	}

	/**
	 * Sets Status back to 0, so SelectMeasuredglucose returns the row again.
	 */
	public void UpdateglucoseData_as_valid(int rowId) {

		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE " + glucose_Table + " Set Status=0  WHERE Glucose_Id="
				+ rowId);
		db.close();
	}
	
	/**
	 * Removes the glucose row whose Glucose_Id equals rowId; an unknown id deletes nothing.
	 */
	public void delete_pulse_data(int rowId) {

		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE  FROM " + glucose_Table + " where Glucose_Id="+ rowId);
		Log.e("delete_pulse_data","DELETED ID"+ rowId);
		db.close();
	}
	
	/**
	 * Returns 1 when the newest qualifying row for the current patient is dated today in the
	 * patient's time zone, otherwise 0. Rows with sectionDate "0", GlucoseValue -101 or timeslot
	 * "AP" are filtered out before ordering by Glucose_Id descending with a limit of 1.
	 */
	public int GetCurrentDateValues(int time, String timezone, Context context) {

		int count = 0;

		SQLiteDatabase db = this.getWritableDatabase();

		String patientId = Constants.getdroidPatientid();
		String columns[] = { "sectionDate" ,"timeslot"};
		String selection = "Patient_Id = ? "
				+ "AND sectionDate != ? "
				+ "AND GlucoseValue != ? "
				+ "AND timeslot != ?";

		String[] selectionArgs = { patientId, "0", "-101","AP" };

		cursorMeasurement = db.query(glucose_Table,
				columns, selection, selectionArgs, null, null, "Glucose_Id DESC", "1");

		 String timeSlot = "";
		 String SectionDate = "";

		// At most one row arrives. With none, SectionDate stays empty and both comparisons below
		// give 0. The date is the first ten characters of sectionDate, so a shorter stored value
		// makes substring throw.
		for (cursorMeasurement.moveToFirst(); !cursorMeasurement.isAfterLast();) {
			SectionDate = cursorMeasurement.getString(0).substring(0, 10);
			timeSlot = cursorMeasurement.getString(1);
			int lengthz = cursorMeasurement.getString(0).length();
			String zone = cursorMeasurement.getString(0).substring(lengthz - 2,
					lengthz);
			cursorMeasurement.moveToNext();
		}
		cursorMeasurement.close();

		
		

		// The patient's zone time is cut to its first ten characters as well, so both sides
		// compare the same leading date text.
		String DBready = Util.get_patient_time_zone_time(context).substring(0,
				10);

		Log.e("LOg Temperature>>>>", time + "");
		// time 0 only compares the date, otherwise the time slot must match too
		if (time == 0) {
			if (SectionDate.trim().equalsIgnoreCase(DBready.trim())) {
				count = 1;
			}
		} else {
			// When time is non-zero, the timezone argument must also equal the stored timeslot
			// exactly. Only the argument is trimmed, and the match is case-sensitive.
			if (SectionDate.trim().equalsIgnoreCase(DBready.trim())
					&& timezone.trim().equals(timeSlot)) {
				count = 1;
			}
		}

		db.close();
		return count;
	}

}
