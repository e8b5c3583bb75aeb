/*
 * Keeps weight readings for patients in one local SQLite table and inserts, reads, re-flags and
 * deletes them. Every public method first calls open(), which closes any earlier helper and opens
 * a fresh writable database; most methods close it again before returning. The Status column
 * carries a flag: InsertWeight writes 1, InsertWeight_skip and InsertWeightService write 0,
 * SelectMeasuredweight reads the 0 rows, and the two UpdateMeasureData methods switch a row
 * between 1 and 0. ExecQuery and SelectMeasuredweight return a cursor on a database they leave
 * open, so the caller reads it before the next open() on this instance closes that database.
 */
package com.zaldatix.telehealth.dal;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaldatix.telehealth.bean.ClassWeight;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.Constants;
import com.zaldatix.telehealth.util.TestDate;
import com.zaldatix.telehealth.util.Util;

import java.sql.SQLException;

public class Weight_db {
	
	/**
	 * Queries built from this constant follow it, but the CREATE statement in onCreate and the
	 * query in SelectMeasuredweight spell the name out literally, so a rename must touch those
	 * too.
	 */
	public static final String _Table ="tpm_Weight";
	public static final String dbName="OTPC_Weight_v2.db";
	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase dbWeight;
	public Cursor cursorWeight;
	
	public Weight_db open () throws SQLException
	{
		if (mDbHelper != null)
			closeOpenWTdbConnection();
		mDbHelper=new DatabaseHelper(mCtx);
		dbWeight = mDbHelper.getWritableDatabase();
		return this;
	}
	
	public Weight_db(Context ctx)
	{
		this.mCtx=ctx;
	}
	
	/**
	 * Creates tpm_Weight the first time the database file is opened; with DATABASE_VERSION 1 and
	 * an empty onUpgrade, raising the version leaves an existing table unchanged.
	 */
	public class DatabaseHelper extends SQLiteOpenHelper
	{

		public DatabaseHelper(Context context) {
			
			super(context, dbName,null,DATABASE_VERSION);
			
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			 
			// WeightKg is TEXT, so the string parameters bound in GetCurrentDateValues compare as
			// text; is_reminder defaults to 0 and only InsertWeight_skip sets it to 1.
			String strWeight="CREATE TABLE IF NOT EXISTS tpm_Weight("+
					"WeightId INTEGER PRIMARY KEY AUTOINCREMENT,"+
					"MessageDate TEXT,"+
					"Patient_Id INTEGER," +
					"WeightKg  TEXT," +
					"Status int," +
					"InputMode int," +
					"timeslot TEXT,"+
				       "sectionDate TEXT," +
				       "is_reminder INTEGER DEFAULT 0)";
			
			db.execSQL(strWeight);
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
			
		}
		
	}
	
	private static final int DATABASE_VERSION = 1;

	public void closeOpenWTdbConnection()
	{
		mDbHelper.close();
	}
	
