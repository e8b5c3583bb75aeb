/*
 * Stores crash reports in a local SQLite table, one row per CrashLog, with Status 0 on insert and
 * 1 after UpdateCrashLogStatus. Each public method calls open() itself, and open() closes the
 * previous helper before creating a new one. So any cursor returned by SelectCrashLog, which
 * leaves its database open, must be read before another method of this class is called. Insert,
 * update and delete close their connection when they finish.
 */
package com.zaldatix.telehealth.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaldatix.telehealth.bean.CrashLog;

import java.sql.SQLException;

public class CrashLog_db {

    public static final String dbName = "CrashLog.db";
    public static final String _Table = "tpm_CrashLog";

    private final Context mCtx;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase dbCrashLog;
    public Cursor cursorCrashLog;

    public class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, dbName, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("" + "CREATE TABLE IF NOT EXISTS " + _Table + "(" +
                    "CrashLog_Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "Patient_Id TEXT, " +
                    "Device_type TEXT, " +
                    "Android_version  TEXT, " +
                    "Application_version TEXT, " +
                    "Crash_details TEXT, " +
                    "Exception_time TEXT, " +
                    "Status int)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public CrashLog_db open() throws SQLException {
        // On first use the helper is null, so one is created only so the close call below has
        // something to close; it is then replaced.
        if (mDbHelper == null) mDbHelper = new DatabaseHelper(mCtx);
        closeOpenWTdbConnection();
        mDbHelper = new DatabaseHelper(mCtx);
        // On first use this creates the database file and runs onCreate.
        dbCrashLog = mDbHelper.getWritableDatabase();
        return this;
    }

    public CrashLog_db(Context Ctx) {
        this.mCtx = Ctx;
    }

    public void closeOpenWTdbConnection() {
        mDbHelper.close();
    }

    public String InsertCrashLog(CrashLog classCl) {
        try {
            open();
        } catch (SQLException e) {

        }
        ContentValues values1 = new ContentValues();
        values1.put("Patient_Id", classCl.getPatient_id());
        values1.put("Device_type", classCl.getDevice_type());
        values1.put("Android_version", classCl.getAndroid_version());
        values1.put("Application_version", classCl.getApplication_version());
        values1.put("Crash_details", classCl.getCrash_details());
        values1.put("Exception_time", classCl.getException_time());
        values1.put("Status", 0);
        dbCrashLog.insert(_Table, null, values1);
        // This reads the key AUTOINCREMENT just assigned. On this fresh connection, a failed
        // insert yields 0, which matches the default below.
        cursorCrashLog = dbCrashLog.rawQuery("SELECT last_insert_rowid()", null);
        String CrashLog_Id = "0";
        if (cursorCrashLog.moveToFirst()) {
            // The query returns a single row, so the loop body runs once.
            do {
                CrashLog_Id = "" + cursorCrashLog.getInt(0);
            } while (cursorCrashLog.moveToNext());

        }
        cursorCrashLog.close();
        closeOpenWTdbConnection();
        return CrashLog_Id;
    }

    public Cursor SelectCrashLog(String Patient_Id) {

        try {
            open();
        } catch (SQLException e) {

        }
        String[] projection = {"CrashLog_Id", "Patient_Id", "Device_type", "Android_version", "Application_version", "Crash_details", "Exception_time", "Status"};
        // Patient_Id is a TEXT column, so the match is exact string equality; for example "12"
        // does not match " 12".
        String selection = "Patient_Id = ?";
        String[] selectionArgs = {Patient_Id};
        cursorCrashLog = dbCrashLog.query(_Table, projection, selection, selectionArgs, null, null, null);
        return cursorCrashLog;
    }


    public void UpdateCrashLogStatus(int CrashLog_Id) {
        try {
            open();
            // The id is an int, so concatenation gives a plain number; for example 7 becomes WHERE
            // CrashLog_Id=7.
            dbCrashLog.execSQL("UPDATE  " + _Table + " Set Status=1  WHERE CrashLog_Id=" + CrashLog_Id);
            closeOpenWTdbConnection();
        } catch (SQLException e) {

        }

    }


    public void delete_CrashLog_ById(String UniqueId) {
        try {
            open();
            // The string id is bound as a parameter. The integer affinity of the key column
            // converts it before comparing, so "7" deletes row 7.
            dbCrashLog.execSQL("DELETE  FROM " + _Table + " where CrashLog_Id=?", new Object[]{UniqueId});
            closeOpenWTdbConnection();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
