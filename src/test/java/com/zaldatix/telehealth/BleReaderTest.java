/*
 * Puts each Bluetooth LE reader screen against a simulated meter and checks the review screen it
 * reaches and the rows it stores. Every test first assigns a sensor to patient 1002 through
 * BleSteps.signedInWith, which keeps the sensor the patient had before and signs him in. The
 * @After method hands that sensor back, so no test leaves its meter assigned for the next one. A
 * meter is loaded with readings and advertised, then the reader is opened the way its router does,
 * with or without a macaddress extra. BleSteps.until follows the screens the app opens, up to a
 * time limit, until the review screen appears, and returns null if it never does. Stored rows are
 * compared as lists of column texts, with a NULL column as null.
 */
package com.zaldatix.telehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zaldatix.telehealth.dal.Glucose_db;
import com.zaldatix.telehealth.dal.Pressure_db;
import com.zaldatix.telehealth.dal.Pulse_db;
import com.zaldatix.telehealth.dal.Temperature_db;
import com.zaldatix.telehealth.meters.AccuChekMeter;
import com.zaldatix.telehealth.meters.BloodPressureMeter;
import com.zaldatix.telehealth.meters.LeMeter;
import com.zaldatix.telehealth.meters.NoninMeter;
import com.zaldatix.telehealth.meters.OmronMeter;
import com.zaldatix.telehealth.meters.P724Meter;
import com.zaldatix.telehealth.meters.TaidocMeter;
import com.zaldatix.telehealth.service.OmronBleService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

/** The Bluetooth LE readers, each from its screen to the review screen and the stored row. */
@RunWith(RobolectricTestRunner.class)
public class BleReaderTest {
	/**
	 * Expected rows below list their values in this column order; the last three columns are null
	 * for the meters that send no such data.
	 */
	private static final String PRESSURE = "SELECT Systolic, Diastolic, Pulse, InputMode, body_movment, irregular_pulse, battery_level FROM _Pressure1";
	/**
	 * Ordered by Glucose_Id, so rows come in the order they were inserted.
	 */
	private static final String GLUCOSE = "SELECT GlucoseValue, Status, prompt_flag FROM Droid_Measurement_Glucose ORDER BY Glucose_Id";

	/**
	 * Runs even after a failed test, so a meter sensor assigned here is not left in place for the
	 * next sign-in.
	 */
	@After
	public void giveTheManualSensorBack() throws Exception {
		BleSteps.restore();
	}

	/**
	 * Varargs shortcut so expected rows can be written inline; a null argument matches a NULL
	 * column.
	 */
	private static List<String> row(String... values) {
		return Arrays.asList(values);
	}

	@Test
	public void nonin3230PulseOximeter() throws Exception {
		// Measure type 2 with the MAC as bare hex, while the reader gets the same MAC in colon
		// form.
		BleSteps.signedInWith("2", "Nonin 3230", "001C050A0B0C", "");
		new NoninMeter("00:1C:05:0A:0B:0C", 97, 130).advertise();
		BleSteps.open(BLECheckActivity.class, "00:1C:05:0A:0B:0C");
		// Waits up to 20 seconds for screens until the review opens.
		Activity review = BleSteps.until(ShowPulseActivity.class, 20);
		assertTrue(Host.texts(review).contains("Your blood oxygen level is 97 percent."));
		// The second constructor value is the one stored in PressureValue, and InputMode is 0.
		assertEquals(Arrays.asList(row("97", "130", "0")),
				BleSteps.rows(new Pulse_db(review), "SELECT oxygenValue, PressureValue, InputMode FROM Droid_Measurement_BloodOxygen"));
	}

	/** The meter also sends what it stored 90 minutes ago; only the reading taken now is kept, with its flags. */
	@Test
	public void omronHem9200tBloodPressure() throws Exception {
		BleSteps.signedInWith("3", "Omron HEM 9200-T", "28FFB2000116", "123456");
		// The first value of each reading is its age in seconds: 5400 is the 90-minute-old reading
		// and 0 the one taken now.
		new OmronMeter("28:FF:B2:00:01:16").reading(5400, 150, 95, 80, 0).reading(0, 128, 84, 71, 5).advertise();
		// The service is registered before the reader opens, so a bind to it is answered with its
		// binder.
		BleSteps.bindable(OmronBleService.class);
		BleSteps.open(OmronBlsActivity.class, "28:FF:B2:00:01:16");
		Activity review = BleSteps.until(ShowPressureActivity.class, 30);
		assertTrue(Host.texts(review).contains("Your blood pressure is 128 over 84 with a pulse rate of 71 beats per minute."));
		// One row only, from the reading of age 0: 128/84/71, input mode 0, body movement and
		// irregular pulse both 1, battery level 85.
		assertEquals(Arrays.asList(row("128", "84", "71", "0", "1", "1", "85")), BleSteps.rows(new Pressure_db(review), PRESSURE));
	}

