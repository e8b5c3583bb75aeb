/*
 * Caches a list of states in its own SQLite database. insertState writes each State as one row,
 * getAllStates rebuilds State objects from every row, and clearTable empties the table. The id
 * from getStateId is stored in IdFromServer and restored through setStateId, while the local
 * autoincrement State_Id is never read back. An upgrade from an older schema version drops and
 * recreates the table, so previously cached states are lost.
 */
package com.zaldatix.telehealth.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaldatix.telehealth.bean.State;

import java.util.ArrayList;
import java.util.List;

public class State_db extends SQLiteOpenHelper {
	public static final String dbName = "DroidDB_State.db";
	public static final String state_Table = "Droid_State";
	private static final String TAG = "StateDb";

	public State_db(Context context) {
		super(context, dbName, null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + state_Table
				+ "(State_Id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"State_Name TEXT, " +
				" IdFromServer int, " + "FullName TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping before recreating discards all rows, so after an upgrade the table stays empty
		// until insertState runs again.
		db.execSQL("DROP TABLE IF EXISTS " + state_Table);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + state_Table
				+ "(State_Id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"State_Name TEXT, " +
				" IdFromServer int, " + "FullName TEXT)");
	}

	public void clearTable() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(state_Table, null, null);
		db.close();
	}

	public void insertState(List<State> stateList) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Each insert commits on its own outside a transaction. An empty list writes nothing, and
		// calling this twice without clearTable stores every state twice.
		if (stateList.size() > 0) {
			for (int i = 0; i < stateList.size(); i++) {
				State state = stateList.get(i);
				ContentValues values = new ContentValues();
				values.put("State_Name", state.getStateName());
				values.put("IdFromServer", state.getStateId());
				values.put("FullName", state.getFullName());
				db.insert(state_Table, null, values);
			}
		}
		db.close();
	}

	public List<State> getAllStates() {
		List<State> list = new ArrayList<State>();
		Cursor cur;
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + state_Table;
		cur = db.rawQuery(selectQuery, null);
		if (cur.moveToFirst()) {
			do {
				State state = new State();
				// Indices 1 to 3 follow the onCreate column order; index 0, State_Id, is skipped.
				state.setStateName(cur.getString(1));
				state.setStateId(cur.getInt(2));
				state.setFullName(cur.getString(3));
				list.add(state);
			} while (cur.moveToNext());
		}
		cur.close();
		db.close(); // Closing database connection
		return list;
	}
}
