/*
 * Routes the patient to the screen for their next scheduled measurement, then closes itself.
 * getSchedule reads the next schedule row for the patient, marks it through updateSchedule, and
 * picks a reader, manual entry, questionnaire or thanks screen from the measure type, the stored
 * sensor name and MAC, and the Android API level. Two values in the DroidPrefSc preferences carry
 * state between runs: "Scheduletatus" is 1 once a measurement screen has been chosen, and
 * "Scheduleid" holds the schedule id in progress, or "AA" for none. When no device fits, the
 * redirect methods call getSchedule again, and an exception anywhere in that chain ends in finish.
 */
package com.zaldatix.telehealth;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.zaldatix.telehealth.bean.ClassSchedule;
import com.zaldatix.telehealth.dal.Schedule_db;
import com.zaldatix.telehealth.dal.Sensor_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.Constants;
import android.util.Log;

public class ScheduleRedirect extends Titlewindow {
	/**
	 * Both database helpers are built in field initialisers with this activity as their context,
	 * before onCreate runs.
	 */
	Schedule_db dbSchedule = new Schedule_db(this);

	Sensor_db dbSensor = new Sensor_db(this);

	String scheduleTime;

	String patientIdDroid = "0";

	int measureTypeId = 0;

	int id = 0;

	String dbscheduleId = "";

	String PREFS_NAME = "DroidPrefSc";

