package com.zaldatix.telehealth.util;

/**
 * Values shared between screens for the running session: patient, device ids, server settings,
 * language, the meter PIN for pairing and the question state.
 */
public class Constants {

	private static String patientId = "0";
	private static String patientName = "";
	private static String imeiNo = "";
	private static String serverIp = "", serverPort = "", postUrl = "", serialNo = "";
	private static int language = 0;
	private static String pin = "";
	private static String continua = "";
	private static String questionId = "";
	private static int questionPresent = 0;

	public static String getdroidPatientid() {
		return patientId;
	}

	public static void setPatientid(String id) {
		patientId = id;
	}

	public static void setpatienrName(String name) {
		patientName = name;
	}

	public static String getIMEI_No() {
		return imeiNo;
	}

	public static void setIMEI_No(String imei) {
		imeiNo = imei;
	}

	/**
	 * Server host, port and post URL from server_config_sp, and the device serial number.
	 */
	public static void setParams(String ip, String port, String url, String serial) {
		serverIp = ip;
		serverPort = port;
		postUrl = url;
		serialNo = serial;
	}

	public static String getSerialNo() {
		return serialNo;
	}

	/**
	 * language_id of the patient; 11 is Spanish.
	 */
	public static int getLanguage() {
		return language;
	}

	public static void setLanguage(int languageId) {
		language = languageId;
	}

	/**
	 * PIN of the meter the reader screen is about to pair with; PINReceiver answers the pairing
	 * request with it.
	 */
	public static String getPIN() {
		return pin;
	}

	public static void setPIN(String meterPin) {
		pin = meterPin;
	}

	public static void setcontinua(String value) {
		continua = value;
	}

	public static void set_question_id(String id) {
		questionId = id;
	}

	/**
	 * 1 when the next schedule item is the questions, so StartQuestion moves on at once.
	 */
	public static int getquestionPresent() {
		return questionPresent;
	}

	public static void setquestionPresent(int present) {
		questionPresent = present;
	}
}
