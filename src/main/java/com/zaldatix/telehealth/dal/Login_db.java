/*
 * Keeps the logged-in patient's profile and the connection settings in two SQLite tables.
 * insert_Patient_Data replaces the profile row inside a transaction, SelectNickName reads it back
 * into a ClassUser, and ampmUpdate rewrites its type column. The settings table is only read here.
 * Methods that return a cursor leave closing it to the caller.
 */
package com.zaldatix.telehealth.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.zaldatix.telehealth.bean.ClassUser;
import android.util.Log;

public class Login_db extends SQLiteOpenHelper {

	public static final String dbName = "HFP_login_merge1.db";
	public final String Settings_Table = "HFP_ConfigSettings";
	public final String Patient_Table = "HFP_PatientDetails";

	private String TAG = "loginDB HFP";
	/**
	 * Each cursor query reassigns this field; callers of ExecQuery and UserIsPresent close the
	 * cursor they receive.
	 */
	public Cursor cursorLogin;

	public Login_db(Context ctx) {
		super(ctx, dbName, null, 1);
	}

	/**
	 * Patient_id is the primary key of the profile table, so a second insert with the same id
	 * fails. The settings table has no key and allows duplicate rows.
	 */
	public void onCreate(SQLiteDatabase logindb) {
		logindb.execSQL("CREATE TABLE IF NOT EXISTS "
				+ Patient_Table
				+ "(Patient_id INTEGER PRIMARY KEY,Full_name TEXT,Nick_name TEXT,Vsb_password TEXT,Dob TEXT, Sex TEXT,type TEXT)");

		logindb.execSQL("CREATE TABLE IF NOT EXISTS "
				+ Settings_Table
				+ "(Patient_id INTEGER ,Username TEXT,Password TEXT,Server TEXT,Port TEXT,SerialNo TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase arg0, int oldVersion, int newVersion) {
		arg0.execSQL("DROP TABLE IF EXISTS " + Patient_Table);
	}

	/**
	 * Clears every profile row with a non-zero id; any failure is only logged.
	 */
	public void delete_patient() {
		try {
			SQLiteDatabase mdatabase = this.getWritableDatabase();
			mdatabase.execSQL("DELETE  FROM " + Patient_Table
					+ " WHERE Patient_id!=0");
			mdatabase.close();
		} catch (Exception ee) {
			Log.i(TAG, ee.getMessage());
		}
	}

	public void insert_Patient_Data(ClassUser mBClassUser) {
		try {
			SQLiteDatabase mdatabase = this.getWritableDatabase();
			// The delete and the insert share one transaction. If anything throws before
			// setTransactionSuccessful, endTransaction rolls the delete back as well.
			mdatabase.beginTransaction();
			try {
			mdatabase.execSQL("DELETE  FROM " + Patient_Table
					+ " WHERE Patient_id!=0");
			ContentValues values = new ContentValues();
			// A non-numeric patient id throws here; the transaction is then rolled back, so the
			// existing patient row stays.
			values.put("Patient_id",Integer.parseInt(mBClassUser.getPatientId()));
			values.put("Full_name", mBClassUser.getFullName());
			values.put("Nick_name", mBClassUser.getNickName());
			values.put("Vsb_password", "");
			values.put("Dob", mBClassUser.getDbo());
			values.put("Sex", mBClassUser.getSex());
			values.put("type", mBClassUser.getType());
			mdatabase.insertOrThrow(Patient_Table, null, values);
			mdatabase.setTransactionSuccessful();
			} finally {
				mdatabase.endTransaction();
			}

			mdatabase.close();
		} catch (Exception ee) {
			Log.i(TAG, ee.getMessage());
		}
	}

	public Cursor ExecQuery() {
		SQLiteDatabase db;
		db = this.getReadableDatabase();
		cursorLogin = db.query(Settings_Table, null, null, null, null, null,
				null);
		return cursorLogin;
	}

	public Cursor UserIsPresent(String ntableName) {
		SQLiteDatabase db;
		db = this.getReadableDatabase();
		cursorLogin = db.query(ntableName, null, null, null, null, null, null);
		return cursorLogin;
	}

	/**
	 * Returns the row count of "SELECT * FROM nQuery where" followed directly by cond. No space is
	 * added after where, so cond must start with one, for example " Username='x'". The database is
	 * closed before returning.
	 */
	public int checkUserLogin(String nQuery, String cond) {
		SQLiteDatabase db;
		db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + nQuery + " where"+ cond, null);
		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count;
	}

	/**
	 * Copies nick name, full name and id into a new ClassUser. With several rows the last one
	 * wins; with none, the returned object keeps its default fields.
	 */
	public ClassUser SelectNickName() {
		SQLiteDatabase db;
		db = this.getReadableDatabase();
		cursorLogin = db.rawQuery("SELECT  *  FROM " + Patient_Table, null);
		ClassUser mBClassUser = new ClassUser();
		if (cursorLogin.getCount() > 0) {
			if (cursorLogin.moveToFirst()) {
				do {
					mBClassUser.setNickName(cursorLogin.getString(cursorLogin.getColumnIndex("Nick_name")));
					mBClassUser.setFullName(cursorLogin.getString(cursorLogin.getColumnIndex("Full_name")));
					mBClassUser.setPatientId(cursorLogin.getString(cursorLogin.getColumnIndex("Patient_id")));

				} while (cursorLogin.moveToNext());
			}
		}
		cursorLogin.close();
		db.close();
		return mBClassUser;
	}

	/**
	 * Sets type on every profile row with a non-zero id, binding the value as a statement
	 * parameter.
	 */
	public void ampmUpdate(String type) {
		SQLiteDatabase mdatabase = this.getReadableDatabase();
		String sql1 = "UPDATE  " + Patient_Table
				+ "  SET type = ? WHERE Patient_id != ?";
		SQLiteStatement q = mdatabase.compileStatement(sql1);
		q.bindString(1, type);
		q.bindLong(2, 0);
		q.execute();
		mdatabase.close();
	}

}
