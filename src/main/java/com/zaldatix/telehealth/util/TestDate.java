package com.zaldatix.telehealth.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Clock for measurement and answer times, "MM/dd/yyyy hh:mm:ss AM". It runs on the device time
 * until setCalender moves it to another time (the saved server time), from where it keeps
 * running.
 */
public class TestDate {

	private static long offset = 0;

	/**
	 * month is 1-12 and hour 0-23, as cut from "MM/dd/yyyy HH:mm:ss".
	 */
	public static void setCalender(int year, int month, int day, int hour, int minute, int second) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month - 1, day, hour, minute, second);
		offset = calendar.getTimeInMillis() - System.currentTimeMillis();
	}

	public static String getCurrentTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
		return sdf.format(new Date(System.currentTimeMillis() + offset)).replace("p.m.", "PM").replace("a.m.", "AM");
	}
}
