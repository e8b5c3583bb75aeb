/*
 * Puts each classic Bluetooth reader screen against a simulated meter on a bonded device. It
 * checks the review text, the stored row, and for some meters the commands or answers exchanged
 * with the meter. The Link.Phone and Link.Remote shadows in @Config are installed for every test,
 * and each meter object's start begins its side of the exchange. Tests sign in with
 * ReaderSteps.signIn, open the reader with the extras its router would pass, and wait with
 * ReaderSteps.until for the review screen. The stored result is read as the last row by its id
 * column, or as a row count. Later tests cover rejected readings, Bluetooth switched off and the
 * manual-entry buttons.
 */
package com.zaldatix.telehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import meters.AandD;
import meters.Fora;
import meters.Link;
import meters.Nonin;
import meters.P724;
import meters.SerialAdapter;

/** Readings from classic Bluetooth meters, each from the reader screen its router opens to the review. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Link.Phone.class, Link.Remote.class })
public class ClassicReadersTest {
	// The weight and pressure files carry different prefixes, spelled as the app names them.
	private static final String WEIGHT = "OTPC_Weight_v2.db", PRESSURE = "OPTC_Pressure_v2.db";
	// Taken once per test instance, so every reading date in one test is based on the same
	// instant.
	private final LocalDateTime now = LocalDateTime.now();
	/** A reading taken a minute before the month turns and sent just after it. */
	private final LocalDateTime monthEnd = LocalDateTime.of(now.getYear(), 1, 31, 23, 59), nextMonth = monthEnd.plusMinutes(2);

	// The failure message lists every text on the screen, showing what was there instead.
	private static void shows(Activity screen, String text) {
		assertTrue(Host.texts(screen).toString(), Host.texts(screen).contains(text));
	}

	/** The scale pairs with the A&D PIN, then sends a reading in kilograms. */
	@Test
	public void aAndDScaleReadingIsStoredInPoundsAndReviewed() throws Exception {
		ReaderSteps.signIn();
		BluetoothDevice device = Link.bonded("A&D UC-321PBT", "00:09:1F:80:12:34");
		AandD scale = new AandD(device).weight(70.5, "kg", now, now);
		ReaderSteps.open(AandDReader.class, "deviceType", 0);
		// The system's pairing request for the device is broadcast so the reader can answer it
		// with a PIN.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// Lets the app handle the broadcast before the PIN is read back.
		Host.next(0);
		// The PIN the reader set on the device, compared as text.
		assertEquals("39121440", new String(((ShadowBluetoothDevice) Shadow.extract(device)).getPin()));
		scale.start();
		shows(ReaderSteps.until(ShowWightActivity.class, 20), "Your weight is 70.5 kilograms.");
		ContentValues row = ReaderSteps.lastRow(WEIGHT, "tpm_Weight", "WeightId");
		// Stored in pounds in WeightKg: 70.5 kg × 2.20462 = 155.43, kept as 155.4.
		assertEquals("155.4", row.getAsString("WeightKg"));
		assertEquals(0, (int) row.getAsInteger("InputMode"));
		// The replies the scale received from the reader, in order.
		assertEquals(Arrays.asList("PWA3", "PWA1"), scale.answers);
	}

	@Test
	public void aAndDContinuaPressureIsStoredAndReviewed() throws Exception {
		ReaderSteps.signIn();
		AandD meter = new AandD(Link.bonded("A&D UA-767PBT-Ci", "00:09:1F:80:55:66"))
				.pressure(128, 82, 70, monthEnd, nextMonth);
		ReaderSteps.open(AandContinua.class);
		meter.start();
		shows(ReaderSteps.until(ShowPressureActivity.class, 20),
				"Your blood pressure is 128 over 82 with a pulse rate of 70 beats per minute.");
		ContentValues row = ReaderSteps.lastRow(PRESSURE, "_Pressure1", "PressureId");
		// Compared as a list so a failure shows all three values at once.
		assertEquals(Arrays.asList(128, 82, 70), Arrays.asList(row.getAsInteger("Systolic"),
				row.getAsInteger("Diastolic"), row.getAsInteger("Pulse")));
	}

	@Test
	public void foraThermometerAnswersOverRfcommAndIsStoredInFahrenheit() throws Exception {
		ReaderSteps.signIn();
		Fora thermometer = new Fora(Link.bonded("FORA IR21", "00:12:3E:01:02:03"), 36.8);
		// The thermometer is started before the reader opens, so it is ready to answer.
		thermometer.start();
		ReaderSteps.open(ForaMainActivity.class, "deviceType", 2, "macaddress", "00:12:3E:01:02:03");
		shows(ReaderSteps.until(ShowTemperatureActivity.class, 20), "Your temperature is 36.8 degrees Celsius.");
		// Waits up to 5 s for the thermometer to finish, so its list of commands is complete.
		thermometer.join(5000);
		// 36.8 °C stored as 36.8 × 1.8 + 32 = 98.24 °F, kept as 98.2.
		assertEquals("98.2", ReaderSteps.lastRow("OTPC_Temperature_v2.db", "_Temperature", "Temperature_Id")
				.getAsString("TemperatureValue"));
		// The command bytes the thermometer received, in the order they came.
		assertEquals(Arrays.asList(0x26, 0x26, 0x50), thermometer.commands);
	}

	@Test
	public void p724ScaleWeightIsStoredInPoundsAndReviewed() throws Exception {
		ReaderSteps.signIn();
		P724 scale = P724.scale(Link.bonded("Electronic Scale", "00:15:83:00:11:22"), 66.6);
		scale.start();
		ReaderSteps.open(P724Activity.class, "deviceType", 0, "macaddress", "00:15:83:00:11:22");
		shows(ReaderSteps.until(ShowWightActivity.class, 20), "Your weight is 66.6 kilograms.");
		// 66.6 kg × 2.20462 = 146.83, stored as 146.8 lb.
		assertEquals("146.8", ReaderSteps.lastRow(WEIGHT, "tpm_Weight", "WeightId").getAsString("WeightKg"));
	}

	@Test
	public void p724BloodPressureMeterFoundInDiscoveryIsStoredAndReviewed() throws Exception {
		ReaderSteps.signIn();
		BluetoothDevice device = Link.bonded("MUMU-BP P724", "00:15:83:00:33:44");
		// The last argument is the status sent with the reading; 0 here, while a later test sends
		// 0x05 for a failed measurement.
		P724 meter = P724.pressure(device, 131, 84, 66, 0);
		meter.start();
		Activity reader = ReaderSteps.open(P724Bp.class);
		// The notification shade covers the screen for a moment before the meter is found.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(reader);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(reader);
		// Lets discovery find the device, waiting up to 20 s.
		ReaderSteps.found(device, 20);
		shows(ReaderSteps.until(ShowPressureActivity.class, 20),
				"Your blood pressure is 131 over 84 with a pulse rate of 66 beats per minute.");
		ContentValues row = ReaderSteps.lastRow(PRESSURE, "_Pressure1", "PressureId");
		assertEquals(Arrays.asList(131, 84, 66), Arrays.asList(row.getAsInteger("Systolic"),
				row.getAsInteger("Diastolic"), row.getAsInteger("Pulse")));
	}

	@Test
	public void glucoseAdapterSendsTheMeterRecordsTheNewestReviewed() throws Exception {
		ReaderSteps.signIn();
		SerialAdapter adapter = new SerialAdapter(Link.bonded("Polymap BT", SerialAdapter.MAC))
				.record(1, 140, now.minusDays(1)).record(0, 112, now.minusMinutes(2));
		ReaderSteps.open(GlucoseReader.class);
		adapter.start();
		shows(ReaderSteps.until(ShowGlucoseActivity.class, 20),
				"Your Blood glucose level are at 112 milligrams per deciliter.");
		// Waits for the adapter to finish so its list of commands is complete.
		adapter.join(20000);
		// Every command byte the adapter received, in order of arrival.
		assertEquals(Arrays.asList(0x32, 0x34, 0x34, 0xE6, 0xE2, 0xF0), adapter.commands);
		ContentValues newest = ReaderSteps.lastRow("OPTC_Glucose_v2.db", "Droid_Measurement_Glucose", "Glucose_Id");
		// The newest row by Glucose_Id is the reviewed one: 112 with Status 1 and prompt flag text
		// 3.
		assertEquals(Arrays.asList(112, 1, "3"), Arrays.asList(newest.getAsInteger("GlucoseValue"),
				newest.getAsInteger("Status"), newest.getAsString("prompt_flag")));
		// The day-old record is stored as well.
		assertEquals(2, ReaderSteps.count("OPTC_Glucose_v2.db", "Droid_Measurement_Glucose"));
	}

	@Test
	public void noninOximeterReadingIsStoredAndReviewed() throws Exception {
		ReaderSteps.signIn();
		// Takes the PressureValue value first and the oxygen value second, the reverse of the LE
		// NoninMeter's order.
		Nonin oximeter = new Nonin(Link.bonded("Nonin_Medical_Inc._501234", "00:1C:05:12:34:56"), 130, 97);
		oximeter.start();
		ReaderSteps.open(DataReaderActivity.class, "macaddress", "00:1C:05:12:34:56");
		shows(ReaderSteps.until(ShowPulseActivity.class, 20), "Your blood oxygen level is 97 percent.");
		ContentValues row = ReaderSteps.lastRow("OPTC_Pulse_v2.db", "Droid_Measurement_BloodOxygen", "Measurement_Id");
		assertEquals(Arrays.asList(97, 130), Arrays.asList(row.getAsInteger("oxygenValue"), row.getAsInteger("PressureValue")));
	}

	/** Old readings, readings dated before 2015 and frames of another type are not stored; a fresh one sent as the month turns is. */
	@Test
	public void aAndDDropsOldReadingsAndRefusesBadFrames() throws Exception {
		ReaderSteps.signIn();
		BluetoothDevice device = Link.bonded("A&D UA-767PBT", "00:09:1F:80:55:77");
		// One reader stays open while three meters send in turn over the same device.
		ReaderSteps.open(AandDReader.class, "deviceType", 1);
		AandD old = new AandD(device).pressure(150, 95, 80, now.minusHours(1), now);
		AandD before2015 = new AandD(device).pressure(150, 95, 80, now.withYear(2014), now.withYear(2014));
		AandD otherType = new AandD(device).frame(3, AandD.PRESSURE, now.minusHours(1), now, "802E524600");
		for (AandD meter : new AandD[] { old, before2015, otherType }) {
			meter.start();
			// No screen may open for any of these readings within 4 seconds.
			assertNull(ReaderSteps.run(4));
			// Each meter finishes before the next one starts on the same device.
			meter.join(5000);
		}
		// The old and pre-2015 readings are both answered PWA1, and the frame of the other type
		// PWA0; none of them is stored.
		assertEquals(Arrays.asList("PWA1"), old.answers);
		assertEquals(Arrays.asList("PWA1"), before2015.answers);
		assertEquals(Arrays.asList("PWA0"), otherType.answers);
		AandD current = new AandD(device).pressure(128, 82, 70, monthEnd, nextMonth);
		current.start();
		shows(ReaderSteps.until(ShowPressureActivity.class, 20),
				"Your blood pressure is 128 over 82 with a pulse rate of 70 beats per minute.");
		// Only the month-turn reading made it into the table.
		assertEquals(1, ReaderSteps.count(PRESSURE, "_Pressure1"));
	}

	/** An oximeter without a value (127) and a blood pressure measurement that failed are measured again. */
	@Test
	public void readingsWithoutValueOrWithErrorStatusAreTakenAgain() throws Exception {
		ReaderSteps.signIn();
		BluetoothDevice oximeter = Link.bonded("Nonin_Medical_Inc._501234", "00:1C:05:12:34:56");
		// Both fields are 127, the value the reader treats as no reading; it waits for another.
		Nonin noValue = new Nonin(oximeter, 127, 127);
		noValue.start();
		ReaderSteps.open(DataReaderActivity.class, "macaddress", "00:1C:05:12:34:56");
		// The first oximeter must be done before the second reading starts.
		noValue.join(10000);
		new Nonin(oximeter, 75, 95).start();
		shows(ReaderSteps.until(ShowPulseActivity.class, 20), "Your blood oxygen level is 95 percent.");
		// Only the 95 reading is stored.
		assertEquals(1, ReaderSteps.count("OPTC_Pulse_v2.db", "Droid_Measurement_BloodOxygen"));

		BluetoothDevice bp = Link.bonded("MUMU-BP P724", "00:15:83:00:33:44");
		// Status 0x05 makes this a failed measurement, so no screen may open after it is found.
		P724.pressure(bp, 131, 84, 66, 0x05).start();
		ReaderSteps.open(P724Bp.class);
		ReaderSteps.found(bp, 20);
		assertNull(ReaderSteps.run(4));
		// A second measurement with status 0 has to be found by a new discovery before it is
		// reviewed.
		P724.pressure(bp, 124, 79, 68, 0).start();
		ReaderSteps.found(bp, 20);
		shows(ReaderSteps.until(ShowPressureActivity.class, 20),
				"Your blood pressure is 124 over 79 with a pulse rate of 68 beats per minute.");
		// The failed measurement left no row.
		assertEquals(1, ReaderSteps.count(PRESSURE, "_Pressure1"));
	}

	/** With Bluetooth off the A&D readers ask to turn it on, and a refusal leaves; the others turn it on. */
	@Test
	public void bluetoothOffIsAskedForOrTurnedOn() throws Exception {
		ReaderSteps.signIn();
		Activity reader = ReaderSteps.open(AandDReader.class, "deviceType", 0);
		// With Bluetooth off, the A&D reader asks the system to enable it through an activity
		// started for a result.
		Intent ask = shadowOf(reader).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		shows(reader, "Could not connect to the device. Please turn it on and try again.");
		// Cancelling that request finishes the reader and shows the toast checked below.
		shadowOf(reader).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertTrue(reader.isFinishing());
		assertEquals("Bluetooth was not enabled. Leaving.", ShadowToast.getTextOfLatestToast());

		reader = ReaderSteps.open(AandContinua.class);
		List<String> asked = new ArrayList<>();
		// Collects every action the Continua reader started for a result, as the enable request
		// need not be the first.
		for (IntentForResult i; (i = shadowOf(reader).getNextStartedActivityForResult()) != null;) {
			asked.add(i.intent.getAction());
		}
		assertTrue(asked.toString(), asked.contains(BluetoothAdapter.ACTION_REQUEST_ENABLE));

		ReaderSteps.open(P724Activity.class, "deviceType", 0, "macaddress", "00:15:83:00:11:22");
		// P724Activity switches Bluetooth on itself instead of asking.
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test
	public void manualButtonsOpenTheEntryScreens() throws Exception {
		ReaderSteps.signIn();
		// Bonded beforehand for the Nonin reader in the last row.
		Link.bonded("Nonin_Medical_Inc._501234", "00:1C:05:12:34:56");
		// Each row holds the expected entry screen, the reader, its extras as key/value pairs and
		// the id of its manual button; the readers use one of two button ids.
		Object[][] readers = {
				{ WeightEntry.class, AandDReader.class, new Object[] { "deviceType", 0 }, R.id.manuval },
				{ PressureEntry.class, AandDReader.class, new Object[] { "deviceType", 1 }, R.id.manuval },
				{ PressureEntry.class, AandContinua.class, new Object[0], R.id.manuval },
				{ TemperatureEntry.class, ForaMainActivity.class, new Object[] { "deviceType", 2, "macaddress", "00:12:3E:01:02:03" }, R.id.aAndDManuval },
				{ WeightEntry.class, P724Activity.class, new Object[] { "deviceType", 0, "macaddress", "00:15:83:00:11:22" }, R.id.aAndDManuval },
				{ PressureEntry.class, P724Bp.class, new Object[0], R.id.manuval },
				{ GlucoseEntry.class, GlucoseReader.class, new Object[0], R.id.manuval },
				{ PulseEntry.class, DataReaderActivity.class, new Object[] { "macaddress", "00:1C:05:12:34:56" }, R.id.aAndDManuval } };
		for (Object[] r : readers) {
			@SuppressWarnings("unchecked")
			Activity reader = ReaderSteps.open((Class<? extends Activity>) r[1], (Object[]) r[2]);
			// The last argument allows no wait, so the entry screen must open as soon as the
			// button is tapped.
			Activity entry = Host.tap(reader, (Integer) r[3], 0);
			// The message names the reader, so a failure shows which row broke.
			assertEquals(r[1] + " manual", r[0], entry.getClass());
		}
	}
}
