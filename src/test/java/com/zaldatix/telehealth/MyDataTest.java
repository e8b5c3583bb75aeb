/*
 * Readings are uploaded to the server through the app's own posting endpoint, then the test opens
 * My Data from the home tile, picks a vital in the chooser dialog and checks what the line chart,
 * bar chart, table, popup and average view show. The helpers below run the app only briefly after
 * each tap so each view is updated before it is read. A mode chosen with a button stays in effect
 * when another vital is picked.
 */
package com.zaldatix.telehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.PopupWindow;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BaseDataSet;
import com.github.mikephil.charting.data.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The history of each vital from the stand-in server, in charts, tables and the marker popup. */
@RunWith(RobolectricTestRunner.class)
public class MyDataTest {

	/** The values of a chart's data set at x positions (day 6 is today). */
	private static List<Float> at(BaseDataSet<?> set, int... days) {
		// Each day is an x index of a week ending today, so a reading from n days ago sits at
		// index 6 - n; for example day(5) maps to index 1.
		List<Float> values = new ArrayList<Float>();
		for (int day : days) {
			values.add(set.getEntryForXIndex(day).getVal());
		}
		return values;
	}

	private static void switchTo(Activity screen, int vitalRow) {
		// This header opens the vital chooser dialog that choose then taps; choose waits up to 3 s
		// for the load.
		screen.findViewById(R.id.layout_sensorHead).performClick();
		Host.next(1);
		MyDataSteps.choose(vitalRow);
	}

	private static void mode(Activity screen, int buttonId) {
		// One second of app time lets the screen redraw in the new mode before anything is read.
		screen.findViewById(buttonId).performClick();
		Host.next(1);
	}

	private static List<String> table(Activity screen) {
		// Only the table layout's visible texts are read, in view order, so positions in the list
		// follow row order.
		return Host.texts(screen.findViewById(R.id.layout_tableChart));
	}

	@Test
	public void myDataShowsTheReadingsTheServerReturnsInTheChartPopupAndTable() throws Exception {
		Activity home = MyDataSteps.home();
		// Five days ago is x 1; the two readings from three days ago both fall on x 3.
		MyDataSteps.upload(home, "body_weight", MyDataSteps.day(5, "8:30:00 AM"), "kilogram", "160.0");
		MyDataSteps.upload(home, "body_weight", MyDataSteps.day(3, "8:30:00 AM"), "kilogram", "170.0");
		MyDataSteps.upload(home, "body_weight", MyDataSteps.day(3, "7:30:00 PM"), "kilogram", "172.0");
		Activity screen = Host.tap(home, R.id.layout_myData, 3);
		MyDataSteps.choose(R.id.layout_weight);

		// The visit is stamped, for the home screen's weekly My Data reminder.
		assertTrue(screen.getSharedPreferences("mydata", 0).getString("click_time", "")
				.startsWith(new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date())));
		// The chart is read after choose has waited for the weight data to load.
		LineChart chart = (LineChart) screen.findViewById(R.id.lineChart);
		assertTrue(chart.isShown());
		// Seven x values, one per day from six days ago to today.
		assertEquals(7, chart.getData().getXVals().size());
		BaseDataSet<?> weights = chart.getData().getDataSets().get(0);
		// The day between is drawn at the first reading; day 3 is the average of 170 and 172.
		assertEquals(List.of(160f, 160f, 171f), at(weights, 1, 2, 3));

		// The tap targets the entry at x 3, the day with two readings.
		MyDataSteps.tap(chart, weights.getEntryForXIndex(3));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// 3 * 86400000 ms is three days, formatted the way the popup heads its day.
		String day = new SimpleDateFormat("EEE, MMM dd, yyyy", Locale.US).format(new Date(System.currentTimeMillis() - 3 * 86400000L));
		assertEquals(List.of(day, "08:30 AM", "170.0", "07:30 PM", "172.0"), Host.texts(popup.getContentView()));
		popup.dismiss();

