/*
 * Keeps advice messages in a local SQLite table and tracks each one through an integer Status.
 * InsertAdviceMessage adds a row with Status 0 only when no row has that Id yet;
 * UpdateAdviceMessageByDate sets Status 1, DeleteMessageByid sets 4 and
 * DeleteMessageByIdAfterAcknowldgeNotSuccess sets 5. The select methods return open cursors
 * filtered by Status, and the caller must close them. Every query reuses the public
 * cursorAdviceMessage field, so each later query overwrites the reference from an earlier one.
 */
package com.zaldatix.telehealth.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.zaldatix.telehealth.bean.ClassAdvice;
import com.zaldatix.telehealth.util.Constants;
import android.util.Log;

public class AdviceMessage_db extends SQLiteOpenHelper {

    public Cursor cursorAdviceMessage;
    private static final String TAG = "AdviceMessageDb Sierra";
    public static final String dbName = "DroidDB_AdviceMessage.db";
    public static final String msg_Table = "Droid_AdviceMessage";

    public AdviceMessage_db(Context context) {
        super(context, dbName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Advice_Id is the local autoincrement key. Id holds the advice id from ClassAdvice and is
        // the column that every lookup, update and delete here matches on.
        db.execSQL("" + "CREATE TABLE IF NOT EXISTS " + msg_Table + "(" +
                "Advice_Id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "MessageDate TEXT," +
                "Patient_Id int," +
                "Advice_Subject  TEXT," +
                "Advice_Text TEXT," +
                "User_Id int," +
                "Description TEXT," +
                "Status INTEGER, " +
                "Id int" + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + msg_Table);
    }

    public void Cleartable() {
        SQLiteDatabase db = this.getWritableDatabase();
        // This removes only rows still at Status 0; rows in any other state stay.
        db.execSQL("DELETE  FROM " + msg_Table + " WHERE Status=0");
        db.close();

    }

    public void clearAllMsg() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(msg_Table, null, null);
        db.close();

    }


    public void DeleteMessageByid(int msgId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The row is marked Status 4 rather than removed. It still appears in SelectAdviceMessage,
        // which filters out only Status 3, but not in the display query (Status 0) or the upload
        // query (Status 1, 3 or 5).
        db.execSQL("UPDATE  " + msg_Table + " Set Status=4  WHERE Id=" + msgId);
        db.close();

    }

    public void Delete(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE  FROM " + msg_Table + " WHERE Id=" + id);
        db.close();
    }

    public void UpdateAdviceMessageByDate(int dateQuery) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The argument is matched against Id, not against a date. For example, passing 42 sets
        // Status 1 on the row whose Id is 42.
        String strSQL = "UPDATE  " + msg_Table + " Set Status=" + 1 + "  WHERE Id= ?";
        SQLiteStatement statement = db.compileStatement(strSQL);
        statement.bindLong(1, dateQuery);
        statement.execute();
        db.close();
    }

    public Boolean InsertAdviceMessage(ClassAdvice classAdvice) {
        SQLiteDatabase db = this.getWritableDatabase();
        Boolean flag = false;

        String columns[] = {"Advice_Id", "MessageDate", "Patient_Id", "Advice_Subject", "Advice_Text", "User_Id", "Description", "Status", "Id"};

        cursorAdviceMessage = db.query(msg_Table, columns, "Id= ?", // where clause.
                new String[]{"" + classAdvice.getAdviceId()}, null, null, null);
        // A count of 0 means no row has this Id yet. Inserting the same advice id again leaves the
        // stored row unchanged and returns false.
        if (cursorAdviceMessage.getCount() == 0) {

            ContentValues values = new ContentValues();
            values.put("Patient_Id", classAdvice.getPatientId());
            values.put("MessageDate", classAdvice.getMessageDate());
            values.put("User_Id", classAdvice.getUserId());
            values.put("Advice_Subject", classAdvice.getAdviceSubject());
            values.put("Advice_Text", classAdvice.getAdviceText());
            // Every new row gets Description "good" and Status 0, the state that
            // SelectAdviceMessageForDisplay and Cleartable act on.
            values.put("Description", "good");
            values.put("Status", 0);
            values.put("Id", classAdvice.getAdviceId());
            db.insert(msg_Table, null, values);
            flag = true;
        }
        cursorAdviceMessage.close();
        db.close();

        return flag;
    }


    public Cursor SelectAdviceMessage() {
        SQLiteDatabase db = this.getReadableDatabase();

        // The id is concatenated directly into the SQL. If it is null, the clause becomes
        // Patient_Id=null, which matches no row.
        String patientId = Constants.getdroidPatientid();

        Log.i(TAG, "Patientid in db" + patientId);

        cursorAdviceMessage = db.rawQuery("SELECT * FROM " + msg_Table + " where Status!=3 and Patient_Id=" + patientId, null);
        return cursorAdviceMessage;
    }

    public Cursor SelectAdviceMessageForupload() {
        SQLiteDatabase db = this.getReadableDatabase();

        cursorAdviceMessage = db.rawQuery("SELECT * FROM " + msg_Table + " where Status=1 or Status=3 or Status=5", null);
        return cursorAdviceMessage;
    }

    public Cursor SelectAdviceMessageForDisplay() {
        SQLiteDatabase db = this.getReadableDatabase();
        cursorAdviceMessage = db.rawQuery("SELECT * FROM " + msg_Table + " where Status=0", null);
        return cursorAdviceMessage;
    }


    public void DeleteMessageByIdAfterAcknowldgeNotSuccess(int msgId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE  " + msg_Table + " Set Status=5  WHERE Id=" + msgId);
        db.close();

    }


}
