package com.zaldatix.telehealth.util;

import android.util.Log;

import com.zaldatix.telehealth.GlobalClass;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Keeps the app's log for the patient log upload. Once a patient has logged in, the log buffer is
 * dumped every minute and appended to versions/<patient id>.txt with Util.ToFile, which then
 * clears the buffer; Util.grtLogData reads the file back for mob_patient_log.
 */
public class LogcatCapture {

	private static final long INTERVAL = 60 * 1000;
	private static boolean started = false;

	public static synchronized void startCapturing() {
		if (started) {
			return;
		}
		started = true;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(INTERVAL);
						if (GlobalClass.patientId != null) {
							capture(GlobalClass.patientId);
						}
					} catch (Exception e) {
						Log.e("LogcatCapture", "capture failed: " + e);
					}
				}
			}
		}, "LogcatCapture");
		thread.setDaemon(true);
		thread.start();
	}

	private static void capture(String patientId) throws Exception {
		Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
		StringBuilder lines = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					lines.append(line).append('\n');
				}
			} finally {
				reader.close();
			}
		} finally {
			process.destroy();
			process.getErrorStream().close();
			process.getOutputStream().close();
		}
		if (lines.length() > 0) {
			Util.ToFile(patientId, lines.toString());
		}
	}
}
