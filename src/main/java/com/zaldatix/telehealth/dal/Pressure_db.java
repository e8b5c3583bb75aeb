/*
 * Stores blood pressure readings in a local SQLite table and tells whether the latest reading
 * already covers today's session. The two insert methods write the same columns from a
 * ClasssPressure bean and differ only in Status and is_reminder; each returns the new PressureId.
 * Rows with Status 0 are the ones SelectMeasuredpressure returns, and UpdatepressureData and
 * UpdatepressureData_as_valid move a row out of and back into that set. Each method that opens a
 * cursor stores it in the shared cursorPreesure field, and the query methods return their cursor
 * still open for the caller to close.
 */
package com.zaldatix.telehealth.dal;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaldatix.telehealth.bean.ClasssPressure;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.Constants;
import android.util.Log;
import com.zaldatix.telehealth.util.TestDate;
import com.zaldatix.telehealth.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Pressure_db extends SQLiteOpenHelper {

	public static final String dbName = "OPTC_Pressure_v2.db";
	public static final String dmp_Table = "_Pressure1";
	/**
	 * Holds the cursor opened most recently by any method of this helper. Each query overwrites
	 * it, and it may already be closed when read, because the insert methods and
	 * GetCurrentDateValues close theirs.
	 */
	public Cursor cursorPreesure;
	public Context context;

	public Pressure_db(Context context) {
		// The schema version is fixed at 1 and onUpgrade does nothing, so columns added in
		// onCreate reach only devices that do not yet have this database file.
		super(context, dbName, null, 1);
		this.context = context;
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// is_reminder defaults to 0, so only InsertPressure_skip ends up with 1 there. MeasureDate
		// is stamped from the clock at insert time, while sectionDate and timeslot come from the
		// caller and drive GetCurrentDateValues.
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ dmp_Table
				+ "(PressureId INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "PatientId INTEGER,Systolic INTEGER,Diastolic INTEGER,Pulse INTEGER,"
				+ "MeasureDate TEXT,Status INTEGER,InputMode INTEGER,"
				+ " sectionDate TEXT,timeslot TEXT,prompt_flag TEXT,body_movment TEXT,irregular_pulse TEXT,battery_level TEXT," +
				"measurement_position_flag TEXT,cuff_fit_flag TEXT,is_reminder INTEGER DEFAULT 0)");
	}

	@SuppressLint("SimpleDateFormat")
	public int InsertPressure(ClasssPressure form) {

		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

		int lastPressure_Id = 0;

		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa",
				Locale.US);
		String formattedDate = sdf.format(new Date());
		ContentValues contentValues = new ContentValues();
		// PatientId comes from the bean here, while ExecQuery and GetCurrentDateValues filter on
		// Constants.getdroidPatientid(). The two must hold the same id for the reading to be found
		// later.
		contentValues.put("PatientId", form.getPatient_Id());

		contentValues.put("Systolic", form.getSystolic());
		contentValues.put("Diastolic", form.getDiastolic());
		contentValues.put("Pulse", form.getPulse());
		contentValues.put("MeasureDate", TestDate.getCurrentTime());
		contentValues.put("InputMode", form.getInputmode());
		contentValues.put("timeslot", form.getTimeslot());
		contentValues.put("sectionDate", form.getSectionDate());
		contentValues.put("prompt_flag", form.getPrompt_flag());
		// Status 1 keeps this row out of SelectMeasuredpressure, which returns only Status 0 rows.
		contentValues.put("Status", 1);
		contentValues.put("body_movment", form.getBody_movment());
		contentValues.put("irregular_pulse", form.getIrregular_pulse());
		contentValues.put("battery_level", form.getBattery_level());
		contentValues.put("measurement_position_flag", form.getMeasurement_position_flag());
		contentValues.put("cuff_fit_flag", form.getCuff_fit_flag());

		sqLiteDatabase.insert(dmp_Table, null, contentValues);

		// last_insert_rowid() gives the rowid of the insert just made on this connection. Because
		// PressureId is an INTEGER PRIMARY KEY, that value is the new PressureId. The query yields
		// one row, so the loop body runs once.
		cursorPreesure = sqLiteDatabase.rawQuery("SELECT last_insert_rowid()",
				null);
		if (cursorPreesure.moveToFirst())
		{
			do {
				lastPressure_Id = cursorPreesure.getInt(0);
			} while (cursorPreesure.moveToNext()); // move the cursor to the next
													// row
		}

		cursorPreesure.close();
		sqLiteDatabase.close();
		return lastPressure_Id;
	}
	
	@SuppressLint("SimpleDateFormat")
	public int InsertPressure_skip(ClasssPressure form) {

		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

		int lastPressure_Id = 0;

		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa",
				Locale.US);
		String formattedDate = sdf.format(new Date());
		ContentValues contentValues = new ContentValues();
		contentValues.put("PatientId", form.getPatient_Id());

		contentValues.put("Systolic", form.getSystolic());
		contentValues.put("Diastolic", form.getDiastolic());
		contentValues.put("Pulse", form.getPulse());
		contentValues.put("MeasureDate", TestDate.getCurrentTime());
		contentValues.put("InputMode", form.getInputmode());
		contentValues.put("timeslot", form.getTimeslot());
		contentValues.put("sectionDate", form.getSectionDate());
		contentValues.put("prompt_flag", form.getPrompt_flag());
		// Status 0 together with is_reminder 1 makes this row appear in SelectMeasuredpressure,
		// unlike rows written by InsertPressure.
		contentValues.put("Status", 0);
		contentValues.put("body_movment", form.getBody_movment());
		contentValues.put("irregular_pulse", form.getIrregular_pulse());
		contentValues.put("battery_level", form.getBattery_level());
		contentValues.put("measurement_position_flag", form.getMeasurement_position_flag());
		contentValues.put("cuff_fit_flag", form.getCuff_fit_flag());
		contentValues.put("is_reminder", 1);

		sqLiteDatabase.insert(dmp_Table, null, contentValues);

		cursorPreesure = sqLiteDatabase.rawQuery("SELECT last_insert_rowid()",
				null);
		if (cursorPreesure.moveToFirst())
		{
			do {
				lastPressure_Id = cursorPreesure.getInt(0);
			} while (cursorPreesure.moveToNext()); // move the cursor to the next
													// row
		}

		cursorPreesure.close();
		sqLiteDatabase.close();
		return lastPressure_Id;
	}
	
	/**
	 * Runs any SQL the caller builds against this database and returns the open cursor; closing it
	 * is the caller's job.
	 */
	public Cursor SelectDBValues(String strSql) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor DataCursor = null;
		DataCursor = db.rawQuery(strSql, null);

		cursorPreesure = DataCursor;
		return cursorPreesure;
	}
	
	
	public Cursor ExecQuery() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor DataCursor = null;
		// Returns every row, whatever its Status, for the patient id currently held in Constants.
		DataCursor = db
				.rawQuery(
						"SELECT * FROM " + dmp_Table + " where PatientId="
								+ Constants.getdroidPatientid(), null);

		cursorPreesure = DataCursor;
		return cursorPreesure;
	}

	// Select data from the Database

	public Cursor SelectMeasuredpressure() {
		Log.i("SelectMeasuredpressure", "");
		Log.i("SelectMeasuredpressure", "patientId=>"
				+ context.getSharedPreferences(
						CommonUtilities.USER_SP,
						Context.MODE_PRIVATE).getString("patient_id",
						"-1"));
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor DataCursor = null;
		// Returns Status 0 rows for every patient except id 0, not only for the patient id logged
		// above.
		DataCursor = db.rawQuery("SELECT * FROM " + dmp_Table
				+ " where Status=0 and PatientId!=0", null);
		cursorPreesure = DataCursor;

		return cursorPreesure;

	}

	// Upade the BP data
	public void UpdatepressureData(int measurementID) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Setting Status to 1 removes the row from what SelectMeasuredpressure returns. An id that
		// matches no row changes nothing.
		String updatedatabase = "UPDATE  " + dmp_Table
				+ " Set Status=1  WHERE PressureId=" + measurementID + "";
		db.execSQL(updatedatabase);
		db.close();
	}
	
