/*
 * Keeps a patient's reminders in a local SQLite table and offers insert, lookup, status-update and
 * delete helpers over it. Most methods call open() to put a writable handle into the shared db
 * field, run one statement or query, and then call close() on the helper before returning.
 * selectAll is the exception: it leaves the database open and hands back a live cursor.
 * InsertReminderData prunes rows before it inserts. It drops rows whose creation stamp differs
 * from the incoming one unless their status is 1, and rows whose insert stamp is not today's date.
 * It then inserts only if no row with the same creation stamp and reminder id remains.
 * GetStartedAlarm builds on GetAllLocalReminders and picks the first stored reminder whose status
 * is 1.
 */
package com.zaldatix.telehealth.dal;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.zaldatix.telehealth.bean.ClassReminder;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class Reminder_db
{

    /**
     * Column names are public so that callers of selectAll can look up cursor columns by name.
     */
    public static final String KEY_PID = "patientId";
    public static final String KEY_RID = "reminderId";
    public static final String KEY_RT = "reminderTime";
    public static final String KEY_RD = "reminderDuration";
    public static final String KEY_RCDT = "reminderCreateDateAndTime";
    public static final String KEY_RIDT = "reminderInsertDateAndTime";
    public static final String KEY_STATUS = "status";

    private static final String DATABASE_NAME = "Reminder.db";
    private static final String DATABASE_TABLE = "reminderDetails";
    private static final int DATABASE_VERSION = 1;

    private static final String TAG = "DBAdapter";

    /**
     * Id is an autoincrement surrogate key, and reminderId has no uniqueness rule in the schema,
     * so duplicate checks happen in code (InsertReminderData, ReminderExists).
     */
    private static final String DATABASE_CREATE =
        "CREATE TABLE " + DATABASE_TABLE
        + "(Id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + KEY_PID + " int, " + KEY_RID + " int, "
        + KEY_RT + " text, " + KEY_RD + " int, "
        + KEY_RCDT + " text, " + KEY_RIDT + " text, " + KEY_STATUS + " int)";

    private final Context context;

    private DatabaseHelper DBHelper;
    /**
     * Holds the handle from the latest open(); after close() it points at a closed database until
     * open() runs again.
     */
    private SQLiteDatabase db;

    public Reminder_db(Context context)
    {
        this.context = context;
        DBHelper = new DatabaseHelper(this.context);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            // A null CursorFactory gives default cursors; onUpgrade only runs once
            // DATABASE_VERSION is raised above the installed version.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            try {
                // Runs once, when getWritableDatabase first creates the file; an SQLException here
                // is printed and swallowed.
                db.execSQL(DATABASE_CREATE);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }


        @Override
        public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {

        }
    }

    //---opens the database---
    public Reminder_db open() throws SQLException
    {
        // The first call creates the file and triggers onCreate; callers ignore the returned this
        // and use the db field.
        db = DBHelper.getWritableDatabase();
        return this;
    }

    //---closes the database---


    public void close()
    {
        // Closes the helper's database, which also invalidates the db field and any cursor still
        // open on it.
        DBHelper.close();
    }

    public int GetDuration()
    {


        try {
            open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        int Duration = 0;

        Cursor onetworkcheck = null;

        // LIMIT 1 without ORDER BY reads a single unspecified row, so the loop runs at most once;
        // an empty table leaves Duration at 0.
        String query = "SELECT " + KEY_RD + "  FROM " + DATABASE_TABLE + " LIMIT 1";

        onetworkcheck = db.rawQuery(query, null);

        if(onetworkcheck.getCount() >0)
        {

            if(onetworkcheck.moveToFirst())
            {
                do
                {
                    Duration=onetworkcheck.getInt(0);
                }while(onetworkcheck.moveToNext());

            }
        }
        onetworkcheck.close();
        close();
        return Duration;
    }



    public void InsertReminderData(ClassReminder classReminder,String currentDateandTime)
    {


        try
        {
            SimpleDateFormat dffDate=new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            String currentDate = dffDate.format(new Date());

            // Uses its own local handle rather than the db field and closes it directly at the end
            // of the try block.
            SQLiteDatabase db1 = DBHelper.getWritableDatabase();


            // Example: incoming stamp X; a row with stamp Y and status 0 is deleted, while a row
            // with stamp Y and status 1 is kept. The text '1' compares equal to the stored integer
            // because of the column's integer affinity.
            String delete="DELETE  FROM "+DATABASE_TABLE+" WHERE "+KEY_RCDT+"!= ? and status !='1'";

            db1.execSQL(delete, new Object[]{String.valueOf(classReminder.getCreatedDateAndTime())});
            // Keeps only rows whose stored insert value equals today's date exactly as formatted
            // MM/dd/yyyy.
            String deleteAll="DELETE  FROM "+DATABASE_TABLE+" WHERE "+KEY_RIDT+"!='"+currentDate+"'";

            db1.execSQL(deleteAll);

            // The duplicate check runs after both deletes, so only surviving rows with the same
            // creation stamp and reminder id block the insert.
            String query = "SELECT * FROM "+DATABASE_TABLE+" WHERE "+KEY_RCDT+"= ? and "+KEY_RID+"='"+classReminder.getReminderId()+"'";

            Cursor cursor=db1.rawQuery(query, new String[]{String.valueOf(classReminder.getCreatedDateAndTime())});

            if(cursor.getCount() == 0)
            {
                Log.i(TAG, "currentDateandTime-"+currentDate+"classReminder.getCreatedDateAndTime()-"+classReminder.getCreatedDateAndTime());
                ContentValues initialValues = new ContentValues();

                initialValues.put(KEY_PID, classReminder.getPatientId());
                initialValues.put(KEY_RID, classReminder.getReminderId());
                initialValues.put(KEY_RT, classReminder.getReminderTime());
                initialValues.put(KEY_RD, classReminder.getDuration());
                initialValues.put(KEY_RCDT, classReminder.getCreatedDateAndTime());
                // Stores the caller's currentDateandTime, which the today-only delete compares on
                // later calls.
                initialValues.put(KEY_RIDT, currentDateandTime);
                initialValues.put(KEY_STATUS, classReminder.getStatus());

                db1.insert(DATABASE_TABLE, null, initialValues);

            }
            cursor.close();
            db1.close();
        }


        catch (Exception e)
        {
            // Deletes that already ran stay applied, because no transaction wraps the steps; the
            // exception message is only logged.
            close();
            Log.i(TAG, e.getMessage());
        }

    }


    /**
     * Inserts unconditionally, with no pruning or duplicate check; SQLiteDatabase.insert returns
     * the new row id, or -1 on failure.
     */
    public long insertReminder(ClassReminder classReminder,String currentDateandTime)
    {

        try {
            open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
         ContentValues initialValues = new ContentValues();

        initialValues.put(KEY_PID, classReminder.getPatientId());
        initialValues.put(KEY_RID, classReminder.getReminderId());
        initialValues.put(KEY_RT, classReminder.getReminderTime());
        initialValues.put(KEY_RD, classReminder.getDuration());
        initialValues.put(KEY_RCDT, classReminder.getCreatedDateAndTime());
        initialValues.put(KEY_RIDT, currentDateandTime);
        initialValues.put(KEY_STATUS, classReminder.getStatus());

        long rowId = db.insert(DATABASE_TABLE, null,
                                initialValues);
        close();
        return rowId;

    }



    /**
     * GetAllLocalReminders opens and closes the database itself; the first status-1 reminder in
     * query order is returned, and null if there is none.
     */
    public ClassReminder  GetStartedAlarm()
    {
        try {
            open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        ArrayList<ClassReminder> array_list =new ArrayList<ClassReminder>();
        array_list.clear();
        array_list.addAll(GetAllLocalReminders());

        for (int i = 0; i < array_list.size(); i++)
        {

            if(array_list.get(i).getStatus() ==1)
            {
                return array_list.get(i);
            }
        }

        return null;
    }

    public String GetLatestInsertedDate()
    {

        try {
            open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        Cursor onetworkcheck=null;
        String LatestDate="";
        // The value comes from whichever single row the unordered LIMIT 1 query returns, not from
        // comparing dates; an empty table yields "".
        String query = "SELECT " + KEY_RIDT + "  FROM " + DATABASE_TABLE+ " LIMIT 1";

        onetworkcheck = db.rawQuery(query, null);

        if(onetworkcheck.getCount() >0)
        {

            if(onetworkcheck.moveToFirst())
            {
                do
                {
                    LatestDate=onetworkcheck.getString(0);
                }while(onetworkcheck.moveToNext());

            }
        }
        onetworkcheck.close();
        close();

        return LatestDate;



    }
    public void UpdateReminderStatus(ClassReminder reminderData)
    {
        try {
            open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

                // The status is concatenated as a number and the time is bound. Every row sharing
                // that reminderTime is updated, whatever its reminder id.
                String update = "UPDATE " + DATABASE_TABLE
                        + " Set " + KEY_STATUS + "=" + reminderData.getStatus()
                        + " WHERE " + KEY_RT + "= ?";

                SQLiteStatement statement = db.compileStatement(update);

                statement.bindString(1, reminderData.getReminderTime());
                statement.execute();

        close();

    }

    public void deleteAll() {

        try {
            open();


            // A null where-clause deletes every row; the log line below runs even if this fails.
            db.delete(DATABASE_TABLE, null, null);

            close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        Log.i("Reminder DB", "CLEARED");
    }


    //---deletes a particular reminder---
    public void deleteReminder(ClassReminder classReminder)
    {
        try {
            open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Removes every row carrying that reminder id.
        db.execSQL("DELETE  FROM "+DATABASE_TABLE+" where "+KEY_RID+"="+classReminder.getReminderId());
        close();
    }

    //---retrieves all the reminders---
    public Cursor selectAll()
    {
        try {
            open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Returns a live cursor on an open database; the caller must close the cursor and then
        // call close().
        return db.query(DATABASE_TABLE, new String[] {
                KEY_PID, KEY_RID, KEY_RT, KEY_RD,
                KEY_RCDT, KEY_RIDT, KEY_STATUS
        }, null, null, null, null, null, null);
    }

    public ArrayList<ClassReminder> GetAllLocalReminders()
    {
        ArrayList<ClassReminder> array_list =new ArrayList<ClassReminder>();

        try {
            open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        Cursor onetworkcheck = db.query(DATABASE_TABLE, new String[] {
                KEY_PID, KEY_RID, KEY_RT, KEY_RD,
                KEY_RCDT, KEY_RIDT, KEY_STATUS
        }, null, null, null, null, null, null);




        // On an empty result moveToFirst fails and isAfterLast is already true, so the loop body
        // never runs.
        onetworkcheck.moveToFirst();
        while (onetworkcheck.isAfterLast() == false)
        {

            ClassReminder classReminder=new ClassReminder();

            classReminder.setPatientId(onetworkcheck.getInt(0));
            classReminder.setReminderId(onetworkcheck.getInt(1));
            classReminder.setReminderTime(onetworkcheck.getString(2));
            classReminder.setDuration(onetworkcheck.getInt(3));
            classReminder.setCreatedDateAndTime(onetworkcheck.getString(4));
            // Column index 6 is status; index 5, the insert stamp, is not copied into the bean.
            classReminder.setStatus(onetworkcheck.getInt(6));

            array_list.add(classReminder);

            onetworkcheck.moveToNext();
        }

        onetworkcheck.close();
        close();

        return array_list;
    }



    public ClassReminder GetReminderStatus(ClassReminder classReminder)
    {

        try {
            open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        ClassReminder classReminders=new ClassReminder();
        Cursor onetworkcheck=null;

        // If several rows match, the loop overwrites the fields so the last row wins; no match
        // returns a blank ClassReminder, not null.
        String query = "SELECT " + KEY_PID + ", " + KEY_RID + ", " + KEY_RT + ", " + KEY_RD + ", " + KEY_RCDT + ", " + KEY_RIDT + ", " + KEY_STATUS + "  FROM " + DATABASE_TABLE + " WHERE " + KEY_RID+ "=" + classReminder.getReminderId();

        onetworkcheck = db.rawQuery(query, null);

        if(onetworkcheck.getCount() >0)
        {

            if(onetworkcheck.moveToFirst())
            {
                do
                {
                    classReminders.setPatientId(onetworkcheck.getInt(0));
                    classReminders.setReminderId(onetworkcheck.getInt(1));
                    classReminders.setReminderTime(onetworkcheck.getString(2));
                    classReminders.setDuration(onetworkcheck.getInt(3));
                    classReminders.setCreatedDateAndTime(onetworkcheck.getString(4));
                    classReminders.setStatus(onetworkcheck.getInt(6));
                }while(onetworkcheck.moveToNext());

            }
        }
        onetworkcheck.close();
        close();
        return classReminders;


    }



    public boolean ReminderExists(ClassReminder classReminder)
    {

        try {
            open();
        } catch (SQLException e) {
            e.printStackTrace();
        }


        Cursor onetworkcheck=null;

        // Matches on reminder time plus creation stamp and ignores reminder id; any count above
        // zero means true.
        String query = "SELECT * FROM " + DATABASE_TABLE + " WHERE "+ KEY_RT + "= ?"
                + " AND " + KEY_RCDT + "= ?";

        onetworkcheck = db.rawQuery(query, new String[]{classReminder.getReminderTime(), classReminder.getCreatedDateAndTime()});
        Log.e(TAG,"Cursor Count : "+onetworkcheck.getCount());

        if(onetworkcheck.getCount() >0)
        {

            onetworkcheck.close();
            close();
            return true;

        }

        else
        {

            onetworkcheck.close();
            close();
            return false;
        }

    }




}