	private String TAG = "Scheduleredirect";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fora_main);
		patientIdDroid = Constants.getdroidPatientid();
		getActionBar().setTitle(getResources().getString(R.string.actionbar_name));

		SharedPreferences spRetake = getSharedPreferences(CommonUtilities.RETAKE_SP, 0);
		SharedPreferences.Editor edRetake = spRetake.edit();
		// Each new instance resets retake_status to 0 before any routing starts.
		edRetake.putInt("retake_status", 0);
		edRetake.commit();

		getSchedule();
		Log.i(TAG, "-------------------oncreate--------------  schedule redirect  activity");

	}

	/**
	 * True only when Scheduletatus is exactly 1; a missing key reads as -1 and gives false.
	 */
	public Boolean preference() {

		// Restore preferences
		try {
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			int silent = settings.getInt("Scheduletatus", -1);
			if (silent == 1)
				return true;
			else
				return false;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			return false;
		}

	}

	private void getSchedule() {
		try {
			ClassSchedule scheduleVal = new ClassSchedule();

			scheduleVal = dbSchedule.selectSchedule("", patientIdDroid);

			measureTypeId = scheduleVal.getMeasureTypeId();
			scheduleTime = scheduleVal.getScheduleTime();
			dbscheduleId = scheduleVal.getScheduleId();
			id = scheduleVal.getId();

			String schedureIdVal;
			SharedPreferences settingsVal = getSharedPreferences(PREFS_NAME, 0);
			schedureIdVal = settingsVal.getString("Scheduleid", "AA");
			// Example: stored "AA" stores the new id and routing continues; stored "12" with row
			// id "12" continues; stored "12" with row id "13" resets the id to "AA" and shows
			// ScheduleThanksActivity instead. A null row id leaves the stored id as it is.
			if (dbscheduleId != null) {

				if (!schedureIdVal.equals("AA") && !dbscheduleId.equals(schedureIdVal)) {
					setprefferenceForThanks("AA");
					Intent redirect = new Intent(ScheduleRedirect.this, ScheduleThanksActivity.class);
					startActivity(redirect);
					finish();
					return;
				} else
					setprefferenceForThanks(dbscheduleId);
			}

			Log.i(TAG, "Schedule measure type ID : " + measureTypeId);

			// The row is passed to updateSchedule before a screen is chosen, on every pass,
			// including the nested passes made by the redirect methods.
			dbSchedule.updateSchedule(id);
			// Any non-zero type first clears the status; each known type below then sets it to 1,
			// so a non-zero type with no branch leaves it at 0.
			if (measureTypeId != 0)
				setprefference(0);

			if (measureTypeId == 2) {
				setprefference(1);
				redirectPulse();

			} else if (measureTypeId == 3) {
				setprefference(1);
				redirectBP();
			}

			else if (measureTypeId == 7) {
				setprefference(1);
				redirectWT();
			} else if (measureTypeId == 6) {
				setprefference(1);
				redirectTemp();
			} else if (measureTypeId == 4) {
				setprefference(1);
				Intent startQuestion = new Intent(ScheduleRedirect.this, StartQuestion.class);
				startActivity(startQuestion);
				finish();
				overridePendingTransition(0, 0);
			} else if (measureTypeId == 1) {
				setprefference(1);

				String sensorName = dbSensor.SelectGlucose_sensor_Name();
				// Matching is by substring of the stored sensor name. Accu-Chek and Velveria need
				// API 18 (Bluetooth LE) and otherwise fall back to manual GlucoseEntry. A blank
				// name re-reads the schedule.
				if (sensorName.contains("One Touch Ultra")) {

					Intent glucoseIntent = new Intent(getApplicationContext(), GlucoseReader.class);
					startActivity(glucoseIntent);
					finish();
					overridePendingTransition(0, 0);
				}

				else if (sensorName.contains("Bayer")) {

					Intent glucoseIntent = new Intent(getApplicationContext(), GlucoseReader.class);
					startActivity(glucoseIntent);
					finish();
					overridePendingTransition(0, 0);

				} else if (sensorName.contains("Accu-Chek")) {
					if (android.os.Build.VERSION.SDK_INT >= 18) {
						Intent glucoseAccuChek = new Intent(getApplicationContext(), GlucoseAccuChek.class);
						startActivity(glucoseAccuChek);
						finish();

					} else {
						Toast.makeText(getBaseContext(), "not support ble", Toast.LENGTH_SHORT).show();

						Intent glucoseIntent = new Intent(getApplicationContext(), GlucoseEntry.class);
						startActivity(glucoseIntent);
						finish();

					}

				} else if (sensorName.contains("Velveria")) {

					if (android.os.Build.VERSION.SDK_INT >= 18) {
						Intent glucoseVelveria = new Intent(getApplicationContext(), GlucoseVelveria.class);
						startActivity(glucoseVelveria);
						finish();

					} else {

						Toast.makeText(getBaseContext(), "not support ble", Toast.LENGTH_SHORT).show();

						Intent glucoseIntent = new Intent(getApplicationContext(), GlucoseEntry.class);
						startActivity(glucoseIntent);
						finish();

					}

				} else if (sensorName.trim().length() > 0) {
					Intent glucoseIntent = new Intent(getApplicationContext(), GlucoseEntry.class);
					startActivity(glucoseIntent);
					finish();
					overridePendingTransition(0, 0);

				} else {
					getSchedule();
				}
			}

			else if (measureTypeId == 0) {
				if (preference()) {
					setprefference(0);
					Intent obj = new Intent(ScheduleRedirect.this, ThanksActivity.class);
					startActivity(obj);
					finish();
					overridePendingTransition(0, 0);
					Log.e(TAG, "Schedule Finished");
				} else {
					setprefference(0);
					redirectWT();
				}

			} else {
				// The nested getSchedule runs a full pass first and may itself start a screen and
				// finish; ThanksActivity is started afterwards regardless.
				getSchedule();
				setprefference(0);
				Intent obj1 = new Intent(getApplicationContext(), ThanksActivity.class);
				startActivity(obj1);
				finish();
				overridePendingTransition(0, 0);
			}
		} catch (Exception e) {
			Log.i(TAG, " Exception schedule redirect  activity getSchedule() ");
			// No redirect happened, so this blank screen, whose back key is ignored, is closed.
			finish();
		}
	}

	/**
	 * commit writes synchronously, so preference() on a later pass sees the new status at once.
	 */
	public void setprefference(int value) {

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt("Scheduletatus", value);
		editor.commit();

	}

	public void setprefferenceForThanks(String value) {

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("Scheduleid", value);
		editor.commit();

	}

	public boolean onKeyDown(int keyCode, KeyEvent k) {
		// Finish on the Home key
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Log.i(TAG, "DROID home  clicked:");

			finish();

		}
		return super.onKeyDown(keyCode, k);
	}

	/**
	 * The sensor row is read from SelectMeasuredweight: column 3 is the name and column 9 the raw
	 * MAC. With a valid 17-character MAC, "3230" goes to BLECheckActivity and "9560" to
	 * DataReaderActivity, each with the MAC, and any other name goes to PulseEntry. Without one,
	 * only a "Manual" name gives PulseEntry; anything else re-reads the schedule.
	 */
	public void redirectPulse() {
		Log.i(TAG, "Rdirctin to Datareader activity : ");
		Cursor cursor = dbSensor.SelectMeasuredweight();
		Log.i("Droid", "First SensorName : " + "");
		String SensorName = "";
		String macAddress = "";
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			SensorName = cursor.getString(3);

			String tmpMACADD = cursor.getString(9);

			macAddress = getForaMAC(tmpMACADD);
		}
		cursor.close();
		// The cursor, the helper's own cursor and the database are all released before any branch
		// runs, including the branch that calls getSchedule again.
		dbSensor.cursorsensor.close();
		dbSensor.close();

		Log.i(TAG, "SensorName : " + SensorName + " MAC : " + macAddress);
		if (macAddress.trim().length() == 17) {

			if (SensorName.contains("3230")) {

				Intent pulseCheckIntent = new Intent(getApplicationContext(), BLECheckActivity.class);
				pulseCheckIntent.putExtra("macaddress", macAddress);
				startActivity(pulseCheckIntent);
				finish();

			} else if (SensorName.contains("9560")) {

				Intent pulseIntent = new Intent(getApplicationContext(), DataReaderActivity.class);
				pulseIntent.putExtra("macaddress", macAddress);
				startActivity(pulseIntent);
				finish();
			} else {
				startActivity(new Intent(getApplicationContext(), PulseEntry.class));
				finish();
			}

			overridePendingTransition(0, 0);

		}

		else {

			if (SensorName.contains("Manual")) {
				Intent manualPulse = new Intent(getApplicationContext(), PulseEntry.class);
				startActivity(manualPulse);
				finish();
				overridePendingTransition(0, 0);
			}

			else {
				getSchedule();
			}
		}

	}

	private void redirectTemp() {
		String tmpMac = dbSensor.SelectTempSensorName();
		Log.i(TAG, "tmpMac" + tmpMac);
		// A value longer than 4 characters is treated as a raw MAC and formatted; an odd length
		// makes getForaMAC throw, which getSchedule's catch turns into finish. "-1" selects manual
		// TemperatureEntry; anything else re-reads the schedule.
		if (tmpMac.trim().length() > 4) {
			Intent pressureIntent = new Intent(getApplicationContext(), ForaMainActivity.class);
			pressureIntent.putExtra("deviceType", 2);
			pressureIntent.putExtra("macaddress", getForaMAC(tmpMac));
			startActivity(pressureIntent);
			finish();
			overridePendingTransition(0, 0);

		} else if (tmpMac.equals("-1")) {

			Intent pressureIntent = new Intent(getApplicationContext(), TemperatureEntry.class);
			startActivity(pressureIntent);
			finish();
			overridePendingTransition(0, 0);
		} else {
			getSchedule();
		}
	}

	private void redirectBP() {
		Cursor cursor = dbSensor.SelectBPSensorName();
		Log.i("Droid", "First SensorName : " + "");
		String SensorName = "";
		String macAddress = "";
		// PIN stays null unless the sensor is the Omron model, because only that branch reads
		// column 10.
		String PIN = null;
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			SensorName = cursor.getString(3);

			String tmpMACADD = cursor.getString(9);

			macAddress = getForaMAC(tmpMACADD);

			// the PIN must be read before the cursor is closed
			if (SensorName.contains("Omron HEM 9200-T"))
				PIN = cursor.getString(10);

		}
		cursor.close();
		dbSensor.cursorsensor.close();
		dbSensor.close();

		Log.i(TAG, "SensorName : " + SensorName + " MAC : " + macAddress);
		// "A and D Bluetooth smart" must be tested before the plain "A and D" branch, since
		// contains would match both. Below API 18 this branch only shows a toast and finishes,
		// with no screen started.
		if (SensorName.contains("A and D Bluetooth smart")) {
			if (android.os.Build.VERSION.SDK_INT >= 18) {
				Intent pressureIntent = new Intent(getApplicationContext(), AandDSmart.class);
				pressureIntent.putExtra("macaddress", macAddress);

				startActivity(pressureIntent);
				finish();

				overridePendingTransition(0, 0);

			} else {

				Toast.makeText(getBaseContext(), "no Ble found", Toast.LENGTH_SHORT).show();
				finish();

			}

		} else if (SensorName.contains("Omron HEM 9200-T")) {
			if (Build.VERSION.SDK_INT >= 18) {

				Constants.setPIN(PIN);
				Intent pressureIntent = new Intent(getApplicationContext(), OmronBlsActivity.class);
				pressureIntent.putExtra("macaddress", macAddress);
				// Here finish comes before startActivity; the new screen still starts, because
				// finish only queues the close.
				finish();
				startActivity(pressureIntent);
				overridePendingTransition(0, 0);

			} else {

				Toast.makeText(getBaseContext(), "no ble found", Toast.LENGTH_SHORT).show();
				finish();

			}
		}

		else if (SensorName.contains("P724-BP")) {

			if (android.os.Build.VERSION.SDK_INT >= 18) {
				Intent pressureIntent = new Intent(getApplicationContext(), P724BpSmart.class);
				startActivity(pressureIntent);
				finish();

				overridePendingTransition(0, 0);
			} else {

				Log.i(TAG, "SensorName P724 : no ble fund redirecting to normal page ");
				Intent pressureIntent = new Intent(ScheduleRedirect.this, P724Bp.class);
				startActivity(pressureIntent);
				finish();

			}

		} else if (SensorName.contains("Wellex")) {

			if (android.os.Build.VERSION.SDK_INT >= 18) {
				Intent pressureIntent = new Intent(getApplicationContext(), PressureWellex.class);
				pressureIntent.putExtra("macaddress", macAddress);

				startActivity(pressureIntent);
				finish();

				overridePendingTransition(0, 0);

			} else {

				Toast.makeText(getBaseContext(), "no Ble found", Toast.LENGTH_SHORT).show();
				finish();

			}

		} else if (SensorName.contains("A and D")) {
			if (SensorName.contains("UA-767BT-Ci")) {
				Intent pressureIntent = new Intent(getApplicationContext(), AandContinua.class);
				startActivity(pressureIntent);
				finish();
				overridePendingTransition(0, 0);
			} else {
				Intent pressureIntent = new Intent(getApplicationContext(), AandDReader.class);
				pressureIntent.putExtra("deviceType", 1);
				startActivity(pressureIntent);
				finish();
				overridePendingTransition(0, 0);

			}
		} else if (SensorName.contains("FORA")) {

			// FORA needs a formatted 17-character MAC; without one, only a name that also contains
			// "Manual" reaches PressureEntry.
			if (macAddress.trim().length() == 17) {
				Intent pressureIntent = new Intent(getApplicationContext(), ForaMainActivity.class);
				pressureIntent.putExtra("deviceType", 1);
				pressureIntent.putExtra("macaddress", macAddress);
				startActivity(pressureIntent);
				finish();
				overridePendingTransition(0, 0);
			}

			else {
				if (SensorName.contains("Manual")) {

					Intent pressureIntent = new Intent(getApplicationContext(), PressureEntry.class);
					startActivity(pressureIntent);
					finish();
				}

				else {
					getSchedule();
				}
			}
		} else {
			if (SensorName.contains("Manual")) {

				Intent pressureIntent = new Intent(getApplicationContext(), PressureEntry.class);
				startActivity(pressureIntent);
				finish();
			}

			else {
				getSchedule();
			}
		}
	}

	private void redirectWT() {
		Cursor cursor = dbSensor.SelectWeightSensorName();
		Log.i("Droid", "First SensorName : " + "");
		String SensorName = "";
		String macAddress = "";
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			SensorName = cursor.getString(3);

			String tmpMACADD = cursor.getString(9);

			macAddress = getForaMAC(tmpMACADD);

		}
		cursor.close();
		dbSensor.cursorsensor.close();
		dbSensor.close();

		Log.i(TAG, "SensorName : " + SensorName + " MAC : " + macAddress);
		// The tests run in order: "A and D", then "FORA", then "P724". For FORA and P724 the MAC
		// extra may be "" when the stored one is not 12 characters.
		if (SensorName.contains("A and D")) {

			Intent weightIntent = new Intent(getApplicationContext(), AandDReader.class);
			weightIntent.putExtra("deviceType", 0);

			startActivity(weightIntent);
			finish();

			overridePendingTransition(0, 0);
		} else if (SensorName.contains("FORA")) {
			Intent weightIntent = new Intent(getApplicationContext(), ForaMainActivity.class);
			weightIntent.putExtra("deviceType", 0);
			weightIntent.putExtra("macaddress", macAddress);
			startActivity(weightIntent);
			finish();
			overridePendingTransition(0, 0);
		} else if (SensorName.contains("P724")) {
			Intent weightIntent = new Intent(getApplicationContext(), P724Activity.class);
			weightIntent.putExtra("deviceType", 0);
			weightIntent.putExtra("macaddress", macAddress);
			startActivity(weightIntent);
			overridePendingTransition(0, 0);
			finish();
		} else {
			// Any other non-blank name means manual WeightEntry; a blank name means no weight
			// sensor is set up.
			if (SensorName.trim().length() > 0) {
				Intent weightIntent = new Intent(this, WeightEntry.class);
				startActivity(weightIntent);
				finish();
				overridePendingTransition(0, 0);
			} else {

				// With no weight sensor, status 1 re-reads the schedule; otherwise the status is
				// cleared, and a non-blank SelectQuestion result opens StartQuestion while a blank
				// one opens Questions.
				if (preference())
					getSchedule();
				else {
					setprefference(0);
					String questionCount = dbSensor.SelectQuestion();
					if (questionCount.trim().length() > 0) {
						Intent startQuestion = new Intent(ScheduleRedirect.this, StartQuestion.class);
						startActivity(startQuestion);
						finish();
						overridePendingTransition(0, 0);
					} else {
						Intent startQuestion = new Intent(ScheduleRedirect.this, Questions.class);
						startActivity(startQuestion);
						finish();
						overridePendingTransition(0, 0);
					}

				}

			}

		}

	}

	/**
	 * Inserts colons every two characters, e.g. "001A7DDA7113" becomes "00:1A:7D:DA:71:13" (17
	 * characters). Only 12-character input survives the length check. Empty input gives "", and
	 * odd-length input makes substring throw.
	 */
	private String getForaMAC(String tmpMACADD) {
		int count = 0;
		StringBuilder stringBuilder = new StringBuilder();
		String macAddress = "";
		while (tmpMACADD.length() > count) {
			// The arguments are evaluated left to right, so the substring starts at the old count
			// and ends at the new one; the loop advances two characters each time.
			stringBuilder.append(tmpMACADD.substring(count, count = count + 2));
			stringBuilder.append(":");
		}

		tmpMACADD = stringBuilder.toString();

		// This drops the trailing colon added after the last pair.
		macAddress = tmpMACADD.length() > 0 ? tmpMACADD.substring(0, tmpMACADD.length() - 1) : "";
		Log.i(TAG, " : Connect to macAddress " + macAddress);
		if (macAddress.trim().length() != 17)
			macAddress = "";
		return macAddress;
	}

	@Override
	public void onBackPressed() {
		return;
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "-------------------onStop--------------  schedule redirect  activity");

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