		mode(screen, R.id.btn_table);
		List<String> table = table(screen);
		// Newest day first, each day's readings newest first.
		assertTrue(table.toString(), table.indexOf("172.0") < table.indexOf("170.0") && table.indexOf("170.0") < table.indexOf("160.0"));
		// The table labels each day with the same format as the popup header.
		assertTrue(table.contains(day));
	}

	@Test
	@Config(qualifiers = "h800dp")
	public void eachVitalShowsItsOwnSeriesAndGlucoseFiltersByMeal() throws Exception {
		Activity home = MyDataSteps.home();
		// Blood pressure falls on x 2 and x 4, oxygen on x 3, and temperature on x 1. Glucose with
		// prompt_flag 1 (100 and 90) is what the Fasting filter keeps; 151 carries flag 2.
		MyDataSteps.upload(home, "blood_pressure", MyDataSteps.day(4, "9:00:00 AM"), "systolic", "120", "diastolic", "80", "pulse", "70");
		MyDataSteps.upload(home, "blood_pressure", MyDataSteps.day(2, "9:00:00 AM"), "systolic", "130", "diastolic", "85", "pulse", "75");
		MyDataSteps.upload(home, "blood_oxygen", MyDataSteps.day(3, "9:00:00 AM"), "blood_oxygen", "97", "pulse", "72");
		MyDataSteps.upload(home, "blood_glucose", MyDataSteps.day(3, "7:00:00 AM"), "milligram", "100", "prompt_flag", "1");
		MyDataSteps.upload(home, "blood_glucose", MyDataSteps.day(3, "1:00:00 PM"), "milligram", "151", "prompt_flag", "2");
		MyDataSteps.upload(home, "blood_glucose", MyDataSteps.day(2, "7:00:00 AM"), "milligram", "90", "prompt_flag", "1");
		MyDataSteps.upload(home, "body_temperature", MyDataSteps.day(5, "9:00:00 AM"), "fahrenheit", "98.6");
		Activity screen = Host.tap(home, R.id.layout_myData, 3);
		MyDataSteps.choose(R.id.layout_bloodPressure);

		LineChart line = (LineChart) screen.findViewById(R.id.lineChart);
		BarChart bar = (BarChart) screen.findViewById(R.id.barChart);
		// The three sets follow the header order: systolic, diastolic, pulse.
		assertEquals(3, line.getData().getDataSets().size());
		// x 3 has no reading, so the line carries 120 forward from x 2.
		assertEquals(List.of(120f, 120f, 130f), at(line.getData().getDataSets().get(0), 2, 3, 4));
		assertEquals(List.of(80f, 80f, 85f), at(line.getData().getDataSets().get(1), 2, 3, 4));
		assertEquals(List.of(70f, 70f, 75f), at(line.getData().getDataSets().get(2), 2, 3, 4));
		mode(screen, R.id.btn_barChart);
		// Bars are drawn only for days with readings.
		assertEquals(List.of(120f, 0f, 130f), at(bar.getData().getDataSets().get(0), 2, 3, 4));

		// Bar mode stays on after the switch: x 2 has no oxygen reading, so its bar is 0.
		switchTo(screen, R.id.layout_bloodOxygen);
		assertEquals(List.of(0f, 97f), at(bar.getData().getDataSets().get(0), 2, 3));
		switchTo(screen, R.id.layout_temperature);
		mode(screen, R.id.btn_lineChart);
		// Temperature from five days ago sits at x 1.
		assertEquals(List.of(98.6f), at(line.getData().getDataSets().get(0), 1));

		switchTo(screen, R.id.layout_bloodGlucose);
		mode(screen, R.id.btn_table);
		assertTrue(table(screen).containsAll(List.of("100.0", "151.0", "90.0", "Fasting", "After Meal")));
		mode(screen, R.id.btn_glucoseFasting);
		assertTrue(table(screen).containsAll(List.of("100.0", "90.0")));
		assertTrue(!table(screen).contains("151.0"));
		// Under Fasting a tap on a day without readings shows no popup; a fasting day shows its reading.
		mode(screen, R.id.btn_lineChart);
		// x 5 is yesterday, which has no glucose reading.
		MyDataSteps.tap(line, line.getData().getDataSets().get(0).getEntryForXIndex(5));
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		// The empty tap also opens no other screen.
		assertEquals(null, Host.next(1));
		// x 4 holds the 90 reading from two days ago, which is a fasting reading.
		MyDataSteps.tap(line, line.getData().getDataSets().get(0).getEntryForXIndex(4));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(Host.texts(popup.getContentView()).contains("90.0"));
		popup.dismiss();
		mode(screen, R.id.btn_table);
		mode(screen, R.id.btn_glucoseNonFasting);
		assertTrue(table(screen).contains("151.0"));
		assertTrue(!table(screen).contains("100.0") && !table(screen).contains("90.0"));
		mode(screen, R.id.btn_glucoseAll);
		mode(screen, R.id.btn_lineChart);
		// All readings again: day 3 averages 100 and 151.
		assertEquals(List.of(125.5f, 90f), at(line.getData().getDataSets().get(0), 3, 4));
	}

	@Test
	public void kilogramAndCelsiusPatientsSeeTheirLimitsConverted() throws Exception {
		// Robert's account is set to kilograms and Celsius.
		Activity home = MyDataSteps.robertHome();
		// 176.4 lb is 80.0 kg, the average expected below.
		MyDataSteps.upload(home, "body_weight", MyDataSteps.day(2, "8:00:00 AM"), "kilogram", "176.4");
		MyDataSteps.upload(home, "body_temperature", MyDataSteps.day(2, "8:00:00 AM"), "fahrenheit", "98.6");
		Activity screen = Host.tap(home, R.id.layout_myData, 3);
		MyDataSteps.choose(R.id.layout_weight);
		// The average view shows the mean with the lower and upper limits and their units.
		mode(screen, R.id.btn_average);
		// Target limits 150 and 210 lbs, in kg.
		assertEquals(List.of("80.0", "68.0", "Kg", "95.3", "Kg"), average(screen));
		switchTo(screen, R.id.layout_temperature);
		// 98.6 F, and limits 97.0 and 99.5 F, in C.
		assertEquals(List.of("37.0", "36.1", "C", "37.5", "C"), average(screen));
	}

	/**
	 * The order is mean, lower limit, its unit, upper limit, its unit, the same order the expected
	 * lists use.
	 */
	private static List<String> average(Activity screen) {
		List<String> texts = new ArrayList<String>();
		for (int id : new int[] { R.id.txt_average, R.id.txt_averageMin, R.id.txt_averageMinUnit, R.id.txt_averageMax, R.id.txt_averageMaxUnit }) {
			texts.add(((android.widget.TextView) screen.findViewById(id)).getText().toString());
		}
		return texts;
	}
}
