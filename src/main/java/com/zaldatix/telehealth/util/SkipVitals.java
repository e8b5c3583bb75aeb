package com.zaldatix.telehealth.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.zaldatix.telehealth.bean.ClassMeasurement;
import com.zaldatix.telehealth.bean.ClassTemperature;
import com.zaldatix.telehealth.bean.ClassWeight;
import com.zaldatix.telehealth.bean.ClasssPressure;
import com.zaldatix.telehealth.dal.Glucose_db;
import com.zaldatix.telehealth.dal.MeasureType_db;
import com.zaldatix.telehealth.dal.Pressure_db;
import com.zaldatix.telehealth.dal.Pulse_db;
import com.zaldatix.telehealth.dal.Question_skip_db;
import com.zaldatix.telehealth.dal.Temperature_db;
import com.zaldatix.telehealth.dal.Weight_db;

/**
 * Records the vitals a reminder session left untaken. Login marks every measure type 1 and each
 * accepted reading (or the questions) sets its type back to 0; what is still 1 when the session
 * ends gets a -101 placeholder row with is_reminder 1, and a skipped interview a
 * Question_skip_db row. The uploads send them like readings.
 */
public class SkipVitals {

	private static final String TAG = "SkipVitals";

	public static void skip_patient_vitalse(Context context) {
		if (context.getSharedPreferences(CommonUtilities.USER_FLOW_SP, 0).getInt("is_reminder_flow", 0) != 1) {
			return;
		}
		SharedPreferences section = context.getSharedPreferences(CommonUtilities.PREFS_NAME_date, 0);
		String sectionDate = section.getString("sectiondate", "0");
		String measureTime = section.getString("measure_time_skip", "0");
		String timeslot = context.getSharedPreferences(CommonUtilities.USER_TIMESLOT_SP, 0).getString("timeslot", "AM");
		String patientId = Constants.getdroidPatientid();

		MeasureType_db measureType_db = new MeasureType_db(context);
		Cursor cursor = measureType_db.Select_skipped_vitals();
		while (cursor.moveToNext()) {
			int measureTypeId = cursor.getInt(2);
			Log.i(TAG, "skipped measure type " + measureTypeId);
			if (measureTypeId == 7) {
				ClassWeight weight = new ClassWeight();
				weight.setPatientID(patientId);
				weight.setWeightInKg("-101");
				weight.setInputmode(1);
				weight.setTimeslot(timeslot);
				weight.setSectionDate(sectionDate);
				new Weight_db(context).InsertWeight_skip(weight);
			} else if (measureTypeId == 3) {
				ClasssPressure pressure = new ClasssPressure();
				pressure.setPatient_Id(patientId);
				pressure.setSystolic(-101);
				pressure.setDiastolic(-101);
				pressure.setPulse(-101);
				pressure.setInputmode(1);
				pressure.setTimeslot(timeslot);
				pressure.setSectionDate(sectionDate);
				pressure.setPrompt_flag("4");
				new Pressure_db(context).InsertPressure_skip(pressure);
			} else if (measureTypeId == 2) {
				ClassMeasurement pulse = new ClassMeasurement();
				pulse.setOxygen_Value(-101);
				pulse.setPressure_Value(-101);
				pulse.setInputmode(1);
				pulse.setTimeslot(timeslot);
				pulse.setSectionDate(sectionDate);
				new Pulse_db(context).InsertOxymeterMeasurement_skip(pulse);
			} else if (measureTypeId == 6) {
				ClassTemperature temperature = new ClassTemperature();
				temperature.setTemperatureValue("-101");
				temperature.setInputmode(1);
				temperature.setTimeslot(timeslot);
				temperature.setSectionDate(sectionDate);
				new Temperature_db(context).InsertTemperatureMeasurement_skip(temperature);
			} else if (measureTypeId == 1) {
				ClassMeasurement glucose = new ClassMeasurement();
				glucose.setGlucose_Value(-101);
				glucose.setInputmode(1);
				glucose.setTimeslot(timeslot);
				glucose.setSectionDate(sectionDate);
				glucose.setPrompt_flag("3");
				new Glucose_db(context).InsertGlucoseMeasurement_skip(glucose);
			} else if (measureTypeId == 101 || measureTypeId == 4) {
				Question_skip_db question_skip_db = new Question_skip_db(context);
				question_skip_db.InsertD_skip_Response(patientId, sectionDate, measureTime);
				question_skip_db.close();
			}
		}
		cursor.close();
		measureType_db.close();
		// Recorded once: a later end of the same session adds nothing.
		measureType_db.updateStatusToZero();
	}
}
