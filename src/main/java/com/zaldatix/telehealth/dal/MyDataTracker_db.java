/*
 * Buffers usage-tracking entries (patient, time, device, OS, version, page, action) in a SQLite
 * table and starts an upload once enough have built up. insertMyDataTracker adds a row and counts
 * all rows. When the count reaches the AnalyticCount preference (5 by default), it runs an
 * UploadTrackerDetails task with the stored server post URL. delete empties the table.
 */
package com.zaldatix.telehealth.dal;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaldatix.telehealth.util.CommonUtilities;
import android.util.Log;
import com.zaldatix.telehealth.util.UploadTrackerDetails;

public class MyDataTracker_db extends SQLiteOpenHelper{

	private static final String TAG = "MyDataTrackerDb Sierra";
	public static final String dbName = "Mydata_Tracker_v2.db";
	public static final String myDataTracker_Table = "Droid_MydataTrackerDetails";
	public Cursor cursorsensor;
	Context ctx;
	public MyDataTracker_db(Context ctx) {
		super(ctx, dbName, null, 1);
		this.ctx=ctx;
	}
	 @Override
	    public void onCreate(SQLiteDatabase MydataSensordb) {
		 MydataSensordb.execSQL("CREATE TABLE IF NOT EXISTS "
					+ myDataTracker_Table
					+ "(Tracker_Id INTEGER PRIMARY KEY AUTOINCREMENT,Patient_Id int,Date_Time TEXT,Device TEXT,OS TEXT,Version TEXT,Page TEXT,Action TEXT,Status int)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
		
	}
	public void delete() {
		Log.i(TAG,"Deleted sucesfully");
		SQLiteDatabase db = this.getWritableDatabase();
		// A null where clause removes every row; the AUTOINCREMENT counter is kept, so new
		// Tracker_Id values keep rising.
		db.delete(myDataTracker_Table,null, null);
		db.close();
	}

	public void insertMyDataTracker(ContentValues values) {
		SQLiteDatabase mdatabase = this.getWritableDatabase();
		mdatabase.insert(myDataTracker_Table, null, values);
		mdatabase.close();
		 // The count includes the row just inserted. With the default of 5, the fifth entry starts
		 // an upload, and each later insert starts another until the table is cleared.
		 Cursor cur=SelectAllMyDataTracker();
		 // upload once the stored entries reach the configured count
		 if(cur.getCount()>=this.ctx.getSharedPreferences(CommonUtilities.CLUSTER_SP,0).getInt("AnalyticCount",5)){
			 SharedPreferences sp=this.ctx.getSharedPreferences(CommonUtilities.SERVER_URL_SP,0);
			 // A missing URL preference yields "-1", which is passed to the upload task unchanged.
			 String serverUrl = sp.getString("Server_post_url", "-1");
			 UploadTrackerDetails uploadDiagnostics3 = new UploadTrackerDetails(this.ctx,serverUrl);
			 uploadDiagnostics3.execute();
		 }
		 cur.close();
	}
	/**
	 * Returns all tracked rows; the caller owns the cursor and must close it.
	 */
	public Cursor SelectAllMyDataTracker() {
		SQLiteDatabase db;
		db = this.getReadableDatabase();
		 cursorsensor = db.rawQuery("SELECT * FROM " + myDataTracker_Table, null);
		return cursorsensor;
	}

	

}
