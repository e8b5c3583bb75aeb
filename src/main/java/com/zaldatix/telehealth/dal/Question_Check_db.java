/*
 * Records which session date and timeslot each patient has already completed questions for, and
 * reports whether the newest record falls on today. InsertQuestion stores a row with Status 1 and
 * the patient id from Constants and returns its Question_Id. GetCurrentDateValues reads only the
 * newest qualifying row, and delete_data clears the table for every patient.
 */
package com.zaldatix.telehealth.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaldatix.telehealth.bean.ClassQuestion;
import com.zaldatix.telehealth.util.Constants;
import android.util.Log;
import com.zaldatix.telehealth.util.Util;

public class Question_Check_db extends SQLiteOpenHelper {

	/**
	 * Holds the cursor opened most recently by InsertQuestion or GetCurrentDateValues; both close
	 * it before returning.
	 */
	public Cursor cursorMeasurement;

	public final String Question_Table = "Droid_Question_Check";

	public static final String dbName = "Question_Check_v2.db";

	public Question_Check_db(Context context) {
		// The context is not kept here, which is why GetCurrentDateValues takes one as a
		// parameter.
		super(context, dbName, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ Question_Table
				+ "(Question_Id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "Status  INTEGER,Patient_Id INTEGER,SectionDate TEXT,Timeslot TEXT);");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public int InsertQuestion(ClassQuestion classQuestion) {

		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

		int lastMeasureId = 0;

		// A thrown android.database.SQLException is swallowed, and the method then returns 0.
		try {
			ContentValues contentValues = new ContentValues();

			String patientID = Constants.getdroidPatientid();
			contentValues.put("Status", 1);

			contentValues.put("Patient_Id", patientID);
			contentValues.put("Timeslot", classQuestion.getTimeslot());
			contentValues.put("SectionDate", classQuestion.getSectionDate());

			sqLiteDatabase.insert(Question_Table, null, contentValues);

			// last_insert_rowid() equals the new Question_Id, because that column is an INTEGER
			// PRIMARY KEY.
			cursorMeasurement = sqLiteDatabase
					.rawQuery("SELECT last_insert_rowid()", null);
			if (cursorMeasurement.moveToFirst()) {
				do {
					lastMeasureId = cursorMeasurement.getInt(0);
				} while (cursorMeasurement.moveToNext());
			}

			cursorMeasurement.close();
			sqLiteDatabase.close();
		} catch (SQLException e) {

		}
		return lastMeasureId;

	}

	public void delete_data() {
		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
		sqLiteDatabase.delete(Question_Table, null, null);
		sqLiteDatabase.close();
	}

	// Returns 1 when the latest entry is from today (and, for a non-zero id, from the same timeslot).
	public int GetCurrentDateValues(int intMeasurementId, String timeslot,
			Context context) {
		// With no matching row, "-1" never equals a 10-character date prefix, so the result is 0.
		String sectionDate = "-1";
		String previous_timeslot = "sometimeslot";
		String strPatientId = "";
		String prompt_Flag = "";
		SQLiteDatabase db = this.getWritableDatabase();
		strPatientId = Constants.getdroidPatientid();

		String[] columns = new String[2];

		columns[0] = "SectionDate";
		columns[1] = "Timeslot";

		String[] values = new String[3];
		values[0] = strPatientId;
		values[1] = "0";
		values[2] = "AP";

		// Picks the newest row for this patient, skipping rows whose SectionDate is "0" or whose
		// Timeslot is "AP". Unlike the measurement helpers, there is no value column to filter on.
		String selectClause = "Patient_Id = ? AND SectionDate != ? AND Timeslot != ?";
		Cursor cursor = db.query(Question_Table, columns, selectClause, values,
				null, null, "Question_Id DESC", "1");
		cursorMeasurement = cursor;

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// SectionDate must be at least 10 characters long, and its first 10 must use the same
			// date format as the patient time-zone clock.
			sectionDate = cursor.getString(0).substring(0, 10);
			previous_timeslot = cursor.getString(1);
			prompt_Flag= cursor.getString(0).substring(cursor.getString(0).length()-2, cursor.getString(0).length());
			cursor.moveToNext();
		}

		cursor.close();

		String szTempCurrentDate = "00";
		boolean bIsCurrentDate = false;

		szTempCurrentDate = Util.get_patient_time_zone_time(context).substring(
				0, 10);
        Log.e("LOg Temperature>>>>",intMeasurementId+"");

		// Id 0 checks the date only; any other id also needs the trimmed timeslot argument to
		// equal the stored Timeslot exactly.
		if (intMeasurementId == 0) {
			if (sectionDate.trim().equalsIgnoreCase(szTempCurrentDate.trim())
					){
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
