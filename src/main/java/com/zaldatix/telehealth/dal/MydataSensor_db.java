/*
 * Holds a list of vital names in one SQLite table, each with an auto-increment id. Callers insert
 * prepared ContentValues, read every row through SelectMydataSensors and wipe the list with
 * delete.
 */
package com.zaldatix.telehealth.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import android.util.Log;

public class MydataSensor_db extends SQLiteOpenHelper{
	private static final String TAG = "SensorDb Sierra";
	public static final String dbName = "Mydata_Sensor.db";
	public static final String myDataSensor_Table = "Droid_MydataSensorDetails";
	public Cursor cursorsensor;
	public MydataSensor_db(Context ctx) {
		super(ctx, dbName, null, 1);
	}
	 @Override
	    public void onCreate(SQLiteDatabase MydataSensordb) {
		 MydataSensordb.execSQL("CREATE TABLE IF NOT EXISTS "
					+ myDataSensor_Table
					+ "(Sensor_Id INTEGER PRIMARY KEY AUTOINCREMENT,Vital_name  TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
		
	}
	public void delete() {
		Log.i(TAG,"Deleted sucesfully");
		SQLiteDatabase db = this.getWritableDatabase();
		// A null where clause removes every row, while the AUTOINCREMENT counter keeps its value,
		// so later Sensor_Id values do not restart.
		db.delete(myDataSensor_Table,null, null);
		db.close();
	}

	/**
	 * values should carry Vital_name; Sensor_Id is assigned by the table.
	 */
	public void insertMydataSensor(ContentValues values) {
		SQLiteDatabase mdatabase = this.getWritableDatabase();
		mdatabase.insert(myDataSensor_Table, null, values);
		mdatabase.close();
	}
	/**
	 * Returns all vital rows; the caller must close the cursor.
	 */
	public Cursor SelectMydataSensors() {
		SQLiteDatabase db;
		db = this.getReadableDatabase();
		 cursorsensor = db.rawQuery("SELECT * FROM " + myDataSensor_Table, null);
		return cursorsensor;
	}

}