	@Test
	public void p724BloodPressure() throws Exception {
		// No MAC is given, neither to the assignment (-1) nor to the reader, so the meter has to
		// be picked out from the nearby devices.
		BleSteps.signedInWith("3", "P724-BP", "-1", "");
		// Another LE device nearby, with only a battery service, is found first; it is let go for the meter.
		new LeMeter("5C:31:3E:00:11:22", "Fitness band") {
			{
				// Advertises only the 16-bit Battery Service, 0x180F, and nothing the pressure
				// reader needs.
				service(uuid16(0x180F));
			}
		}.advertise();
		P724Meter meter = new P724Meter("00:0E:0B:14:07:24", 131, 86, 66);
		meter.advertise();
		BleSteps.open(P724BpSmart.class, null);
		Activity review = BleSteps.until(ShowPressureActivity.class, 20);
		assertTrue(Host.texts(review).contains("Your blood pressure is 131 over 86 with a pulse rate of 66 beats per minute."));
		assertEquals(Arrays.asList(row("131", "86", "66", "0", null, null, null)), BleSteps.rows(new Pressure_db(review), PRESSURE));
		// The meter's ended flag must be set once the reading is taken.
		assertTrue(meter.ended);
	}

	/** A meter new to the phone is paired; its latest record goes to review, older ones are stored as accepted. */
	@Test
	public void accuChekGlucose() throws Exception {
		BleSteps.signedInWith("1", "Accu-Chek Aviva Connect", "-1", "92345678");
		// Two records, sequence 1 and 2; pairing sets this meter up as new to the phone, unlike
		// the paired meters later in the file.
		new AccuChekMeter("60:77:71:0A:0B:0C", "92345678").record(1, 600, 98, 0, false).record(2, 1, 123, 0, false)
				.pairing().advertise();
		BleSteps.open(GlucoseAccuChek.class, null);
		Activity review = BleSteps.until(ShowGlucoseActivity.class, 20);
		assertTrue(Host.texts(review).contains("Your Blood glucose level are at 123 milligrams per deciliter."));
		// The older record, 98, is stored with Status 0 and the latest, 123, which went to review,
		// with Status 1; both have prompt flag 3.
		assertEquals(Arrays.asList(row("98", "0", "3"), row("123", "1", "3")), BleSteps.rows(new Glucose_db(review), GLUCOSE));
	}

	@Test
	public void velveriaGlucose() throws Exception {
		BleSteps.signedInWith("1", "Velveria TD-4279", "C00B570A0B0C", "");
		// The third constructor argument is the model number that matches the TD-4279 name; the
		// meter holds two readings, 140 and 112.
		TaidocMeter meter = new TaidocMeter("C0:0B:57:0A:0B:0C", "TAIDOC TD4279", 0x4279).reading(60, 140, 23, 1)
				.reading(1, 112, 23, 1);
		meter.advertise();
		BleSteps.open(GlucoseVelveria.class, null);
		// The reader is allowed up to 60 seconds to get through both readings.
		Activity review = BleSteps.until(ShowGlucoseActivity.class, 60);
		assertTrue(Host.texts(review).contains("Your Blood glucose level are at 112 milligrams per deciliter."));
		// The reviewed reading, 112, is inserted first with Status 1, and 140 follows with Status
		// 0.
		assertEquals(Arrays.asList(row("112", "1", "1"), row("140", "0", "1")), BleSteps.rows(new Glucose_db(review), GLUCOSE));
		assertTrue(meter.turnedOff);
	}

