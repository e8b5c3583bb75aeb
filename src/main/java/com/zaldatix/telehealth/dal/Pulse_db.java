/*
 * Stores oxygen readings, each with an oxygenValue and a PressureValue, in one SQLite table, and
 * single pressure values with a read id in a second table. The oxygen inserts take the patient id
 * from Constants, not from the bean, and differ in Status, is_reminder and which date and timeslot
 * columns they fill. Rows with Status 0 are the ones SelectMeasuredData returns, and
 * UpdateMeasureData and UpdateMeasureData_as_valid move a row out of and back into that set. Each
 * method that opens a cursor keeps it in cursorMeasurement, and the cursors returned to callers
 * stay open.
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

public class Pulse_db extends SQLiteOpenHelper {
	public Context context;

	/**
	 * Unlike dbName, both table names are instance fields, so reading them needs an object of this
	 * class.
	 */
	public final String oxygen_Table = "Droid_Measurement_BloodOxygen";

	public final String pressure_Table = "Droid_Measurement_pressure";

	public static final String dbName = "OPTC_Pulse_v2.db";

	/**
	 * Overwritten by every query; the insert methods and GetCurrentDateValues close the cursor
	 * they put here.
	 */
	public Cursor cursorMeasurement;

	public Pulse_db(Context context) {
		// With the version fixed at 1 and an empty onUpgrade, changes to onCreate reach only
		// devices that do not yet have this database file.
		super(context, dbName, null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ oxygen_Table
				+ "(Measurement_Id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "oxygenValue INTEGER,PressureValue INTEGER,LastUpdatedDate TEXT,"
				+ "Status  INTEGER,Patient_Id INTEGER, InputMode int, sectionDate TEXT, timeslot TEXT,is_reminder INTEGER DEFAULT 0)");

		// This table has no primary key, so inserting the same Pressure_Reade_Id again stores
		// another row.
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ pressure_Table
				+ "(Pressure_Reade_Id int,Value int,LastUpdatedDate TEXT,"
				+ "Status  int)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		return;
	}

	public int InsertOxymeterMeasurement(ClassMeasurement classMeasurement) {

		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
		int lastMeasureId = 0;

		// A thrown android.database.SQLException is swallowed, and the method then returns 0 as
		// the id.
		try {
			ContentValues contentValues = new ContentValues();
			int Status = 0;
			// Status ends at 1, which keeps the row out of SelectMeasuredData.
			Status=1;
			// The patient id comes from Constants, not from the bean, so it always matches the
			// filter used by ExecQuery and GetCurrentDateValues.
			String patientID = Constants.getdroidPatientid();
			contentValues.put("oxygenValue", classMeasurement.getOxygen_Value());
			contentValues.put("PressureValue",
					classMeasurement.getPressure_Value());
			contentValues.put("LastUpdatedDate", TestDate.getCurrentTime());
			contentValues.put("Status", Status);

			contentValues.put("Patient_Id", patientID);
			contentValues.put("timeslot", classMeasurement.getTimeslot());
			contentValues.put("sectionDate",
					classMeasurement.getSectionDate());
			contentValues.put("InputMode",
					classMeasurement.getInputmode());
			sqLiteDatabase.insert(oxygen_Table, null, contentValues);

			// last_insert_rowid() on this connection equals the new Measurement_Id, because that
			// column is an INTEGER PRIMARY KEY. The single-row result makes the loop run once.
			cursorMeasurement = sqLiteDatabase
					.rawQuery("SELECT last_insert_rowid()", null);
			if (cursorMeasurement.moveToFirst())
			{
				do {
					lastMeasureId = cursorMeasurement.getInt(0);
				} while (cursorMeasurement.moveToNext()); // move the cursor to
															// the next row
			}

			cursorMeasurement.close();
			sqLiteDatabase.close();
		} catch (SQLException e) {

		}
		return lastMeasureId;

	}
	
	public int InsertOxymeterMeasurement_skip(ClassMeasurement classMeasurement) {

		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
		int lastMeasureId = 0;

		try {
			ContentValues contentValues = new ContentValues();
			int Status = 0;
			// Status 0 together with is_reminder 1 makes this row appear in SelectMeasuredData,
			// unlike rows from InsertOxymeterMeasurement.
			Status=0;
			String patientID = Constants.getdroidPatientid();
			contentValues.put("oxygenValue", classMeasurement.getOxygen_Value());
			contentValues.put("PressureValue",
					classMeasurement.getPressure_Value());
			contentValues.put("LastUpdatedDate", TestDate.getCurrentTime());
			contentValues.put("Status", Status);

			contentValues.put("Patient_Id", patientID);
			contentValues.put("timeslot", classMeasurement.getTimeslot());
			contentValues.put("sectionDate",
					classMeasurement.getSectionDate());
			contentValues.put("InputMode",
					classMeasurement.getInputmode());
			contentValues.put("is_reminder", 1);
			sqLiteDatabase.insert(oxygen_Table, null, contentValues);

			cursorMeasurement = sqLiteDatabase
					.rawQuery("SELECT last_insert_rowid()", null);
			if (cursorMeasurement.moveToFirst())
			{
				do {
					lastMeasureId = cursorMeasurement.getInt(0);
				} while (cursorMeasurement.moveToNext()); // move the cursor to
															// the next row
			}

			cursorMeasurement.close();
			sqLiteDatabase.close();
		} catch (SQLException e) {

		}
		return lastMeasureId;

	}

	/**
	 * Copies the date, timeslot and Status from the bean instead of stamping them. It sets neither
	 * sectionDate nor InputMode, so both stay NULL and is_reminder takes its default of 0; no id
	 * is returned.
	 */
	public void InsertOxymeterMeasurementService(
			ClassMeasurement classMeasurement) {

		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

		try {
			ContentValues contentValues = new ContentValues();

			String patientID = Constants.getdroidPatientid();
			contentValues.put("oxygenValue", classMeasurement.getOxygen_Value());
			contentValues.put("PressureValue",
					classMeasurement.getPressure_Value());
			contentValues.put("LastUpdatedDate",
					classMeasurement.getMeassure_Date());
			contentValues.put("timeslot", classMeasurement.getTimeslot());
			contentValues.put("Status", classMeasurement.getStatus());

			contentValues.put("Patient_Id", patientID);
			sqLiteDatabase.insert(oxygen_Table, null, contentValues);
			sqLiteDatabase.close();

		} catch (SQLException e) {

		}

	}

	public void InsertPressureMeasurement(ClassMeasurement classMeasurement) {

		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

		ContentValues contentValues = new ContentValues();

		// Writes to pressure_Table, not the oxygen table. The date is read from the bean's
		// last_Update_Date field directly, and any SQLException here is not caught.
		contentValues.put("Pressure_Reade_Id",
				classMeasurement.getPressure_Read_Id());
		contentValues.put("Value", classMeasurement.getValue());
		contentValues.put("LastUpdatedDate",
				classMeasurement.last_Update_Date);
		contentValues.put("Status", classMeasurement.getStatus());

		sqLiteDatabase.insert(pressure_Table, null, contentValues);
		sqLiteDatabase.close();

	}

	public Cursor ExecQuery() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor DataCursor = null;
		// Returns every oxygen row, whatever its Status, for the patient id in Constants.
		DataCursor = db.rawQuery("SELECT * FROM " + oxygen_Table
				+ " where Patient_Id=" + Constants.getdroidPatientid(),
				null);

		cursorMeasurement = DataCursor;
		return cursorMeasurement;
	}

	public void Deletemeasurement() {
		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
		// A null where clause deletes every row of the oxygen table for all patients;
		// pressure_Table is left as it is.
		sqLiteDatabase.delete(oxygen_Table, null, null);
		sqLiteDatabase.close();
	}

	public Cursor SelectMeasuredData() {

		SharedPreferences prefs = context
				.getSharedPreferences(
						CommonUtilities.USER_SP,
						Context.MODE_PRIVATE);
		prefs.getString("patient_id", "-1");
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor DataCursor = null;
		// Returns Status 0 rows for every patient except id 0.
		DataCursor = db.rawQuery("SELECT * FROM " + oxygen_Table
				+ " where Status=0 and Patient_Id!=0", null);
		cursorMeasurement = DataCursor;
		return cursorMeasurement;
	}

	public void UpdateMeasureData(int measurementID) {
		SQLiteDatabase db = this.getWritableDatabase();

		// Status 1 removes the row from what SelectMeasuredData returns.
		String updatedatabase = "UPDATE  " + oxygen_Table
				+ " Set Status=1  WHERE Measurement_Id=" + measurementID + "";
		db.execSQL(updatedatabase);
		db.close();

	}
	
	public void UpdateMeasureData_as_valid(int measurementID) {
		SQLiteDatabase db = this.getWritableDatabase();

		// Undoes UpdateMeasureData by putting the row back into the Status 0 set.
		String updatedatabase = "UPDATE  " + oxygen_Table
				+ " Set Status=0  WHERE Measurement_Id=" + measurementID + "";
		db.execSQL(updatedatabase);
		db.close();

	}
	
	public void delete_pulse_data(int measurementID) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		String delete = "DELETE  FROM " + oxygen_Table
				+ " where Measurement_Id=" + measurementID + "";
		db.execSQL(delete);
		db.close();
	}

	// Returns 1 when the latest reading is from today (and, for a non-zero id, from the same timeslot).
	public int GetCurrentDateValues(int intMeasurementId, String timeslot,
			Context context) {
		// When no row matches, "-1" cannot equal a 10-character date prefix, so the method returns
		// 0.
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

		// Picks the newest oxygen row for this patient, skipping rows whose sectionDate is "0",
		// whose oxygenValue is -101, or whose timeslot is "AP".
		String selectClause = "Patient_Id = ? AND sectionDate != ? AND oxygenValue != ? AND timeslot != ?";
		Cursor cursor = db.query(oxygen_Table, columns, selectClause, values,
				null, null, "Measurement_Id DESC", "1");
		cursorMeasurement = cursor;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// Only the first 10 characters are compared, so stored sectionDate values must be at
			// least that long and begin with a date in the same format as the patient time-zone
			// clock.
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
        Log.e("LOg Temperature>>>>",intMeasurementId+"");

		// Id 0 checks the date alone; any other id also needs the trimmed timeslot argument to
		// equal the stored timeslot exactly. For example, " AM" against a stored "AM" matches, but
		// "am" does not.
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

}