	/**
	 * Adds a reading stamped with TestDate.getCurrentTime() and Status 1, and returns its
	 * WeightId, or 0 when the id query yields no row.
	 */
	public int InsertWeight(ClassWeight wtg)
	{
		try
		{
			open();
		}catch(SQLException sql)
		{}
		
		ContentValues initialValues = new ContentValues();
		
		initialValues.put("MessageDate", TestDate.getCurrentTime() );
		
		initialValues.put("Patient_Id",wtg.getPatientID());
		
		initialValues.put("WeightKg", wtg.getWeightInKg());
		
		initialValues.put("Status",1);
		
		initialValues.put("InputMode",wtg.getInputmode());
		initialValues.put("timeslot",wtg.getTimeslot());
		initialValues.put("sectionDate",wtg.getSectionDate());
	    dbWeight.insert(_Table, null, initialValues);
	    
		 // last_insert_rowid() is tied to the connection, so it must run on dbWeight before the
		 // helper is closed; the loop keeps the last value of a one-row result.
		 cursorWeight =dbWeight.rawQuery("SELECT last_insert_rowid()",null);
		 int  currentID = 0;
		  if(cursorWeight.moveToFirst())
		    {
		          do
		          {
		        		currentID=cursorWeight.getInt(0);

		           }while(cursorWeight.moveToNext()); 
		    }
		    cursorWeight.close();
		    closeOpenWTdbConnection();
		    
		    return currentID;
	}
	/**
	 * Same steps as InsertWeight, but the row gets Status 0 and is_reminder 1.
	 */
	public int InsertWeight_skip(ClassWeight wtg)
	{
		try
		{
			open();
		}catch(SQLException sql)
		{}
		
		ContentValues initialValues = new ContentValues();
		
		initialValues.put("MessageDate", TestDate.getCurrentTime() );
		
		initialValues.put("Patient_Id",wtg.getPatientID());
		
		initialValues.put("WeightKg", wtg.getWeightInKg());
		
		initialValues.put("Status",0);
		
		initialValues.put("InputMode",wtg.getInputmode());
		initialValues.put("timeslot",wtg.getTimeslot());
		initialValues.put("sectionDate",wtg.getSectionDate());
		initialValues.put("is_reminder",1);
	    dbWeight.insert(_Table, null, initialValues);
	    
		 cursorWeight =dbWeight.rawQuery("SELECT last_insert_rowid()",null);
		 int  currentID = 0;
		  if(cursorWeight.moveToFirst())
		    {
		          do
		          {
		        		currentID=cursorWeight.getInt(0);

		           }while(cursorWeight.moveToNext()); 
		    }
		    cursorWeight.close();
		    closeOpenWTdbConnection();
		    
		    return currentID;
	}

	public void InsertWeightService(ClassWeight wtg)
	{
		try
		{
			open();
		}catch(SQLException sql)
		{}
		
		ContentValues initialValues = new ContentValues();
		// Unlike the other inserts, keeps the caller's MessageDate instead of the current time,
		// writes Status 0, leaves InputMode, timeslot and sectionDate null and returns no id.
		initialValues.put("MessageDate", wtg.getMessageDate());

		initialValues.put("Patient_Id",wtg.getPatientID());
		initialValues.put("WeightKg", wtg.getWeightInKg());
		initialValues.put("Status",0);
		
	    dbWeight.insert(_Table, null, initialValues);
	   
	   closeOpenWTdbConnection();
	  
	}
	
	public Cursor ExecQuery()
	{
		
        try 
        {
	    	open();
	    } catch (SQLException e) 
            {
	    }
        String PatientId = Constants.getdroidPatientid();
        
        // Returns every row of the patient whose id Constants.getdroidPatientid() gives; the
        // database stays open so the returned cursor can be read.
        cursorWeight = dbWeight.rawQuery("SELECT * FROM "+_Table+" where Patient_Id="+PatientId, null);
        
 		return cursorWeight;
	}
	
	public Cursor SelectMeasuredweight()
	{
		try
		{
			open();
			SharedPreferences sp=mCtx.getSharedPreferences(CommonUtilities.USER_SP, Context.MODE_PRIVATE);	
		    String patient_uuid=sp.getString("patient_id", "-1");

		}catch(SQLException sql)
		{}
		
		// Selects Status 0 rows of every patient except Patient_Id 0; the database stays open for
		// the returned cursor.
		cursorWeight=dbWeight.rawQuery("SELECT * FROM tpm_Weight where Status=0 "+"and Patient_Id!=0",null);
		return cursorWeight;
	}
	
	public void UpdateMeasureData(int weightID)
     {
		try
		{
			open();
			dbWeight.execSQL("UPDATE "+_Table+" Set Status=1 "+" WHERE WeightId="+weightID);
			closeOpenWTdbConnection();
		}catch(SQLException sql)
		{}
	}
	
