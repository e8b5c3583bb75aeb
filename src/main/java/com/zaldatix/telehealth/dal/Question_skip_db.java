/*
 * Keeps a list of skipped-question entries, each holding a patient id, a section date, a measure
 * time and ir_is_reminder set to 1. Select_question first deletes entries whose section_date is
 * '0' for any patient id other than 0, then returns all remaining rows in an open cursor.
 * delete_skip_question_data removes a single entry by its skip_Id.
 */
package com.zaldatix.telehealth.dal;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaldatix.telehealth.bean.ClassSensor;
import com.zaldatix.telehealth.util.CommonUtilities;
import android.util.Log;

public class Question_skip_db extends SQLiteOpenHelper {

	public Context context;
	public static final String dbName = "Skip_Question_OP_v2.db";
	public static final String sensor_Table = "skip_question_table";
	public Cursor curso_qusetion;
	ClassSensor sensor = new ClassSensor();

	public Question_skip_db(Context context) {
		super(context, dbName, null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ sensor_Table
				+ "(skip_Id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "patient_id int,section_date TEXT,measure_date TEXT,ir_is_reminder int)");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		return;
	}

	public Cursor Select_question() {

		SharedPreferences prefs = context
				.getSharedPreferences(
						CommonUtilities.USER_SP,
						Context.MODE_PRIVATE);
		prefs.getString("patient_id", "-1");
		SQLiteDatabase database = this.getReadableDatabase();

		// This purge runs before every read, so rows saved with section_date '0' are never
		// returned unless their patient_id is 0.
		database.execSQL("DELETE  FROM " + sensor_Table
				+ " where section_date='0' and patient_id!=0");
		Cursor cursor = database.rawQuery("SELECT * FROM " + sensor_Table, null);
		curso_qusetion = cursor;
		return curso_qusetion;

	}

	

	
	/**
	 * Every row is stored with ir_is_reminder 1, and the three values are written exactly as
	 * passed, with no check for an existing entry.
	 */
	public void InsertD_skip_Response(final String id,
			final String secdate, final String dtime) {
		Log.e("Sierra", "InsertD_skip_Response----------------- qs as skipped");
		SQLiteDatabase db = this.getReadableDatabase();
		ContentValues values = new ContentValues();

		values.put("patient_id", id);
		values.put("section_date", secdate);
		values.put("measure_date", dtime);
		values.put("ir_is_reminder",1);
		db.insert(sensor_Table, null, values);

	}
	
public void delete_skip_question_data(int skip_id) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes one entry by skip_Id; nothing happens if that id is absent.
		String delete = "DELETE  FROM " + sensor_Table
				+ " where skip_Id=" + skip_id + "";
		db.execSQL(delete);
		db.close();
	}

}
