package com.zaldatix.telehealth;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zaldatix.telehealth.dal.Sensor_db;

/**
 * Biometrics screen of the home flow (flow=1): one button per vital of the patient, in the home
 * order MainActivity stores. A button opens that vital's entry screen; after the upload the flow
 * returns to NewHomeActivity.
 */
public class Home extends Titlewindow {

	private Sensor_db sensor_db = new Sensor_db(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setTitle(getResources().getString(R.string.actionbar_name));
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// sender_order columns: 2 Measure_type_name, 3 measure_type_id.
		Cursor cursor = sensor_db.SelecthomeOrder();
		while (cursor.moveToNext()) {
			final String name = cursor.getString(2);
			final int measureTypeId = cursor.getInt(3);
			Button button = new Button(this);
			button.setText(name);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					appClass.appTracking("Biometrics Page", "Click on " + name + " button");
					openVital(measureTypeId);
				}
			});
			layout.addView(button);
		}
		cursor.close();
		sensor_db.close();
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(layout);
		setContentView(scrollView);
	}

	/**
	 * Type codes as in ScheduleRedirect: 7 weight, 3 blood pressure, 2 blood oxygen, 6
	 * temperature, 1 glucose; 101 and 4 are the questions.
	 */
	private void openVital(int measureTypeId) {
		Class<?> next;
		if (measureTypeId == 7) {
			next = WeightEntry.class;
		} else if (measureTypeId == 3) {
			next = PressureEntry.class;
		} else if (measureTypeId == 2) {
			next = PulseEntry.class;
		} else if (measureTypeId == 6) {
			next = TemperatureEntry.class;
		} else if (measureTypeId == 1) {
			next = GlucoseEntry.class;
		} else {
			next = StartQuestion.class;
		}
		startActivity(new Intent(getApplicationContext(), next));
		overridePendingTransition(0, 0);
		finish();
	}

	/**
	 * NewHomeActivity finished when it opened this screen, so Back reopens it.
	 */
	@Override
	public void onBackPressed() {
		startActivity(new Intent(getApplicationContext(), NewHomeActivity.class));
		finish();
	}
}