public void delete_pressure_data(int measurementID) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		String delete = "DELETE  FROM " + dmp_Table
				+ " where PressureId=" + measurementID + "";
		db.execSQL(delete);
		db.close();
	}

	public void UpdatepressureData_as_valid(int measurementID) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Undoes UpdatepressureData by putting the row back into the Status 0 set.
		String updatedatabase = "UPDATE  " + dmp_Table
				+ " Set Status=0  WHERE PressureId=" + measurementID + "";
		db.execSQL(updatedatabase);
		db.close();
	}

	// Returns 1 when the latest reading is from today (and, for a non-zero id, from the same timeslot).
	public int GetCurrentDateValues(int intMeasurementId, String timeslot,
			Context context) {
		// These defaults apply when no row matches. "-1" can never equal a 10-character date
		// prefix, so an empty result always returns 0.
		String sectionDate = "-1";
		String previous_timeslot = "sometimeslot";
		String strPatientId = "";
		String prompt_Flag="";
		SQLiteDatabase db = this.getWritableDatabase();

		strPatientId = Constants.getdroidPatientid();

		String[] columns = new String[2];

		columns[0] = "sectionDate";
		columns[1] = "timeslot";

		String[] values = new String[4];
		values[0] = strPatientId;
		values[1] = "0";
		values[2] = "-101";
		values[3] = "AP";

		// Picks the newest row (PressureId DESC, limit 1) for this patient. It skips rows whose
		// sectionDate is "0", whose Systolic is -101, or whose timeslot is "AP".
		String selectClause = "PatientId = ? AND sectionDate != ? AND Systolic != ? AND timeslot != ?";
		Cursor cursor = db.query(dmp_Table, columns, selectClause, values,
				null, null, "PressureId DESC", "1");
		cursorPreesure = cursor;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// Only the first 10 characters of sectionDate are compared, against the first 10 of
			// the patient time-zone clock. Stored sectionDate values must therefore be at least 10
			// characters long and begin with a date in that clock's format.
			sectionDate = cursor.getString(0).substring(0, 10);
			previous_timeslot = cursor.getString(1);
			prompt_Flag= cursor.getString(0).substring(cursor.getString(0).length()-2, cursor.getString(0).length());

			cursor.moveToNext();
		}
		// Close cursor
		cursor.close();
		String szTempCurrentDate = "00";
		boolean bIsCurrentDate = false;

		szTempCurrentDate = Util.get_patient_time_zone_time(context).substring(
				0, 10);
        Log.e("LOg Pressure>>>>",intMeasurementId+"");

		// Id 0 asks only whether today already has a reading; any other id also needs the timeslot
		// to match. For example, when the dates match, an argument " PM" against a stored "PM"
		// returns 1. A stored "PM " returns 0, because only the argument is trimmed.
		if (intMeasurementId == 0) {
			if (sectionDate.trim().equalsIgnoreCase(szTempCurrentDate.trim())){
				bIsCurrentDate = true;
			}
			else{
				bIsCurrentDate = false;
			}
		} else {
			if (sectionDate.trim().equalsIgnoreCase(szTempCurrentDate.trim())
					&& (timeslot.trim().equals(previous_timeslot))
				) {
				bIsCurrentDate = true;
			} else {
				bIsCurrentDate = false;
			}
		}
		db.close();
		if (bIsCurrentDate) {
			return 1;
		} else {
			return 0;
		}

	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		return;
	}

}
