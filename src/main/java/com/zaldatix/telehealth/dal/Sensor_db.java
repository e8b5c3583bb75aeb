/*
 * Keeps a local SQLite store of configured sensors and a separate ordering table, and exposes
 * lookups filtered by fixed Measure_type_id values. Each scalar getter runs a SELECT *, reads one
 * column of the first matching row by position, closes the cursor and the database, and returns ""
 * or 0 when nothing matches. Each cursor-returning method leaves its cursor open for the caller
 * and also stores it in the shared cursorsensor field, which every query method overwrites. Rows
 * arrive only through insertSensor and insertSensor_play_order with caller-built ContentValues,
 * and delete and deleteplayorder empty a whole table.
 */
package com.zaldatix.telehealth.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaldatix.telehealth.bean.ClassSensor;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Sensor_db extends SQLiteOpenHelper {
	public static final String dbName = "_Sensor.db";
	public static final String sensor_Table = "Droid_SensorDetails";
	public static final String sensor_order_Table = "sender_order";
	/**
	 * Holds whichever cursor the latest query opened; each query method reassigns it, so a cursor
	 * returned earlier stays reachable only through the caller's own reference.
	 */
	public Cursor cursorsensor;
	private static final String TAG = "SensorDb Sierra";
	ClassSensor sensor = new ClassSensor();

	public Sensor_db(Context context) {
		// Schema version 1; because onUpgrade does nothing, raising this number would leave
		// existing tables unchanged.
		super(context, dbName, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The getters read columns by position in this order: Sensor_Id 0, Measure_type_id 1,
		// Sensor_name 3, Weight_unit_name 7, Mac_id 9 and pin 10. Adding or reordering columns
		// here shifts every index used below.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + sensor_Table
				+ "(Sensor_Id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "Measure_type_id int,Measure_type_name TEXT,"
				+ "Sensor_name  TEXT,Weight_unit_id int,"
				+ "Patient_Id int,Status INTEGER,Weight_unit_name TEXT,"
				+ "Download_Date datetime,Mac_id TEXT, pin TEXT)");
		// Positions here are order_id 0, playorder 1, Measure_type_name 2, measure_type_id 3,
		// Patient_Id 4, Status 5, homeOrder 6; Selectsensororder reads index 3.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + sensor_order_Table
				+ "(order_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "playorder INTEGER,Measure_type_name TEXT,measure_type_id INTEGER,Patient_Id INTEGER,Status INTEGER,homeOrder INTEGER)");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Returns an open cursor over rows with Measure_type_id 2; the caller must close it, and the
	 * database is not closed here.
	 */
	public Cursor SelectMeasuredweight() {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + sensor_Table
				+ " where Measure_type_id=2";
		cursorsensor = db.rawQuery(selectQuery, null);
		return cursorsensor;
	}

	public Cursor ExecQuery() {
		SQLiteDatabase db = this.getReadableDatabase();
		// With all-null arguments this selects every column of every row, with no filter and no
		// ORDER BY.
		cursorsensor = db.query(sensor_Table, null, null, null, null, null,
				null);
		return cursorsensor;

	}

	public Cursor SelectWeightSensorName() {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + sensor_Table
				+ " where Measure_type_id=7";
		cursorsensor = db.rawQuery(selectQuery, null);
		return cursorsensor;
	}

	public Cursor SelectBPSensorName() {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + sensor_Table
				+ " where Measure_type_id=3";
		cursorsensor = db.rawQuery(selectQuery, null);
		return cursorsensor;
	}

	public String SelectTempSensorName() {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + sensor_Table
				+ " where Measure_type_id=6";
		cursorsensor = db.rawQuery(selectQuery, null);
		String macid = "";
		// The result of moveToFirst is not checked; the getCount guard below keeps getString from
		// running on an empty result, so macid stays "".
		cursorsensor.moveToFirst();
		if (cursorsensor.getCount() > 0) {
			// Index 9 is Mac_id, so this returns the Mac_id of the first row with Measure_type_id
			// 6.
			macid = cursorsensor.getString(9);
		}
		cursorsensor.close();
		db.close(); // Closing database connection
		return macid;
	}

	public String SelectGlucoName() {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + sensor_Table
				+ " where Measure_type_id=1";
		cursorsensor = db.rawQuery(selectQuery, null);
		String macid = "";
		cursorsensor.moveToFirst();
		if (cursorsensor.getCount() > 0) {
			macid = cursorsensor.getString(9);
		}
		cursorsensor.close();
		db.close(); // Closing database connection
		return macid;
	}

	public String SelectGlucose_sensor_Name() {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + sensor_Table
				+ " where Measure_type_id=1";
		cursorsensor = db.rawQuery(selectQuery, null);
		String macid = "";
		cursorsensor.moveToFirst();
		if (cursorsensor.getCount() > 0) {
			// Same filter as SelectGlucoName, but index 3 is Sensor_name rather than Mac_id.
			macid = cursorsensor.getString(3);
		}
		cursorsensor.close();
		db.close(); // Closing database connection
		return macid;
	}

	public String Select_GlucoName_adapter_mac() {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + sensor_Table
				+ " where Measure_type_id=1";
		cursorsensor = db.rawQuery(selectQuery, null);
		String macid = "";
		cursorsensor.moveToFirst();
		if (cursorsensor.getCount() > 0) {
			macid = cursorsensor.getString(9);
		}
		cursorsensor.close();
		db.close(); // Closing database connection
		return macid;
	}

	public String Select_GlucoPIN_for_AccuChek() {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + sensor_Table
				+ " where Measure_type_id=1";
		cursorsensor = db.rawQuery(selectQuery, null);
		String pin = "";
		cursorsensor.moveToFirst();
		if (cursorsensor.getCount() > 0) {
			// Index 10 is pin; when several rows have Measure_type_id 1, only the first row's pin
			// is returned.
			pin = cursorsensor.getString(10);
		}
		cursorsensor.close();
		db.close(); // Closing database connection
		return pin;
	}

	public String Select_GlucoName_adapter_PIN() {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + sensor_Table
				+ " where Measure_type_id=1";
		cursorsensor = db.rawQuery(selectQuery, null);
		String pin = "";
		cursorsensor.moveToFirst();
		if (cursorsensor.getCount() > 0) {
			pin = cursorsensor.getString(10);
		}
		cursorsensor.close();
		db.close(); // Closing database connection
		return pin;
	}

	public String SelectQuestion() {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + sensor_Table
				+ " where Measure_type_id=101";
		cursorsensor = db.rawQuery(selectQuery, null);
		String macid = "";
		cursorsensor.moveToFirst();
		if (cursorsensor.getCount() > 0) {
			// Returns the Mac_id of the first row with Measure_type_id 101, or "" if there is
			// none.
			macid = cursorsensor.getString(9);
		}

		cursorsensor.close();
		db.close(); // Closing database connection
		return macid;
	}

	public void delete() {
		Log.i("SensorDb Sierra", "Deleted sucesfully");
		SQLiteDatabase db = this.getWritableDatabase();
		// A null where clause removes every row of the sensor table; the order table is untouched
		// and is cleared only by deleteplayorder.
		db.delete(sensor_Table, null, null);
		db.close(); // Closing database connection
	}

	public String SelectPulsePIN() {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + sensor_Table
				+ " where Measure_type_id=2";
		cursorsensor = db.rawQuery(selectQuery, null);
		String pin = "";
		cursorsensor.moveToFirst();
		if (cursorsensor.getCount() > 0) {
			pin = cursorsensor.getString(10);
		}
		cursorsensor.close();
		db.close(); // Closing database connection
		return pin;
	}

	public String SelectWTPIN() {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + sensor_Table
				+ " where Measure_type_id=7";
		cursorsensor = db.rawQuery(selectQuery, null);
		String pin = "";
		cursorsensor.moveToFirst();
		if (cursorsensor.getCount() > 0) {
			pin = cursorsensor.getString(10);
		}
		cursorsensor.close();
		db.close(); // Closing database connection
		return pin;
	}

	public String SelectBPPIN() {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + sensor_Table
				+ " where Measure_type_id=3";
		cursorsensor = db.rawQuery(selectQuery, null);
		String pin = "";
		cursorsensor.moveToFirst();
		if (cursorsensor.getCount() > 0) {
			pin = cursorsensor.getString(10);
		}
		cursorsensor.close();
		db.close(); // Closing database connection
		return pin;
	}

	public String SelectTempPIN() {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + sensor_Table
				+ " where Measure_type_id=6";
		cursorsensor = db.rawQuery(selectQuery, null);
		String pin = "";
		cursorsensor.moveToFirst();
		if (cursorsensor.getCount() > 0) {
			pin = cursorsensor.getString(10);
		}
		cursorsensor.close();
		db.close(); // Closing database connection
		return pin;
	}

	/**
	 * Reads the whole stream as text in the platform default charset and appends "\n" after each
	 * line, so the result ends with a newline even when the input did not; any exception is logged
	 * and yields "".
	 */
	protected static String readStream(InputStream is) {

		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();

			return sb.toString();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			return "";
		}
	}

	/**
	 * Takes the element at index in values, finds its first descendant named tagName at any depth,
	 * and returns that node's leading text; at least one such descendant must exist, because
	 * otherwise item(0) is null and the next call fails.
	 */
	protected String getTagValue(NodeList values, int index, String tagName) {
		Element ds = (Element) values.item(index);

		return getCharacterDataFromElement((Element) ds
				.getElementsByTagName(tagName).item(0));
	}

	public String getCharacterDataFromElement(Element e) {
		Node child = e.getFirstChild();
		// Only a leading Text or CDATA child yields data. An element with no children, or whose
		// first child is another element, gives "".
		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			return cd.getData();
		}
		return "";
	}

	public void insertSensor(ContentValues values) {
		SQLiteDatabase db = this.getWritableDatabase();
		// The keys in values must match the column names from onCreate; columns left out are
		// stored as NULL, and the new row id is not returned.
		db.insert(sensor_Table, null, values);
		db.close();
	}

	public void insertSensor_play_order(ContentValues values) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(sensor_order_Table, null, values);
		db.close();

	}

	public void deleteplayorder() {
		Log.i("SensorDb Sierra", "Deleted sucesfully");
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(sensor_order_Table, null, null);
		db.close(); // Closing database connection

	}

	public int Selectsensororder() {
		SQLiteDatabase db = this.getReadableDatabase();
		// ORDER BY playorder with LIMIT 1 yields at most the row with the smallest playorder, so
		// the loop runs at most once. For example, rows with playorder 2 and 1 give the
		// measure_type_id (index 3) of the playorder-1 row, and an empty table gives 0.
		String selectQuery = "SELECT * FROM " + sensor_order_Table
				+ "  order by playorder asc LIMIT 1";
		cursorsensor = db.rawQuery(selectQuery, null);
		int order = 0;
		if (cursorsensor.moveToFirst()) {
			do {
				order = cursorsensor.getInt(3);
			} while (cursorsensor.moveToNext());
		}
		cursorsensor.close();
		db.close(); // Closing database connection
		return order;
	}

	public String measureunitName() {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + sensor_Table
				+ " where   Measure_type_id=7 ";
		cursorsensor = db.rawQuery(selectQuery, null);
		String macid = "";
		// Unlike the single-row getters, this walks every row with Measure_type_id 7 and keeps the
		// last row's Weight_unit_name (index 7); without ORDER BY, SQLite does not fix which row
		// comes last.
		if (cursorsensor.moveToFirst()) {
			do {
				macid = cursorsensor.getString(7);
			} while (cursorsensor.moveToNext());
		}
		cursorsensor.close();
		db.close(); // Closing database connection
		return macid;
	}

	public Cursor SelecthomeOrder() {
		SQLiteDatabase db = this.getReadableDatabase();
		// Open cursor over the order table sorted by homeOrder ascending; the order of ties is not
		// defined, and the caller closes the cursor.
		String selectQuery = "SELECT * FROM " + sensor_order_Table
				+ " order by homeOrder asc";
		cursorsensor = db.rawQuery(selectQuery, null);
		return cursorsensor;

	}

	public Cursor Select_sensors_only() {
		SQLiteDatabase db = this.getReadableDatabase();
		// Runs the same query on the same table as SelecthomeOrder, so both return identical rows
		// in the same order.
		String selectQuery = "SELECT * FROM " + sensor_order_Table
				+ " order by homeOrder asc";
		cursorsensor = db.rawQuery(selectQuery, null);
		return cursorsensor;

	}

}
