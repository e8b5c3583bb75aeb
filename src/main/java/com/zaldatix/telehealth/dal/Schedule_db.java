/*
 * Keeps downloaded measurement schedules in the SQLite table scheduleDetails, with the class
 * acting as its own open helper. insertSchedule is the write path. It removes the patient's rows
 * from other download days and skips rows already stored. Otherwise it replaces other versions of
 * the same scheduleId and inserts a row whose scTime is normalised to HH:mm and whose window is
 * 360 minutes. selectSchedule and selectSchedule_skip_status read pending (status 0) rows whose
 * window covers the current local time, and updateSchedule marks a row done by setting status 1.
 * The cursorSchedule field is shared and reassigned by every query.
 */
package com.zaldatix.telehealth.dal;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.zaldatix.telehealth.bean.ClassSchedule;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class Schedule_db extends SQLiteOpenHelper {


    private static final String TAG = "ScheduleDb Sierra";

    public final String scheduleTable = "scheduleDetails";


    /**
     * Overwritten by each query; cursors returned from UserIsPresent and
     * selectSchedule_skip_status stay open for the caller to close.
     */
    public Cursor cursorSchedule;
    // Database Version
    private static final int DATABASE_VERSION = 1;
    // Database Name
    public static final String dbName = "SierraSchedule_1.db";



    public Schedule_db(Context context) {
        super(context, dbName, null, DATABASE_VERSION);
    }


    //--------------------------Create table
    @Override
    public void onCreate(SQLiteDatabase db) {

        //-- Schedule table


        String CREATE_SCHEDULE_TABLE = "CREATE TABLE IF NOT EXISTS " + scheduleTable + "(" + "Id" + " INTEGER PRIMARY KEY AUTOINCREMENT, patientId int, scheduleId TEXT, status int, measureTypeId int, scheduleTime  TEXT, scTime datetime, downloadDate text,lastUpdateDate text,scTimeOut INT)";
        // scTime holds an HH:mm time of day and scTimeOut a window length in minutes; both feed
        // the due-time filters below.
        db.execSQL(CREATE_SCHEDULE_TABLE);


    }








    /**
     * Returns every row of whichever table is named, on a live cursor the caller must close.
     */
    public Cursor UserIsPresent(String strTable) {
        SQLiteDatabase db = this.getReadableDatabase();

        cursorSchedule = db.query(strTable, null, null, null,
                null, null, null);
        return cursorSchedule;
    }



public ClassSchedule selectSchedule(String status, String patientId) {

    SQLiteDatabase db = this.getReadableDatabase();

    // The window ends at time(scTime, scTimeOut minutes). For 08:00 with 360 the end is 14:00 and
    // BETWEEN applies. For 22:00 the end wraps to 04:00, which is below scTime, so the row matches
    // when now >= 22:00 or now <= 04:00.
    cursorSchedule = db.query(scheduleTable, //Table to query
            new String[]{"Id", "patientId", "scheduleId", "status", "measureTypeId", "scheduleTime", "scTime", "downloadDate", "lastUpdateDate", "scTimeOut"},    //colums to return
            "status = ? AND patientId= ? and (time('now', 'localtime') between scTime and time( scTime,scTimeOut  || ' Minutes') or (time( scTime,scTimeOut  || ' Minutes') < scTime and (time('now', 'localtime') >= scTime or time('now', 'localtime') <= time( scTime,scTimeOut  || ' Minutes'))))",        //WHERE clause
            new String[]{"0", patientId},        //selections args
            null,        //groupBy
            null,         //having
            "Id desc",         //order by
            "1");


    // Only the newest matching Id is read (Id desc, limit 1); with no match the returned
    // ClassSchedule is left unset, not null.
    ClassSchedule classSchedule = new ClassSchedule();

    if (cursorSchedule.getCount() > 0 && cursorSchedule.moveToFirst()) {

        do {

            classSchedule.setMeasureTypeId(Integer.parseInt(cursorSchedule.getString(4)));
            classSchedule.setScheduleTime(cursorSchedule.getString(5));
            classSchedule.setId(Integer.parseInt(cursorSchedule.getString(0)));
            classSchedule.setPatientId(cursorSchedule.getString(1));
            classSchedule.setScheduleId(cursorSchedule.getString(2));
        } while (cursorSchedule.moveToNext());

    }

    cursorSchedule.close();
    db.close();
    return classSchedule;
}


    /**
     * Same due-window filter as selectSchedule but without the limit, so all due rows come back,
     * newest Id first.
     */
    public Cursor selectSchedule_skip_status(String status, String patientId) {
        SQLiteDatabase db = this.getReadableDatabase();

        cursorSchedule = db.query(scheduleTable, //Table to query
                new String[]{"Id", "patientId", "scheduleId", "status", "measureTypeId", "scheduleTime", "scTime", "downloadDate", "lastUpdateDate", "scTimeOut"},    //colums to return
                "status = ? AND patientId= ? and (time('now', 'localtime') between scTime and time( scTime,scTimeOut  || ' Minutes') or (time( scTime,scTimeOut  || ' Minutes') < scTime and (time('now', 'localtime') >= scTime or time('now', 'localtime') <= time( scTime,scTimeOut  || ' Minutes'))))",        //WHERE clause
                new String[]{"0", patientId},        //selections args
                null,        //groupBy
                null,         //having
                "Id desc"         //order by
        );
        return cursorSchedule;

    }


    public void updateSchedule(int scheduleId) {
        String update;
        SQLiteDatabase db = this.getWritableDatabase();

        // Matches the table's Id surrogate key, not the scheduleId column.
        update = "UPDATE scheduleDetails Set status=1 "
                + " WHERE Id=" + scheduleId;

        db.execSQL(update);
        db.close();


    }


    @SuppressLint("SimpleDateFormat")
    public void insertSchedule(ClassSchedule classSchedule) {
        try {
            // downloadDate uses this MM/dd/yyyy form; the stale-day deletes compare against it as
            // text.
            SimpleDateFormat dffDate = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            String currentDate = dffDate.format(new Date());

            String currentTime = classSchedule.getScheduleTime(); //get the time
            SimpleDateFormat sdf2=new SimpleDateFormat("HH:mm", Locale.US);

            String timestamp= sdf2.format(new Date());
            Date parsedDate=new Date();
            // Re-formats the schedule time as HH:mm, e.g. "8:05" becomes "08:05". A value that
            // fails to parse throws ParseException, which is caught below, so no row is inserted.
            parsedDate = sdf2.parse(currentTime);
            timestamp=sdf2.format(parsedDate);



            String query = "SELECT * FROM " + scheduleTable + " WHERE " + "scheduleId"+ "='" + classSchedule.getScheduleId()
                    + "' and  " + "scheduleTime" + "='" + classSchedule.getScheduleTime()+"' and "+ "measureTypeId" + "=" + classSchedule.getMeasureTypeId()+" and "
                    + "lastUpdateDate" + "='" + classSchedule.getLastUpdateDate();

            SQLiteDatabase db = this.getWritableDatabase();

            // Clears this patient's rows from any earlier download day before the duplicate
            // lookup.
            String delete1 = "DELETE  FROM " + scheduleTable + " WHERE " + "patientId" + "= ? and downloadDate != ?";

            SQLiteStatement statement1 = db.compileStatement(delete1);
            statement1.bindString(1, classSchedule.getPatientId());
            statement1.bindString(2, currentDate);

            statement1.execute();

            // The duplicate lookup runs after the stale-day delete, so only rows kept by it
            // count as existing here.
            cursorSchedule = db.query(scheduleTable, //Table to query
                    new String[]{"Id", "patientId", "scheduleId", "status", "measureTypeId", "scheduleTime", "scTime", "downloadDate", "lastUpdateDate", "scTimeOut"},    //colums to return
                    "scheduleId = ? AND scheduleTime= ? AND measureTypeId= ? AND lastUpdateDate= ?",        //WHERE clause
                    new String[]{classSchedule.getScheduleId(), classSchedule.getScheduleTime(), "" + classSchedule.getMeasureTypeId(), classSchedule.getLastUpdateDate()},        //selections args
                    null,        //groupBy
                    null,         //having
                    null);         //order by

            int existingCount = cursorSchedule.getCount();
            cursorSchedule.close();

            if (existingCount == 0) {

                // Removes older versions of the same scheduleId (different lastUpdateDate), so an
                // updated schedule replaces its predecessor.
                String delete = "DELETE  FROM " + scheduleTable + " WHERE " + "scheduleId" + "= ? and lastUpdateDate != ?";

                SQLiteStatement statement = db.compileStatement(delete);
                statement.bindString(1, classSchedule.getScheduleId());
                statement.bindString(2, classSchedule.getLastUpdateDate());

                statement.execute();

                //Create a new map of values, where column names are the keys
                ContentValues values = new ContentValues();
                values.put("patientId", classSchedule.getPatientId());
                values.put("scheduleId", classSchedule.getScheduleId());
                values.put("status", classSchedule.getStatus());
                values.put("measureTypeId", classSchedule.getMeasureTypeId());
                values.put("scheduleTime", classSchedule.getScheduleTime());
                values.put("scTime", timestamp);
                // A fixed 360-minute window is stored for every new row, whatever the source data
                // says.
                values.put("scTimeOut", 360);
                values.put("downloadDate", currentDate);
                values.put("lastUpdateDate", classSchedule.getLastUpdateDate());
                // Insert the new row
                db.insert(
                        scheduleTable,
                        null,
                        values);
            } else {
                String delete = "DELETE  FROM " + scheduleTable + " WHERE " + "patientId" + "= ? and downloadDate!= ?";

                SQLiteStatement statement = db.compileStatement(delete);
                statement.bindString(1, classSchedule.getPatientId());
                statement.bindString(2, currentDate);

                statement.execute();

            }

            db.close();
        }
        catch (Exception e)
        {
            // Deletes that ran before a failure remain, since no transaction wraps them.
            Log.i(TAG, e.getMessage());
        }
    }



    public void DeletPatint() {

        try {
            SQLiteDatabase db1 = this.getWritableDatabase();


            // Removes every row whose patientId is not 0.
            String delete1 = "DELETE  FROM " + scheduleTable + " WHERE patientId!=0";


            db1.execSQL(delete1);
            db1.close();
        }catch (Exception e)
        {
            Log.i(TAG, e.getMessage());
        }



    }

    public void DeletAllSchedule() {

        try {
            SQLiteDatabase db1 = this.getWritableDatabase();


            // Removes only pending rows; rows marked done by updateSchedule (status 1) remain.
            String delete1 = "DELETE  FROM " + scheduleTable + " WHERE status=0";


            db1.execSQL(delete1);
            db1.close();
        }catch (Exception e)
        {
            Log.i(TAG, e.getMessage());
        }



    }





    //---------------------------------------

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
