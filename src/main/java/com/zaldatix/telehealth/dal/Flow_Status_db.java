/*
 * Keeps a single current status string in its own SQLite table, which selectAll reads back as the
 * Status column. open() must be called before insert, deleteAll or selectAll, because they use the
 * db field it sets. close() releases the helper's connection.
 */
package com.zaldatix.telehealth.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import android.util.Log;

public class Flow_Status_db
{
    private static final String TAG = "DBAdapter";

    private static final String DATABASE_NAME = "Flow_Status_db.db";
    private static final String DATABASE_TABLE = "Flow_Status_Table";
    private static final int DATABASE_VERSION = 1;
    public static final String KEY_STATUS = "Status";

    /**
     * The column name matches KEY_STATUS. The table name is written out here rather than taken
     * from DATABASE_TABLE, so renaming one means renaming the other.
     */
    private static final String DATABASE_CREATE = "create table Flow_Status_Table (id INTEGER PRIMARY KEY AUTOINCREMENT, Status TEXT);";

    private final Context context;

    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;

    public Flow_Status_db(Context ctx)
    {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            try
            {
                db.execSQL(DATABASE_CREATE);
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.w(TAG,"Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            // Raising DATABASE_VERSION wipes the stored status and rebuilds an empty table through
            // onCreate.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }

    //---opens the database---
    public Flow_Status_db open() throws SQLException
    {
        db = DBHelper.getWritableDatabase();
        return this;
    }

    //---closes the database---
    public void close()
    {
        DBHelper.close();
    }

    //---replaces the stored status with the given one---
    public long insert(String Status)
    {
        ContentValues initialValues = new ContentValues();
        // Clearing first leaves at most one row, the newest status. insert returns the new row id,
        // or -1 on failure, in which case the table is left empty.
        db.delete(DATABASE_TABLE,null,null);
        initialValues.put(KEY_STATUS, Status);
        return db.insert(DATABASE_TABLE, null, initialValues);
    }
    public void deleteAll() {
        db.delete(DATABASE_TABLE, null, null);
    }
    public Cursor selectAll()
    {
        return db.query(DATABASE_TABLE, new String[] {KEY_STATUS}, null, null, null, null, null);
    }
}
