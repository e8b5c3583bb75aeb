package com.zaldatix.telehealth.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import android.util.Log;

public class Skip_Reminder_Value_db
{
	private static final String TAG = "DBAdapter";

	private static final String DATABASE_NAME = "Skip_Reminder_Value_db.db";
	private static final String DATABASE_TABLE = "Skip_Reminder_Value_Table";
	private static final int DATABASE_VERSION = 1;

	public static final String KEY_ID = "id";
	public static final String KEY_PID = "patient_id";
	public static final String KEY_TIME = "time";
	public static final String KEY_STATUS = "status";

	private static final String DATABASE_CREATE = "create table "
			+ DATABASE_TABLE
			+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "patient_id text, time text, status text);";

	private final Context context;
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;

	/**
	 * The database is not opened here; open() must be called before insert123, deleteAll,
	 * selectAll or delete_db, since db stays null until then.
	 */
	public Skip_Reminder_Value_db( Context ctx )
	{
		this.context = ctx;
		DBHelper = new DatabaseHelper( context );
	}

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper( Context context )
		{
			super( context, DATABASE_NAME, null, DATABASE_VERSION );
		}

		@Override
		public void onCreate( SQLiteDatabase db )
		{
			try
			{
				db.execSQL( DATABASE_CREATE );
			}
			catch ( SQLException e )
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
		{
			// Any version change drops the table, so every stored record is lost.
			Log.w( TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data" );
			db.execSQL( "DROP TABLE IF EXISTS " + DATABASE_TABLE );
			onCreate( db );
		}
	}

	// ---opens the database---
	public Skip_Reminder_Value_db open() throws SQLException
	{
		db = DBHelper.getWritableDatabase();
		return this;
	}

	// ---closes the database---
	public void close()
	{
		DBHelper.close();
	}

	// ---inserts a skipped reminder record---
	public long insert123( String patient_id, String time, String status )
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put( KEY_PID, patient_id );
		initialValues.put( KEY_TIME, time );
		initialValues.put( KEY_STATUS, status );
		return db.insert( DATABASE_TABLE, null, initialValues );

	}

	public void deleteAll()
	{
		db.delete( DATABASE_TABLE, null, null );
	}

	// ---retrieves all records with status 0---
	public Cursor selectAll()
	{
		String[] columns = new String[] { KEY_PID, KEY_TIME, KEY_STATUS,
				KEY_ID };
		// Status is a text column compared with the string '0'. A row changed by update_skip_db
		// holds '1' and no longer matches.
		Cursor c = db.query( DATABASE_TABLE, columns, "status = '0'", null, null, null, null );
		return c;
	}

	public void delete_db( final int Temperature_Id )
	{
		// This cursor serves only the logged count.
		Cursor c = selectAll(); // This will give you the record count.
		Log.e( "DBAdapter", "--------------------------------select all----------------------" + c.getCount() );
		int nRow = db.delete( DATABASE_TABLE, KEY_ID+"=?", new String[] { Integer.toString( Temperature_Id ) } );
		Log.e( "DBAdapter", Temperature_Id + "--------------------------------update db----------------------" + nRow );

	}
	
	public void update_skip_db( int Temperature_Id )
	{
		// Closes the connection afterwards, so open() is needed again before any further call on
		// this object.
		db.execSQL("UPDATE  "+DATABASE_TABLE+" Set " +
				  "Status=1 " +
				  " "+
				  " WHERE id"+
				  "=" +
				  Temperature_Id);
		
		db.close(); // Closing database connection
		
	}

}