	/**
	 * Sets Status back to 0, so SelectMeasuredweight returns the row again.
	 */
	public void UpdateMeasureData_as_valid(int weightID)
    {
		try
		{
			open();
			dbWeight.execSQL("UPDATE "+_Table+" Set Status=0 "+" WHERE WeightId="+weightID);
			closeOpenWTdbConnection();
		}catch(SQLException sql)
		{}
	}
	/*
	 *  @method : get todays first reading of weight(0), and with current timeslot(1)
	 *  @return : 1,0
	 */
	public int GetCurrentDateValues(int case_type,String current_timeSlot,Context context)
	{
		// Reads only the newest row of the patient (WeightId DESC, limit 1) whose sectionDate is
		// not '0', WeightKg not '-101' and timeslot not 'AP', and compares the first ten
		// characters of its sectionDate with those of Util.get_patient_time_zone_time. Case 0
		// returns 1 when the dates match; any other case_type also needs current_timeSlot to equal
		// the saved timeslot. With no matching row both saved strings stay empty and never equal
		// the ten-character date, so the result is 0.
		int current_date_value=0;
		try {
	    	open();
		
        String patient_id = Constants.getdroidPatientid();
      	String[] columns={"sectionDate","timeslot"};
      	String[] params={patient_id,"0","-101","AP",};
		 Cursor WeightCursor=cursorWeight=dbWeight.query(
				 _Table, columns,
	             "Patient_Id = ? AND sectionDate != ? AND WeightKg != ? AND timeslot != ?",params, null, null,"WeightId DESC","1");
		 
		 
		 WeightCursor.moveToFirst();
		 String saved_sectionDate="";
		 String saved_timeslot="";
         while (!WeightCursor.isAfterLast())
         {
        	        // Stored sectionDate values need at least ten characters, since
        	        // substring(0,10) throws on shorter text.
        	        saved_sectionDate=WeightCursor.getString(0).substring(0,10);
        	        saved_timeslot=WeightCursor.getString(1);
        	        WeightCursor.getString(0).substring(WeightCursor.getString(0).length() - 2, WeightCursor.getString(0).length());
        			WeightCursor.moveToNext();
         }
         
         WeightCursor.close();
         
         //todays date
         String date_zone=Util.get_patient_time_zone_time(context).substring(0, 10);
         if(case_type==0)
         {
        	//validation for getting todays first record for weight
        	 if(saved_sectionDate.trim().equalsIgnoreCase(date_zone.trim()))
             {
        		 current_date_value= 1;//showing todays first reading
             }
         }
         else
         {
        	 // validation for getting for todays first weight with current timeslot.
        	 if(saved_sectionDate.trim().equalsIgnoreCase(date_zone.trim()) && current_timeSlot.trim().equals(saved_timeslot))
        	 {
        		 current_date_value=1;
        	 }
         }
         
        	closeOpenWTdbConnection();
        	return current_date_value;
		}catch(SQLException sql)
		{
			sql.printStackTrace();
		}
		return current_date_value;
		
	}
	
	
public void delete_weight_data(int id)
{
  try {
	    	open();
	    	dbWeight.execSQL("DELETE  FROM "+_Table+" where "+"WeightId="+id);
	    	closeOpenWTdbConnection();
		}catch(SQLException sql)
	     {
		  sql.printStackTrace();
	     }
		
	}

/**
 * Removes rows whose WeightKg is -101 unless their Status is 0, so Status 0 rows with that value
 * stay, and then every row whose sectionDate is '0'.
 */
public void delete_weight_101()
{
   try 
   {
	    	open();
	    	dbWeight.execSQL("DELETE FROM "+_Table+" where "+"WeightKg=-101 and Status!=0");
	    	dbWeight.execSQL("DELETE FROM "+_Table+" where "+"sectionDate='0'");
	    	closeOpenWTdbConnection();
		}catch(SQLException sql)
	     {
		  sql.printStackTrace();
	     }
		
	}
}