	@Test
	public void foraThermometerOverLe() throws Exception {
		BleSteps.signedInWith("6", "FORA IR21", "C00B5712610C", "");
		new TaidocMeter("C0:0B:57:12:61:0C", "FORA IR21", 0x1261).reading(1, 368, 0, 0).advertise();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForaMainActivity.class);
		// deviceType 2 is the value the classic tests also use for this thermometer, whose manual
		// entry is TemperatureEntry.
		intent.putExtra("deviceType", 2);
		intent.putExtra("macaddress", "C0:0B:57:12:61:0C");
		Host.start(intent);
		Activity review = BleSteps.until(ShowTemperatureActivity.class, 40);
		// The second reading value, 368, is shown as 36.8 degrees Celsius.
		assertTrue(Host.texts(review).contains("Your temperature is 36.8 degrees Celsius."));
		// Stored in Fahrenheit: 36.8 × 9/5 + 32 = 98.24, kept as 98.2.
		assertEquals(Arrays.asList(row("98.2", "0")),
				BleSteps.rows(new Temperature_db(review), "SELECT TemperatureValue, InputMode FROM _Temperature"));
	}

	@Test
	public void aAndDBluetoothSmartBloodPressure() throws Exception {
		BleSteps.signedInWith("3", "A and D Bluetooth smart", "5C0272A1B2C3", "");
		// The meter reports in mmHg, so the values pass through unchanged.
		new BloodPressureMeter("5C:02:72:A1:B2:C3", "A&D_UA-651").mmHg(118, 76, 62).advertise();
		BleSteps.open(AandDSmart.class, "5C:02:72:A1:B2:C3");
		Activity review = BleSteps.until(ShowPressureActivity.class, 20);
		assertTrue(Host.texts(review).contains("Your blood pressure is 118 over 76 with a pulse rate of 62 beats per minute."));
		assertEquals(Arrays.asList(row("118", "76", "62", "0", null, null, null)), BleSteps.rows(new Pressure_db(review), PRESSURE));
	}

	/** A Wellex reading in kPa is stored in mmHg. */
	@Test
	public void bloodPressureInKpaIsStoredInMmHg() throws Exception {
		BleSteps.signedInWith("3", "Wellex BP", "5C0272A1B2C4", "");
		// Sent in kPa: 160 and 107 stand for 16.0 and 10.7 kPa.
		new BloodPressureMeter("5C:02:72:A1:B2:C4", "Wellex").kPa(160, 107, 64).advertise();
		BleSteps.open(PressureWellex.class, "5C:02:72:A1:B2:C4");
		Activity review = BleSteps.until(ShowPressureActivity.class, 20);
		// At 7.50062 mmHg per kPa, 16.0 and 10.7 kPa come to 120.01 and 80.26, shown and stored as
		// 120 and 80; the pulse of 64 is not converted.
		assertTrue(Host.texts(review).contains("Your blood pressure is 120 over 80 with a pulse rate of 64 beats per minute."));
		assertEquals(Arrays.asList(row("120", "80", "64", "0", null, null, null)), BleSteps.rows(new Pressure_db(review), PRESSURE));
	}

	/**
	 * Glucose records: the meal in the context becomes the prompt flag (after meal 2), control
	 * solution 7; a meter with another serial number is left alone; the next visit imports only
	 * the records after the sequence number stored.
	 */
	@Test
	public void accuChekRecordsContextSerialAndSequence() throws Exception {
		BleSteps.signedInWith("1", "Accu-Chek Aviva Connect", "-1", "92345678");
		// A meter with a serial other than the assigned 92345678 advertises first.
		AccuChekMeter other = new AccuChekMeter("60:77:71:0A:0B:0D", "11111111");
		other.record(1, 2, 200, 0, false).paired().advertise();
		BleSteps.open(GlucoseAccuChek.class, null);
		// No review may open within 6 seconds while only the foreign meter is around.
		assertEquals(null, BleSteps.until(ShowGlucoseActivity.class, 6));
		// The foreign meter goes quiet, so the still-open reader can only find the assigned one
		// next.
		other.stopAdvertising();
		AccuChekMeter meter = new AccuChekMeter("60:77:71:0A:0B:0C", "92345678");
		// Record 7 is control solution (last argument true) and gets prompt flag 7; record 8
		// carries meal context 2, which becomes prompt flag 2, and it is the reviewed one with
		// Status 1.
		meter.record(7, 30, 85, 0, true).record(8, 2, 140, 2, false).paired().advertise();
		Activity review = BleSteps.until(ShowGlucoseActivity.class, 20);
		assertEquals(Arrays.asList(row("85", "0", "7"), row("140", "1", "2")), BleSteps.rows(new Glucose_db(review), GLUCOSE));
		// Record 9 is added and the reader opened again; it is the only record past the stored
		// sequence number 8.
		meter.record(9, 1, 101, 1, false);
		BleSteps.open(GlucoseAccuChek.class, null);
		review = BleSteps.until(ShowGlucoseActivity.class, 20);
		assertTrue(Host.texts(review).contains("Your Blood glucose level are at 101 milligrams per deciliter."));
		// Only record 9 is imported, so the table grows from two rows to three.
		assertEquals(3, BleSteps.rows(new Glucose_db(review), GLUCOSE).size());
	}

	/** Location permission refused at a reader's screen: its manual entry opens. */
	@Test
	public void permissionRefusedGoesToManualEntry() throws Exception {
		BleSteps.signedInWith("2", "Nonin 3230", "001C050A0B0C", "");
		// Coarse location is denied, so each reader has to ask for it.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		BleSteps.bindable(OmronBleService.class);
		// All three readers are opened before any answer, and each keeps its own pending request.
		Activity[] readers = { BleSteps.open(BLECheckActivity.class, "00:1C:05:0A:0B:0C"),
				BleSteps.open(OmronBlsActivity.class, "28:FF:B2:00:01:16"), BleSteps.open(GlucoseAccuChek.class, null) };
		Class<?>[] manual = { PulseEntry.class, PressureEntry.class, GlucoseEntry.class };
		for (int i = 0; i < readers.length; i++) {
			ShadowActivity.PermissionsRequest asked = shadowOf(readers[i]).getLastRequestedPermission();
			// The denial is sent back with the request code and permissions the reader itself
			// asked with, so its handler sees its own request.
			readers[i].onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
					new int[] { PackageManager.PERMISSION_DENIED });
			// Each denial opens that reader's manual entry screen within two seconds, matching the
			// order of the arrays above.
			assertEquals(manual[i], Host.next(2).getClass());
		}
	}
}
