package com.zaldatix.telehealth;

import android.os.Bundle;

/**
 * Opened by Regular_AlarmReceiver when the reminder session is still unfinished after its
 * regular alarms. The session ends here: its open vitals are recorded as skipped and the patient
 * lands on the home screen.
 */
public class Reminder_Landing_Activity extends Titlewindow {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		homeClick();
	}
}
