/*
 * Shows a thank-you screen after a schedule step. Its single button records the current section
 * time, turns the patient's skipped schedules into fresh measure-type rows and then hands off to
 * ScheduleRedirect. Back is swallowed and the Home key finishes the screen, so the button is the
 * normal way forward.
 */
package com.zaldatix.telehealth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.zaldatix.telehealth.bean.ClassMeasureType;
import com.zaldatix.telehealth.dal.MeasureType_db;
import com.zaldatix.telehealth.dal.Schedule_db;
import com.zaldatix.telehealth.util.Constants;
import android.util.Log;
import com.zaldatix.telehealth.util.TestDate;
import com.zaldatix.telehealth.util.Util;

public class ScheduleThanksActivity extends Titlewindow {
	Schedule_db dbSchedule = new Schedule_db(this);
	final Context context = this;
	private Button SaveButton;
	private String TAG = "ScheduleThanksActivity";
	MeasureType_db db_measureType = new MeasureType_db(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_thanks);
		getActionBar().setTitle(
				this.getResources().getString(R.string.actionbar_name));
		addListenerOnButton();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {

		// Finishing on Home keeps this screen from being resumed later. The key event is still
		// passed on to the superclass afterwards.
		if (keycode == KeyEvent.KEYCODE_HOME) // Home Key
		{
			Log.i(TAG, "DROID home  clicked:");
			finish();
			 
		}

		return super.onKeyDown(keycode, event);
	}

	@Override
	public void onStop() {
		Log.i(TAG, "schedule thanks on Stop");
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Back does nothing, so the user must leave through the button.
		return;
	}

	protected void onPause() {

		super.onPause();
	}

	private void addListenerOnButton() {
		SaveButton = (Button) findViewById(R.id.btn_nextSchedule);

		SaveButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				// The measure-type table is rewritten before ScheduleRedirect is started and this
				// screen is finished.
				check_schedule_for_skip_vitals();
				Intent intent = new Intent(getApplicationContext(),
						ScheduleRedirect.class);
				startActivity(intent);
				finish();

			}

		});

	}

	private void check_schedule_for_skip_vitals() {

		String currentTime = TestDate.getCurrentTime();
		SharedPreferences settings = getSharedPreferences("sectiondate",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedPreferences = settings.edit();
		// Stores the patient-time-zone time under "sectiondate" on every press, overwriting any
		// earlier value.
		sharedPreferences.putString("sectiondate",
				Util.get_patient_time_zone_time(ScheduleThanksActivity.this));
		sharedPreferences.commit();

		// get the skipped schedules of the patient
		Cursor cursorsensor = dbSchedule.selectSchedule_skip_status("",
				Constants.getdroidPatientid());
		// set the cursor to the first position
		cursorsensor.moveToFirst();

		// replace the stored measure types with the skipped ones
		if (cursorsensor.getCount() > 0) {
			// Existing measure types are cleared only when at least one skipped schedule exists;
			// with none, the table is left as it was. Each skipped row then adds one record with
			// the id parsed from column 4, status 1 and the same timestamp. A non-numeric column 4
			// makes parseInt throw.
			db_measureType.delete();
			while (!cursorsensor.isAfterLast()) {
				ClassMeasureType data_bean = new ClassMeasureType();
				data_bean.setMeasuretypeId(Integer.parseInt(cursorsensor
						.getString(4)));
				data_bean.setPatientId(Constants.getdroidPatientid());
				data_bean.setStatus(1);
				data_bean.setDate(currentTime);
				db_measureType.insert(data_bean);
				cursorsensor.moveToNext();
			}
		}

		cursorsensor.close();
		dbSchedule.cursorSchedule.close();
		dbSchedule.close();
	}

}
