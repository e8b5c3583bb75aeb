/*
 * On creation, the screen reads the server address and login token from shared preferences, starts
 * a background upload of every stored interview response whose Status is 0, and then picks,
 * launches and finishes into the next measurement screen. The upload runs on an AsyncTask while
 * Redirect runs straight away on the UI thread, so the activity may already be finishing while
 * requests are still being sent. Redirect follows a fixed fallback chain: user flow and schedule
 * flags first, then the sensor from SelectMeasuredweight, then blood pressure, temperature and
 * glucose sensors from Sensor_db, ending on ThanksActivity when none applies. Stored hex MAC
 * strings go through getForaMAC and are used as an address only when they come out as exactly 17
 * characters.
 */
package com.zaldatix.telehealth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.Button;
import android.widget.Toast;

import com.zaldatix.telehealth.dal.Questions_db;
import com.zaldatix.telehealth.dal.Sensor_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.Constants;
import android.util.Log;
import com.zaldatix.telehealth.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Questions extends Titlewindow {

	String PatientIdDroid = "0";
	private String serviceUrl = "";
	private String serialnumber = "";
	
	private String patientId;
	private String token;
	/**
	 * Both database helpers are built with this activity as context when the fields are
	 * initialised, and they are shared by the redirect methods and the upload task.
	 */
	Questions_db dbcreate1 = new Questions_db(this);
	Sensor_db  dbSensor = new Sensor_db(this);
	private String TAG = "Questions Sierra";
	
	Button startquestion;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_questions);
		
		// Missing preferences fall back to the text "-1", which is then placed into the upload URL
		// and headers as it is.
		SharedPreferences spServiceUrl = getSharedPreferences(CommonUtilities.SERVER_URL_SP,Context.MODE_PRIVATE);
		serviceUrl = spServiceUrl.getString("Server_post_url", "-1");
		
		SharedPreferences sp_ret = getSharedPreferences(CommonUtilities.USER_SP, Context.MODE_PRIVATE);
		this.token = sp_ret.getString("Token_ID", "-1");
		this.patientId = sp_ret.getString("patient_id", "-1");
		this.serialnumber=Constants.getSerialNo();
		this.PatientIdDroid=Constants.getdroidPatientid();
		
		Log.i(TAG, "Rdirctin to Upload Questionto Server : ");
		
		// This only starts the asynchronous upload and returns at once. Redirect then runs
		// immediately, so the next screen opens without waiting for the upload to finish.
		UploadQuestiontoServer();
		Redirect();
				
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	public boolean onKeyDown(int key_Code, KeyEvent e) {
		return super.onKeyDown(key_Code, e);
	}

	/**
	 * The body is empty and super is not called, so the back key does not close this screen.
	 */
	@Override
	public void onBackPressed() {
		// Back button is disabled.
	}

	/**
	 * Returns true without inflating a menu resource, so no menu items are added.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/*
	 * Chooses the next activity based on the user flow, the schedule status
	 * and the configured sensors.
	 */
	private void Redirect() {
		
		SharedPreferences spcluster = getSharedPreferences(CommonUtilities.CLUSTER_SP, Context.MODE_PRIVATE);
		SharedPreferences flow = getSharedPreferences(CommonUtilities.USER_FLOW_SP, Context.MODE_PRIVATE);
		SharedPreferences scheduleSP = getSharedPreferences("DroidPrefSc", Context.MODE_PRIVATE);
		String clustorNo = spcluster.getString("clustorNo", "-1");
		
		// Flow 1 skips all sensor routing and goes straight to the home screen. A missing key
		// reads as 0, and routing continues.
		int user_flow =  flow.getInt("flow", 0);

		if(user_flow == 1){
			Intent in = new Intent(getApplicationContext(), NewHomeActivity.class);
			startActivity(in);
			finish();
			overridePendingTransition(0, 0);
			return;
		}
		
		Log.i(TAG, "Rdirctin to Datareader activity : ");
		
		// A missing value reads as -1, so only an explicit 1 sends the user to ScheduleRedirect.
		int flag = scheduleSP.getInt("Scheduletatus", -1);
		
		if(flag == 1){
			
			Log.i(TAG, "Rdirctin to schedule home activity : ");
			
			Intent scheduleHomeIntent = new Intent(getApplicationContext(), ScheduleRedirect.class);
			startActivity(scheduleHomeIntent);
			finish();
			overridePendingTransition(0, 0);
		}else{
			
			Cursor cursorsensor = dbSensor.SelectMeasuredweight();
			Log.i("Droid", "First SensorName : " + "");
			// The cursor is moved to the first row before the count check, and columns are read
			// only when a row exists. Column 3 is the sensor name and column 9 is the raw hex MAC.
			cursorsensor.moveToFirst();
			
			String SensorName = "";
			String macaddress = "";
			
			if (cursorsensor.getCount() > 0) {
				SensorName = cursorsensor.getString(3);
				macaddress = getForaMAC(cursorsensor.getString(9));
			}
			cursorsensor.close();
			
			Log.i(TAG, "SensorName : " + SensorName + " MAC : " + macaddress);
			
			// 17 is the length of six colon-separated hex pairs, which getForaMAC returns only for
			// a 12-character input. Any other stored value gives "" and takes the else branch.
			if(macaddress.trim().length() == 17){
				
				if(SensorName.contains("3230")){
					// API level 18 (JELLY_BEAN_MR2) is where Android's Bluetooth LE API first
					// appears, so older devices skip this sensor and move on to the pressure
					// routing.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
						Intent ble_check = new Intent(getApplicationContext(), BLECheckActivity.class);
						ble_check.putExtra("macaddress", macaddress);
						startActivity(ble_check);
						finish();
					}else{
						Log.i("Sierra", "No BLE device found for Nonin 3230, redirecting to next activity.  ");
						PresureActivity();
					}
				}else  if (SensorName.contains("9560")) {
						Intent ble_pulse_8100_intent = new Intent(getApplicationContext(), DataReaderActivity.class);
						ble_pulse_8100_intent.putExtra("macaddress", macaddress);
						startActivity(ble_pulse_8100_intent);
						finish();
				}else{
					Intent in = new Intent(getApplicationContext(), PulseEntry.class);
					startActivity(in);
					overridePendingTransition(0, 0);
					finish();
				}
				
			}else{
				// Without a usable MAC, a named sensor still gets manual pulse entry. With no
				// sensor name at all, routing falls through to blood pressure.
				if(SensorName.trim().length() > 0){
					Intent in = new Intent(getApplicationContext(), PulseEntry.class);
					startActivity(in);
					overridePendingTransition(0, 0);
					finish();
				}else{
					PresureActivity();
				}
			}
			dbSensor.close();
		}
	}
	
	/**
	 * Routes on the first matching substring of the pressure sensor name, in the order written.
	 * The longer Bluetooth-smart name is tested before the shorter vendor prefix it contains,
	 * because the later prefix test would also match it.
	 */
	private void PresureActivity() {
		Cursor cursorsensor = dbSensor.SelectBPSensorName();
		String macaddress;
		Log.i("Droid", "First SensorName : " + "");
		cursorsensor.moveToFirst();
		String SensorName = "";
		if (cursorsensor.getCount() > 0) {
			SensorName = cursorsensor.getString(3);
			macaddress = getForaMAC(cursorsensor.getString(9));
		}else{
			macaddress = "";
		}
		
		Log.i(TAG, "SensorName : " + SensorName + " MAC : " + macaddress);
		
		if (SensorName.contains("A and D Bluetooth smart")) {
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
				Intent uhoo_ble = new Intent(getApplicationContext(),AandDSmart.class);
				uhoo_ble.putExtra("macaddress", macaddress);
				startActivity(uhoo_ble);
				overridePendingTransition(0, 0);
				finish();
			}else{
				Toast.makeText(getBaseContext(), "no ble found", Toast.LENGTH_SHORT).show();
				finish();
			}
		} else if (SensorName.contains("Omron HEM 9200-T")) {
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
				// Column 10 of the pressure sensor row is read and stored through Constants.setPIN
				// before this reader screen starts. It is read only on this branch.
				Constants.setPIN(cursorsensor.getString(10));
					Intent ombps = new Intent(getApplicationContext(), OmronBlsActivity.class);
					ombps.putExtra("macaddress", macaddress);
					finish();
					startActivity(ombps);
					overridePendingTransition(0, 0);
			}else{
				Toast.makeText(getBaseContext(), "no ble found", Toast.LENGTH_SHORT).show();
				finish();
			}
			
		} else if (SensorName.contains("Wellex")) {
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
				Intent ombps = new Intent(getApplicationContext(), PressureWellex.class);
				ombps.putExtra("macaddress", macaddress);
				startActivity(ombps);
				overridePendingTransition(0, 0);
				finish();
			}else{
				Toast.makeText(getBaseContext(), "no ble found", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		else if (SensorName.contains("P724-BP")) {
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
				Intent bp_724 = new Intent(getApplicationContext(),P724BpSmart.class);
				startActivity(bp_724);
				overridePendingTransition(0, 0);
				finish();
			} else{
				Log.i(TAG, "SensorName P724 : no ble fund redirecting to normal page ");
				Intent bp_724 = new Intent(Questions.this,P724Bp.class);
				startActivity(bp_724);
				finish();
			}
		}
		else if (SensorName.contains("A and D")) {
			// Within the shorter vendor match, one model string goes to AandContinua, and every
			// other model uses AandDReader with deviceType 1.
			if (SensorName.contains("UA-767BT-Ci")) {
				Intent ble_nbp = new Intent(getApplicationContext(),AandContinua.class);
				startActivity(ble_nbp);
				overridePendingTransition(0, 0);
				finish();
			}
			else {
				Intent nbp = new Intent(getApplicationContext(),AandDReader.class);
				nbp.putExtra("deviceType", 1);
				startActivity(nbp);
				overridePendingTransition(0, 0);
				finish();
			}
		}else if (SensorName.contains("FORA") ){
			// This is the same 17-character test as in Redirect. Without a valid address, this
			// vendor's meter ends the flow on ThanksActivity instead of a manual entry screen.
			if(macaddress.trim().length() == 17){
				Intent bp_fora = new Intent(getApplicationContext(), ForaMainActivity.class);
				bp_fora.putExtra("deviceType", 1);
				bp_fora.putExtra("macaddress", macaddress);
				startActivity(bp_fora);
				overridePendingTransition(0, 0);
				finish();
			}else{
				Intent intent = new Intent(getApplicationContext(), ThanksActivity.class);
		        startActivity(intent);
		        overridePendingTransition(0, 0);
		        finish();
			}
			
		}else{
			// An unrecognised but non-empty name gets manual pressure entry. An empty name
			// continues the chain with the temperature sensor.
			if(SensorName.trim().length() > 0){
				Intent in = new Intent(getApplicationContext(), PressureEntry.class);
				startActivity(in);
				overridePendingTransition(0, 0);
				finish();
			}else{
				redirectTemp();
				
			}
			
		}
		// The cursor is closed only after the branch, because one branch above still reads column
		// 10 from it.
		cursorsensor.close();
	}
	
	private void redirectTemp() {
		// The returned string serves both as a presence flag and as the raw hex MAC.
		String tmpMac = dbSensor.SelectTempSensorName();
		Log.i(TAG, "tmpMac" + tmpMac);
		
		// More than four characters is treated as an address. For example, "0011223344AA" opens
		// ForaMainActivity with deviceType 2 and "00:11:22:33:44:AA". One to four characters means
		// manual temperature entry, and an empty result moves on to glucose.
		if (tmpMac.trim().length() > 4) {
			Intent thermocare = new Intent(getApplicationContext(), ForaMainActivity.class);
			thermocare.putExtra("deviceType", 2);
			thermocare.putExtra("macaddress", getForaMAC(tmpMac));
			startActivity(thermocare);
			overridePendingTransition(0, 0);
			finish();
		} else  if (tmpMac.trim().length() > 0) {
			Intent temperature = new Intent(getApplicationContext(),TemperatureEntry.class);
			startActivity(temperature);
			overridePendingTransition(0, 0);
			finish();
		}else{
			redirectGlucode();
		}
	}
	
	/**
	 * This is the last step of the chain. Known meter names pick a reader screen. The two branches
	 * that check the API level fall back to GlucoseEntry with a toast below API 18. Any other
	 * non-empty name gets GlucoseEntry, and no glucose sensor ends on ThanksActivity.
	 */
	private void redirectGlucode() {
		String SensorName = dbSensor.SelectGlucose_sensor_Name();
		
		if (SensorName.contains("One Touch Ultra")) {
			Intent onetouch = new Intent(getApplicationContext(),GlucoseReader.class);
			startActivity(onetouch);
			overridePendingTransition(0, 0);
			finish();
		} else if (SensorName.contains("Bayer")) {
			Intent contour = new Intent(getApplicationContext(),GlucoseReader.class);
			startActivity(contour);
			overridePendingTransition(0, 0);
			finish();
		} else if (SensorName.contains("Accu-Chek")) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
				Intent accu_chek = new Intent(getApplicationContext(),GlucoseAccuChek.class);
				startActivity(accu_chek);
				finish();
			} else {
				Toast.makeText(getBaseContext(), "not support ble", Toast.LENGTH_SHORT).show();
				Intent accu_chek = new Intent(getApplicationContext(),GlucoseEntry.class);
				startActivity(accu_chek);
				finish();
			}
		} else if (SensorName.contains("Velveria")) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
				Intent velveria = new Intent(getApplicationContext(),GlucoseVelveria.class);
				startActivity(velveria);
				finish();
			} else {
				Toast.makeText(getBaseContext(), "not support ble", Toast.LENGTH_SHORT).show();
				Intent velveria = new Intent(getApplicationContext(),GlucoseEntry.class);
				startActivity(velveria);
				finish();
			}
		
		}else{
			if(SensorName.trim().length() > 0){
				Intent glucose = new Intent(getApplicationContext(),GlucoseEntry.class);
				startActivity(glucose);
				finish();
			}else{
				Intent in = new Intent(getApplicationContext(), ThanksActivity.class);
				startActivity(in);
				finish();
			}
			
		}
		
		// Closes the cursor held in dbSensor's cursorsensor field and then the helper itself,
		// after the next activity has already been started.
		dbSensor.cursorsensor.close();
		dbSensor.close();
	
	}
	
	// Inserts a colon after every two characters to build a MAC address.
	private String getForaMAC(String forastring) {
	
		String macId = "";
		StringBuilder mac = new StringBuilder();
		// The input must be of even length: an odd length makes substring run past the end and
		// throws; an empty string gives "". For example, "0011223344AA" becomes "00:11:22:33:44:AA".
		for (int i = 0; i < forastring.length(); i = i + 2) {
			mac.append(forastring.substring(i, i + 2));
			mac.append(":");
		}
		macId = mac.toString();
		if (macId.length() > 0) {
			macId = macId.substring(0, (macId.length() -1));
		}
		Log.i(TAG, "DROID : Connect to macAddress " +macId);
		// A 10-character input gives 14 characters and so returns "" rather than a shorter
		// address.
		if(macId.trim().length() == 17){
			return macId;
		}else{
			return "";
		}
	}

	/**
	 * Steps through every row returned by SelectDMP without reading any column. It then closes
	 * that cursor, the helper's cursorQuestions cursor and the database connection.
	 */
	public void getDMP() {
		Cursor cursordmp = dbcreate1.SelectDMP();
		cursordmp.moveToFirst();
		while (cursordmp.isAfterLast() == false) {
			cursordmp.moveToNext();
		}
		cursordmp.close();
		dbcreate1.cursorQuestions.close();
		dbcreate1.closeopendbConnection();
	}
	
	/**
	 * Starts UploadWebPageTask on a background thread and returns immediately. The task's result
	 * is only checked later in onPostExecute.
	 */
	public void UploadQuestiontoServer() {
		Log.i(TAG, "UploadQuestiontoServer started ");
		UploadWebPageTask task2 = new UploadWebPageTask();
		task2.execute(new String[] {
				serviceUrl + "/droid_website/mob_add_tpm_interview_result_branchable.ashx"});
	}

	/**
	 * Returns the text only when the element's first child is character data, meaning text or
	 * CDATA. An element with no children, or whose first child is another element, gives "".
	 */
	public String getCharacterDataFromElement(Element e) {
		Node child = e.getFirstChild();
		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			return cd.getData();
		}
		return "";
	}

	// Uploads the pending interview responses to the server, one request per response.
	private class UploadWebPageTask extends AsyncTask<String, Void, String> {
		/**
		 * Each pending row gets its own small XML body and its own HTTP post. The returned string
		 * is the last server response value parsed across all rows, or "" when no row is pending
		 * or no response was parsed.
		 */
		@Override
		protected String doInBackground(String... address2) {
			String iscompleted = "";
			String itemDate = "";
			SharedPreferences sp_ret = getSharedPreferences(
					CommonUtilities.USER_SP, Context.MODE_PRIVATE);
			String from_patientId = sp_ret.getString("patient_id", "-1");
			// Column order used below: 0 Item_Number, 1 Sequence_Number, 2 Measure_Date, 3
			// Patient_Id, 4 treeNumber, 5 Item_Content, 6 sectionDate, 7 ir_is_reminder, 8
			// Node_Type.
			String selectquestion = "Select a.Item_Number,a.Sequence_Number,a.Measure_Date,a.Patient_Id,a.treeNumber,a.Item_Content,a.sectionDate,a.ir_is_reminder,a.Node_Type from Droid_DMP_User_Response a where a.Status=0";
			Cursor cursorQuestion = dbcreate1.SelectDBValues(selectquestion);
			int cursorcount = cursorQuestion.getCount();
			if (cursorcount > 0) {
				Log.i(TAG ,"Upload question to server --------------------->>>>>> ");
				// Per-row values are kept in arrays sized by the row count and indexed by i. The
				// index advances once per row even when that row's post fails.
				String []string=new String[cursorQuestion.getCount()];
				String []finalxmlstring=new String[cursorQuestion.getCount()];
				String []patient_Id=new String[cursorQuestion.getCount()];
				String []measure_date=new String[cursorQuestion.getCount()];
				String []item_number=new String[cursorQuestion.getCount()];
				String []sectiondate=new String[cursorQuestion.getCount()];
				String []isreminder=new String[cursorQuestion.getCount()];
			
				int i=0;
				while (cursorQuestion.moveToNext()) {
					
					String item_Number = "";
					String sequenceNumber =cursorQuestion.getString(1);		
					String XMLsequenceNumberformate = "<sequencenumber>" + sequenceNumber + "</sequencenumber>";
					// Column 8 is Node_Type. For type "5" the item number is not looked up: it is
					// -1 when Item_Number is 0 and -2 otherwise. Every other type resolves it with
					// SelectItemNumber from the item content and sequence number.
					if(cursorQuestion.getString(8).equals("5")){
						if(cursorQuestion.getInt(0)==0){
							item_Number = "<itemnumber>-1</itemnumber>";
						}
						else{
							item_Number = "<itemnumber>-2</itemnumber>";
						}
					}
					else{
						String itemContent=cursorQuestion.getString(5);
						item_number[i] = String.valueOf(dbcreate1.SelectItemNumber(itemContent,cursorQuestion.getString(1)));
						item_Number = "<itemnumber>" + item_number[i] + "</itemnumber>";
					}
					String measureDate=cursorQuestion.getString(2);
					
					String measureDateformate = "<measure_date>" + measureDate + "</measure_date>";

					// Example: sequence 3, item 7 and date D give
					// "<responsetree><response><sequencenumber>3</sequencenumber><itemnumber>7</itemnumber><measure_date>D</measure_date></response></responsetree>".
					string[i] ="<response>" + XMLsequenceNumberformate + item_Number+ measureDateformate + "</response>";
								
					if (string[i]!=null) {
						finalxmlstring[i] ="<responsetree>" + string[i] + "</responsetree>";
					}
					
					patient_Id[i]=cursorQuestion.getString(3);
					measure_date[i]=cursorQuestion.getString(2);
					itemDate = cursorQuestion.getString(4);
					sectiondate[i] = cursorQuestion.getString(6);
					isreminder[i]=cursorQuestion.getString(7);

					Log.i(TAG, "Upload question to server patient_id " + cursorQuestion.getString(3));
				
					HttpClient httpclient = null;
					InputStream in = null;
					try {
						httpclient = new DefaultHttpClient();
						Log.i(TAG, "Updating serverurl"
								+ serviceUrl
								+ "/droid_website/mob_add_tpm_interview_result_branchable.ashx");
						HttpPost httppost = new HttpPost(serviceUrl
								+ "/droid_website/mob_add_tpm_interview_result_branchable.ashx");
						Log.i(TAG,
								"finalxml ..." + finalxmlstring[i].toString());
						// The XML goes in the UTF-8 body, and the row's identifying fields travel
						// as headers. tree_number carries column 4, held in the variable itemDate.
						StringEntity entity = new StringEntity(finalxmlstring[i], HTTP.UTF_8);

						httppost.setHeader("authentication_token",token);
						httppost.setHeader("login_patient_id",from_patientId);
						httppost.setHeader("patient_id", patient_Id[i]);
						// transmit_date is computed at send time in the patient's time zone
						// through Util, separately for each row.
						httppost.setHeader("transmit_date", Util.get_patient_time_zone_time(getApplicationContext()));
						httppost.setHeader("measure_date", measure_date[i]);
						httppost.setHeader("tree_number", itemDate);
						httppost.setHeader("section_date", sectiondate[i]);
						httppost.setHeader("ir_is_reminder", isreminder[i]);
						
						Log.i(TAG,"finalxml ...HEADERS====>" +
								"patient_id:" + patient_Id[i] + 
								" transmit_date:" + Util.get_patient_time_zone_time(getApplicationContext()) + 
								" tree_number" + itemDate + 
								" section_date" + sectiondate[i] + 
								" measure_date:" + measure_date[i] + 
								" ir_is_reminder:" + isreminder[i]);
						
						httppost.setEntity(entity);
						
						in = null;
						// Any network, parse or database exception is caught below and logged. It
						// affects only this row, and the loop goes on to the next one.
						HttpResponse response = httpclient.execute(httppost);
						HttpEntity entityresponse = response.getEntity();
						in = entityresponse.getContent();
						BufferedReader reader = new BufferedReader(new InputStreamReader(in));
						StringBuilder responsestring = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null) {
							responsestring.append(line + "\n");
						}
						in.close();
						responsestring.toString();
						Log.i(TAG, "interview_result_branchable_response:" + responsestring.toString());
						// An empty body skips parsing, leaving iscompleted at whatever value an
						// earlier row set.
						if (responsestring.length() > 0) {
							DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
							// Reject DOCTYPE declarations where the parser supports it
							try {
								// Parsers that do not recognise this feature throw
								// ParserConfigurationException. That exception is ignored, so
								// parsing still proceeds with entity reference expansion turned
								// off below.
								dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
							} catch (ParserConfigurationException ignored) {
							}
							dbf.setExpandEntityReferences(false);
							DocumentBuilder db = dbf.newDocumentBuilder();
							InputSource is = new InputSource();
							is.setCharacterStream(new StringReader(responsestring.toString()));
							Document doc = db.parse(is);
							NodeList users = doc.getElementsByTagName("zaldatix");

							// If several zaldatix elements come back, only the last one's response
							// value is kept.
							for (int j = 0; j < users.getLength(); j++) {
								iscompleted = Util.getTagValue(users, j, "response");
							}
							// Only an exact "Success" value calls updateToQuestionToServer. Other
							// values, including an authentication error, do not call it.
							if (iscompleted.equals("Success")) {
								dbcreate1.updateToQuestionToServer();
							}
						} 
						
					} catch (Exception e) {
						Log.e(TAG, e.toString());
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (IOException ignored) {
							}
						}
						if (httpclient != null) {
							// Each row uses a fresh client, so its connection manager is shut down
							// here whether or not the request succeeded.
							httpclient.getConnectionManager().shutdown();
						}
					}
					i++;
				}
			} else {
				// With no pending rows, the cursor and connection are closed and "" is returned,
				// which onPostExecute treats as no error.
				Log.i(TAG, "Upload question to server Cursor is null ");
				cursorQuestion.close();
				dbcreate1.closeopendbConnection();
				return "";
			}
			cursorQuestion.close();
			// After the loop, both the query cursor and the helper's own cursorQuestions cursor
			// are closed before the connection.
			dbcreate1.cursorQuestions.close();
			dbcreate1.closeopendbConnection();
			return iscompleted;
		}

		@Override
		protected void onPostExecute(String result) {
			// result is never null here, because doInBackground returns either "" or iscompleted,
			// which starts as "". The message comes from the ERROR_MSG preferences and shows "-1"
			// when it was never stored. logoutClick from Titlewindow then runs.
			if (result
					.equalsIgnoreCase("AuthenticationError")) {
				SharedPreferences sp = getSharedPreferences("ERROR_MSG",
						Context.MODE_PRIVATE);
				String errmsg = sp.getString("msg_authentication_error_1", "-1");
				Toast.makeText(getApplicationContext(), errmsg,
						Toast.LENGTH_LONG).show();
				Questions.this.logoutClick();
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
}
