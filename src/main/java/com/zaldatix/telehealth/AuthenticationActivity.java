/*
 * Runs the login screen: it restores the remembered username, then posts the trimmed credentials,
 * app version, device id and language id to the server's patient authentication handler on a
 * background task. A successful XML reply is stored in the local patient table, the USER_SP and
 * CLUSTER_SP preferences and the application object. After that, reminder data may be wiped for a
 * new user and AlarmService is started or restarted. A second task then loads localized error
 * texts into ERROR_MSG, and only when it finishes does the screen route onward. That second task
 * reads the fields the first one wrote, so the two must run in this order.
 */
package com.zaldatix.telehealth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Dialog;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.zaldatix.telehealth.bean.ClassUser;
import com.zaldatix.telehealth.dal.AdviceMessage_db;
import com.zaldatix.telehealth.dal.Flow_Status_db;
import com.zaldatix.telehealth.dal.Login_db;
import com.zaldatix.telehealth.dal.MyDataTracker_db;
import com.zaldatix.telehealth.dal.Questions_db;
import com.zaldatix.telehealth.dal.Reminder_db;
import com.zaldatix.telehealth.service.AlarmService;
import com.zaldatix.telehealth.util.Alam_util;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.Constants;
import android.util.Log;
import com.zaldatix.telehealth.util.Regular_Alam_util;
import com.zaldatix.telehealth.util.Util;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Acts as its own OnClickListener, so the login and accessibility buttons share the onClick
 * switch, while the forgot-username, forgot-password and new-member buttons each get an anonymous
 * listener in onCreate.
 */
public class AuthenticationActivity extends Activity implements OnClickListener 
{
	private EditText edt_username, edt_password;
	private CheckBox rememberUser;
	private TextView txt_authentication,txt_error_message;
	private Button txt_forgotuname,txt_forgotpword,btn_login,newMember,btnAccessibility;

	private String userName,password;
	/**
	 * Starts at "0" and is replaced by the reply's chart_status, then saved to USER_SP, on a
	 * successful login only.
	 */
	private String chartStatus = "0";
	private String contractCode,contractCodePhone;
	private GlobalClass appClass;
	public  String authentication_Token;
	String log_status = "0";
	private String time_zone_id;
	private Login_db login_db = new Login_db(this);
	private String serviceUrl,Shared_Status;
	/**
	 * Holds 5 until a successful reply's analytic_log_count replaces it, and is only written to
	 * CLUSTER_SP as AnalyticCount after that replacement.
	 */
	private int analyticLogCount = 5; 
	/**
	 * Set from the version resource in onCreate and then replaced by the reply's Android_version
	 * during a successful login.
	 */
	private String serverAppVersion;
	private Reminder_db reminder_db = new Reminder_db(this);
	/**
	 * Request code for the READ_PHONE_STATE request; onRequestPermissionsResult matches it as the
	 * literal 3452, so both must change together.
	 */
	private static final int PERMISSION_REQUEST_COARSE_LOCATION = 3452;
	/**
	 * Static, so it keeps its value across instances of this screen; readerImei fills it with
	 * Secure.ANDROID_ID and the login request sends it as imei_no.
	 */
	public static String imeilNo;
	Questions_db dbcreate1 = new Questions_db(AuthenticationActivity.this);
	/**
	 * Shared_username is the remembered "CheckUsername" value, or "-1" when the remember box was
	 * unticked at the last login; ApkType receives the reply's cluster_id.
	 */
	String Shared_username,ApkType;
	// The user signed in before the current login, kept also when "remember me" was not ticked
	private String lastUsername = "-1";
	String TAG = "AuthenticationActivity";
	AdviceMessage_db dbcreate = new AdviceMessage_db(AuthenticationActivity.this);
	
	/**
	 * Parsed with Integer.parseInt from the reply, so an empty or non-numeric flag makes the whole
	 * login end as "error"; saved to CLUSTER_SP as the button flags.
	 */
	private int isHomeEnable = 0,isSupportEnable = 0 ,isVacationEnable = 0,isMessageEnable = 0;
			
	/**
	 * Shown by User_Authentication.onPreExecute. It is dismissed by that task's failure branches,
	 * or after success by mob_fetch_error_msg.onPostExecute, so the dialog stays up across both
	 * requests.
	 */
	ProgressDialog progressDialog;
	Flow_Status_db Flow_db;
	/**
	 * These three are filled from a successful reply and read only later by
	 * mob_fetch_error_msg.onPostExecute to choose the next screen and its extras.
	 */
	String device_status ="";
	String pin_id = "";
	String res_message="";
	/**
	 * Becomes the reply's is_temp_password in both the Success and Failed branches; "1" sends a
	 * successful login to NewPasswordActivity and a failed one to showPopup.
	 */
	private String isTempLogin = "0";
	private String isTempTimeout = "0";
	public static final String PREFS_NAME_TIME = "TimePrefSc";
	/**
	 * True only when the launching intent carries an R_ID other than "0" or empty; it decides the
	 * AlarmService restart and the direct route to FinalMainActivity.
	 */
	public boolean reminder_flow;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The cast requires the application object to be a GlobalClass; the same instance carries
		// token, patientId, startTime and the database helper to other screens.
		appClass = (GlobalClass)getApplicationContext();
		
		SharedPreferences loginSp = getSharedPreferences("Login_User", Context.MODE_PRIVATE);
		String strUsername =  loginSp.getString("username", "-1");
		
		// English is forced only while the flag is set and no login has ever written "username";
		// in every other case changeLanguage runs. Both calls happen before setContentView
		// inflates the layout.
		if(appClass.isAuthenticationLanguage_english == true && strUsername.equals("-1"))
        {
            appClass.setEnglishLanguage(this);
        }
        else
        {
            appClass.changeLanguage(this);
        }   
		
		setContentView(R.layout.activity_authentication);
		
		getActionBar().setTitle(getResources().getString(R.string.actionbar_name));
		
		// R_LOGOUT goes back to 0 each time this screen is created and is set to 1 only after a
		// successful login.
		SharedPreferences.Editor Reminder_editor = getSharedPreferences("REMINDER_PREF", MODE_PRIVATE).edit();
		Reminder_editor.putInt("R_LOGOUT", 0);
		Reminder_editor.commit();
		Log.i(TAG, "onCreate");
		
		appClass.myDataTracker_db=new MyDataTracker_db(getApplicationContext());
		
		serverAppVersion = getResources().getString(R.string.version);
		
		// Cleared right after use, so a later creation of this screen takes the changeLanguage
		// path unless the flag is set again elsewhere.
		appClass.isAuthenticationLanguage_english = false;

		// On Android M and later with the permission denied, this only asks for it, and the device
		// id is read later in onRequestPermissionsResult.
		readPhoneState();
		
		Typeface tf=Typeface.createFromAsset(this.getAssets(),"fonts/FrutigerLTStd-Roman.otf");

		txt_forgotuname = (Button) findViewById(R.id.txt_forgotuname);
		txt_forgotpword = (Button) findViewById(R.id.txt_forgotpword);
		txt_forgotuname.setText(R.string.forgotuname);
		txt_forgotpword.setText(R.string.forgotpwordWithUnderline);
		
		rememberUser = (CheckBox) findViewById(R.id.rememberUser);
		
		edt_username = (EditText) findViewById(R.id.edt_userName);
		edt_password = (EditText) findViewById(R.id.edt_password);
		
		edt_username.setTypeface(tf,Typeface.NORMAL);
		edt_password.setTypeface(tf,Typeface.NORMAL);
			
		txt_authentication = (TextView) findViewById(R.id.txt_authentication);
		
		txt_error_message = (TextView) findViewById(R.id.txt_errorMessage);
		
		// The polite live region makes screen readers announce the text that
		// setNotificationMessage puts into this view.
		if (txt_error_message != null) 
		{
			ViewCompat.setAccessibilityLiveRegion(txt_error_message,ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);
		}
		
		btn_login = (Button) findViewById(R.id.btn_login);
		
        txt_forgotuname.setOnClickListener(new OnClickListener() 
        {
			public void onClick(View arg0) 
			{
				Intent it=new Intent(AuthenticationActivity.this,RequestUsernameActivity.class);
				startActivity(it);
				overridePendingTransition(0, 0);
				finish();
			
			}
		});
	
		SharedPreferences loginsp = getSharedPreferences("Login_User",Context.MODE_PRIVATE );
		Shared_username = loginsp.getString("CheckUsername", "-1");
		Shared_Status = loginsp.getString("CheckStatus", "-1");
		
		if(!Shared_username.equals("-1"))
			edt_username.setText(Shared_username);
		
		// A status of "-1" means nothing was saved yet, so on first use the remember box starts
		// ticked.
		if(Shared_Status.equals("true") || Shared_Status.equals("-1"))
			rememberUser.setChecked(true);
		else
			rememberUser.setChecked(false);
		
		// A failure is only logged and Flow_db stays null.
		try
		{
			Flow_db = new Flow_Status_db(getApplicationContext());
		}
		catch (Exception e) 
		{
			Log.i(TAG, "Flow_db Exception:"+e);
		}
		
		try
		{
			// If extras exist but hold no R_ID, r_id is null, equals throws, the catch logs it and
			// reminder_flow keeps its default false.
			Bundle extras = getIntent().getExtras();
			if(extras != null)
			{
				String r_id = extras.getString("R_ID");
				Log.i(TAG, "R_ID value = " + r_id);
				if(r_id.equals("0")||r_id.equals(""))
				{	
					reminder_flow=false;
					Log.i(TAG, "Normal Flow");
				}
				else
				{
					// Arriving from a reminder resets R_STATUS to 0, which the login later
					// compares with -1 when deciding whether to cancel a notification or restart
					// the alarm service.
					SharedPreferences.Editor alert_editor = getSharedPreferences("REMINDER_PREF", MODE_PRIVATE).edit();
					alert_editor.putInt("R_STATUS", 0);
					alert_editor.commit();
					
					reminder_flow=true;
					Log.i(TAG, "Reminder Flow");
				}
			}
			else
			{
				reminder_flow=false;
				Log.i(TAG, "Normal Flow");
			}
		}
		catch(Exception e)
		{
			Log.i(TAG, "R_ID Exception:"+e);
		}
		
		txt_forgotpword.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				Intent it;
				it = new Intent(AuthenticationActivity.this,RequestPasswordActivity.class);
				// The reminder state is handed on so the password request screen can carry on the
				// same flow.
				it.putExtra("reminder_flow", reminder_flow);
				startActivity(it);
				overridePendingTransition(0, 0);
				finish();
			}
		});
			
		btn_login.setOnClickListener(AuthenticationActivity.this);
			
		try 
		{
			// Both alarm schedules are cancelled whenever the login screen opens; a failure in
			// either is only logged and creation continues.
			Alam_util.cancelAlarm(this);
			Regular_Alam_util.cancelAlarm(this);
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "exception while closing alam in final main act... ");
		}
			
		SharedPreferences shared_path = getSharedPreferences(CommonUtilities.SERVER_URL_SP,Context.MODE_PRIVATE);
		// Base for both request URLs; "-1" is used as the prefix when no server URL has been saved
		// under Server_post_url.
		serviceUrl = shared_path.getString("Server_post_url", "-1");
		
		newMember = (Button) findViewById(R.id.newMember);
		newMember.setOnClickListener(new OnClickListener() 
        {
			public void onClick(View arg0) 
			{
				Intent it=new Intent(AuthenticationActivity.this,RegistrationActivity.class);
				startActivity(it);
				overridePendingTransition(0, 0);
				finish();
			
			}
		});
		
		btnAccessibility = (Button)findViewById(R.id.btn_accessibility);
		btnAccessibility.setOnClickListener(this);
		
	}

	@Override
	protected void onPostResume() 
    {
		super.onPostResume();
		// Moves accessibility focus to the heading 500 ms after the screen resumes. shutdown right
		// after schedule still lets the delayed task run by default, and the worker thread then
		// ends.
		Runnable myRunnable = new Runnable(){
		     public void run() 
		     {
		 		txt_authentication.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
		     } 
		};

		ScheduledExecutorService worker =
		  Executors.newSingleThreadScheduledExecutor();
		worker.schedule(myRunnable, 500L, TimeUnit.MILLISECONDS);
		worker.shutdown();
	}
	
	@Override
	public void onClick(View view) 
	{
		switch(view.getId())
		{
			case R.id.btn_login:
				validateAuthentication();
				break;
				
			case R.id.btn_accessibility:
				Intent accessibility = new Intent(getApplicationContext(), AccessibilityLinkActivity.class);
				accessibility.putExtra("from", "login");
				startActivity(accessibility);
				break;
		}
	}
	
	private void validateAuthentication()
	{
		// Both values are trimmed. An empty field shows the WrongCredentials text, and no network
		// shows NoConnectionError; before any error texts were downloaded, either lookup shows
		// "-1".
		userName = edt_username.getText().toString().trim();
		password = edt_password.getText().toString().trim();
		
		if(!userName.equals("") && !password.equals(""))
		{
			if(appClass.isConnectingToInternet(getBaseContext()))
			{
				new User_Authentication().execute();
			}
			else
			{
				String noConnError = getSharedPreferences("ERROR_MSG", MODE_PRIVATE).getString("NoConnectionError","-1");
				setNotificationMessage(noConnError);
			}
		}
		else
		{
			String strWrongCredentials = getSharedPreferences("ERROR_MSG", MODE_PRIVATE).getString("WrongCredentials","-1");
			setNotificationMessage(strWrongCredentials);
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back navigation is disabled on the login screen.
	}
	
	/**
	 * The background result is "success", "error", the server's failure message, or "" when no
	 * patient element decided the outcome; onPostExecute treats everything but "success" and
	 * "error" as a credential failure.
	 */
	private class User_Authentication extends AsyncTask<String, Void, String> 
	{
		protected void onPreExecute()
		{
			Log.i("onPreExecute", "onPreExecute Authentication");
			
			try{			
		        // Not cancelable, so the user cannot dismiss it while the request runs; if show
		        // throws, the task continues without a visible dialog.
		        progressDialog = new ProgressDialog(AuthenticationActivity.this,R.style.MyTheme);
		        progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.cutomdialog));
		        progressDialog.setCancelable(false);
		        progressDialog.setCanceledOnTouchOutside(false);
		        progressDialog.show();
				}
				catch(Exception e)
				{
					Log.i("Exception", "Exception in ProgressDialog.show");
				}
			}

			protected void onPostExecute(String resp) 
			{
				try
				{	
					// The remember box is read when the reply arrives, not when the button was
					// pressed, so its state at that moment decides what gets saved.
					final String username = edt_username.getText().toString().trim();
					final boolean isChecked = rememberUser.isChecked();
					// Read before the new "username" is written below, so it holds the previous
					// successful login even when that user did not tick remember.
					lastUsername = getSharedPreferences("Login_User", Context.MODE_PRIVATE).getString("username", "-1");
					
					// The password field is cleared on every outcome, so a retry needs the
					// password typed again.
					edt_password.setText("");
					
					if(resp.equals("success"))
					{
						SharedPreferences.Editor loginspref = getSharedPreferences("Login_User", Context.MODE_PRIVATE).edit();
				
						loginspref.putString("username", username);
						
						// Unticking stores "-1" and "false", so the next start shows an empty
						// username and an unticked box.
						if (isChecked) 
						{
							loginspref.putString("CheckUsername", username);
							loginspref.putString("CheckStatus", "true");
						}
						else
						{
							loginspref.putString("CheckUsername", "-1");
							loginspref.putString("CheckStatus", "false");
						}
						
						loginspref.putString("AuthFlow", "1");
						loginspref.commit();
						
						SharedPreferences.Editor Rlogoutspref = getSharedPreferences("REMINDER_PREF", MODE_PRIVATE).edit();
						Rlogoutspref.putInt("R_LOGOUT", 1);
						Rlogoutspref.commit();
						
						getResources().getString(R.string.version).equals(serverAppVersion);
						
						//ADDING CONDITION TO CHECK IF NEXT USER OF THE DEVICE IS SAME USER OR DIFFERENT..
						
						final SharedPreferences sp = getSharedPreferences("REMINDER_PREF",MODE_PRIVATE);
						SharedPreferences.Editor spEditor = sp.edit();
						// R_ID defaults to 0 and R_STATUS to 1, so only an explicitly stored -1
						// triggers the notification cancel and the service restart below.
						final int rid = sp.getInt("R_ID", 0);
						int rStatus=sp.getInt("R_STATUS", 1);
						// A user counts as different only when the name matches neither the
						// remembered name nor the last login. For example, with remembered "-1",
						// last "userA" and new "userB", reminders and messages are deleted.
						if(!Shared_username.equals(username) && !lastUsername.equals(username))
						{
							//DIFFERENT USER
							//TO REMOVE MESSAGE DATA IF ANY
							try 
							{
								reminder_db.deleteAll();
								dbcreate.clearAllMsg();
							} 
							catch (Exception e) 
							{
								e.printStackTrace();
							}
							
							// A pending reminder (R_STATUS -1) left by the previous user is reset
							// to 0 and its notification, whose id is R_ID, is removed.
							if(rStatus==-1)
							{
								try{
									spEditor.putInt("R_STATUS", 0);
									spEditor.commit();
									NotificationManager nmgr=(NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
									Log.e(TAG, "CANCEL NOTIFICATION");
									nmgr.cancel(rid);
								}
								catch(Exception e)
								{
									Log.e(TAG, "Exception Notification Cancel");
								}
								
							}
						}
						try
						{
							final Intent intentAlertService = new Intent();
							intentAlertService.setClass(AuthenticationActivity.this, AlarmService.class);	
							
							// A running AlarmService is kept for a reminder login with no pending
							// reminder; otherwise it is stopped and started again. On Android O
							// and later startForegroundService is used.
							boolean serviceStatus=isMyReminderServiceRunning();
							if(!serviceStatus)
							{
								Log.e(TAG, "###################starting  AlarmService #################333333");
								if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
								{
									startForegroundService(intentAlertService);
								}
								else
								{
									startService(intentAlertService);
								}
							}
							else
							{
								Log.e(TAG, " Already   AlarmService started ");
								if(!reminder_flow || rStatus==-1)
								{
									stopService(intentAlertService);
									// Waits 400 ms between stopService and the new start on the
									// main thread, so the screen is blocked for that time.
									Thread.sleep(400);
									Log.e(TAG, "###################starting  AlarmService #################44444444");
									
									if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
									{
										startForegroundService(intentAlertService);
									}
									else
									{
										startService(intentAlertService);
									}
								}
							}
							
							// The progress dialog stays open, and navigation waits, until this
							// second request finishes.
							new mob_fetch_error_msg().execute();
						}
						catch (Exception e) 
						{
							Log.e(TAG, "exception while starting or closing alam... ");
						}
					}
					else
					{
						// Only "error" shows connection_error. A temporary-password reply opens
						// the reset popup, and anything else shows WrongCredentials, so the
						// server's own failure text is never displayed.
						if(resp.equals("error"))
						{
							progressDialog.dismiss();
							String strconnectionError = getSharedPreferences("ERROR_MSG", MODE_PRIVATE).getString("connection_error", "-1");
							setNotificationMessage(strconnectionError);
						}
						else if(isTempLogin.equals("1"))
						{
							progressDialog.dismiss();
							showPopup();
						}else
						{
						progressDialog.dismiss();
						String strWrongCredentials = getSharedPreferences("ERROR_MSG", MODE_PRIVATE).getString("WrongCredentials","-1");
						setNotificationMessage(strWrongCredentials);
						}
					}
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}


			protected String doInBackground(String... arg0) 
			{
				Log.i("doInBackground", "doInBackground");
				try
				{
					// The stored language id, "0" when none is saved, is sent with the request and
					// replaced by the reply's language_id on success.
					String language_id = getSharedPreferences(CommonUtilities.USER_SP, MODE_PRIVATE).getString("language_id", "0");

					// Parameter names and values pair up by position, so the two arrays must keep
					// the same order and length.
					HttpResponse httpResponse = Util.connect(serviceUrl+"/droid_website/mob_patient_authentication.ashx",
													new String[] {"user_name","user_password","version_number","imei_no","language_id" },
 														new String[] {userName,password,getResources().getString(R.string.version),imeilNo,language_id });

					// A null response means no connection; the local patient data is left
					// untouched in that case.
					if (httpResponse == null) 
					{	
						Log.e("Connection Failed", "Connection Failed!");
						return "error";
					}
					
					// Local patient data is cleared as soon as any response arrives, before the
					// reply is known to be a success.
					login_db.delete_patient();
					
					InputStream authentication_response = httpResponse.getEntity().getContent();
					String getAPKDetails = Util.readStream(authentication_response);
					if (getAPKDetails.trim().length() == 0) 
					{
						Log.i("No aPK details","No aPK details for the current serial number from server");
						return "error";
					}

					login_db.delete_patient();

					// Line breaks are removed before the reply is handed to the DOM parser.
					String authentication_response1 = getAPKDetails.replaceAll("\n","");
					String authentication_response2 = authentication_response1.replaceAll("\r","");
					Log.i("response:","authentication_response length:"+authentication_response2.length());
					// Parse the XML response
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					InputSource is = new InputSource();
					is.setCharacterStream(new StringReader(authentication_response2.toString()));
					Document dom = builder.parse(is);
					ClassUser tempUser = new ClassUser();

					// Read the patient details
					NodeList nodeList2 = dom.getElementsByTagName("patient");
					// The first patient element whose mob_response is "Success" or "Failed" ends
					// the loop with a return; elements with other values are skipped.
					for (int j = 0; j < nodeList2.getLength(); j++)
					{
						String mob_responce=Util.getTagValue(nodeList2, j,"mob_response");
						if(mob_responce.equals("Success"))
						{
							tempUser.setPatientId(Util.getTagValue(nodeList2, j,"patient_id"));
							tempUser.setFullName("-");
							tempUser.setNickName(Util.getTagValue(nodeList2, j,"nick_name"));
							tempUser.setDbo("-");
							tempUser.setSex("-");
							tempUser.setType(Util.getTagValue(nodeList2, j,"ampm"));
							tempUser.setContractcode(Util.getTagValue(nodeList2, j,"contract_code_name"));
							String sessTimeout=Util.getTagValue(nodeList2, j,"session_timeout");
							
							device_status =Util.getTagValue(nodeList2, j,"device_status");
							pin_id =Util.getTagValue(nodeList2, j,"pin_id");
							res_message =Util.getTagValue(nodeList2, j,"message");

							chartStatus =Util.getTagValue(nodeList2, j,"chart_status");
							
							// An empty session_timeout falls back to 15 minutes, both for the
							// stored value and for the milliseconds calculation below.
							if(sessTimeout.equals(""))
							{
								sessTimeout="15";
								tempUser.setSession_time("15");
							}
							else
							{
								tempUser.setSession_time(sessTimeout);
							}
							
							// Minutes become milliseconds; for "15": 15 × 60 = 900, then 900 ×
							// 1000 = 900000 in appClass.startTime. A non-numeric value throws and
							// the login ends as "error".
							long min = Long.parseLong(sessTimeout) * 60;
							long sec = min * 1000;
							appClass.startTime = sec;

							contractCode = Util.getTagValue(nodeList2, j,"contract_code_name");
							contractCodePhone = Util.getTagValue(nodeList2, j,"contract_phone");
							
							ApkType = Util.getTagValue(nodeList2, j,"cluster_id");
							isHomeEnable = Integer.parseInt(Util.getTagValue(nodeList2, j,"is_home_enable"));
							isVacationEnable = Integer.parseInt(Util.getTagValue(nodeList2, j,"is_vacation_enable"));
							isMessageEnable = Integer.parseInt(Util.getTagValue(nodeList2, j,"is_message_enable"));
							isSupportEnable = Integer.parseInt(Util.getTagValue(nodeList2, j,"is_support_enable"));
							time_zone_id = Util.getTagValue(nodeList2, j,"time_zone_id");
							
							authentication_Token = Util.getTagValue(nodeList2, j,"token_uuid");
							log_status = Util.getTagValue(nodeList2, j,"log_status");
							serverAppVersion = Util.getTagValue(nodeList2, j,"Android_version");
							analyticLogCount = Integer.parseInt(Util.getTagValue(nodeList2, j,"analytic_log_count"));
							
							Constants.setPatientid(tempUser.getPatientId());
							
							language_id = Util.getTagValue(nodeList2, j,"language_id");
							isTempLogin = Util.getTagValue(nodeList2, j,"is_temp_password");
							
							// The raw server time is saved by setprefferenceForTimezone before the
							// substring checks below. A string shorter than 19 characters throws
							// during those checks and the login ends as "error".
							String servertime=Util.getTagValue(nodeList2, j,"server_time");

							setprefferenceForTimezone(servertime);
							
							// Parsing checks the server time format (MM?DD?YYYY?hh?mm?ss)
							int year=Integer.parseInt(servertime.substring(6, 10));
							int month=Integer.parseInt(servertime.substring(0, 2));
							int date=Integer.parseInt(servertime.substring(3, 5));
							int hour=Integer.parseInt(servertime.substring(11,13));
							int min1=Integer.parseInt(servertime.substring(14,16));
							int sec1=Integer.parseInt(servertime.substring(17, 19));
							
							// The nickname is also kept in a static field so other screens can
							// show the signed-in name.
							CommonUtilities.Login_UserName = tempUser.getNickName();
							
							login_db.insert_Patient_Data(tempUser);
							
							// The token, session minutes and language id saved here are what later
							// screens read from USER_SP.
							SharedPreferences.Editor editor = getSharedPreferences(CommonUtilities.USER_SP, MODE_PRIVATE).edit();
							editor.putString("patient_name", tempUser.getNickName());
							editor.putString("patient_id", "" + tempUser.getPatientId());
							editor.putString("contract_code_name",contractCode);
							editor.putString("contract_phone",contractCodePhone);
							editor.putString("language_id",language_id);
							editor.putString("Token_ID",authentication_Token);
							editor.putString("Session_Time",sessTimeout);
							editor.putString("chart_status",chartStatus);
							
							editor.commit();

							appClass.token = authentication_Token;
							appClass.patientId = ""+tempUser.getPatientId();

							SharedPreferences clus_sp = getSharedPreferences(CommonUtilities.CLUSTER_SP, MODE_PRIVATE);
							SharedPreferences.Editor clus_editor = clus_sp.edit();
							clus_editor.putString("clustorNo", ApkType);
							clus_editor.putInt("homeButton", isHomeEnable);
							clus_editor.putInt("vacationButton", isVacationEnable);
							clus_editor.putInt("messageButton", isMessageEnable);
							clus_editor.putInt("supportButton", isSupportEnable);
							clus_editor.putInt("AnalyticCount", analyticLogCount);
							// time_zone_id is stored as an int, so a non-numeric value throws here
							// and the task returns "error".
							clus_editor.putInt("time_zone_id", Integer.parseInt(time_zone_id));
							clus_editor.commit();
							
							return "success";
						
							}
						else if(mob_responce.equals("Failed"))
						{
							// The server's message becomes the task result, but onPostExecute uses
							// it only to pick the credential-error branch.
							String message=Util.getTagValue(nodeList2, j,"message");
							isTempLogin = Util.getTagValue(nodeList2, j,"is_temp_password");
							return message;
						}
						
					}

				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					return "error";
				}
				// Reached when no patient element has "Success" or "Failed"; the empty string
				// leads to the WrongCredentials message.
				return "";
			}
		}

		public void setprefferenceForTimezone(String server) 
		{
			// The raw server_time string is stored under "timezone" in TimePrefSc, unchanged.
			String TimePrefSc = server;
	        SharedPreferences.Editor spEditortime = getSharedPreferences( PREFS_NAME_TIME, MODE_PRIVATE ).edit();
	        spEditortime.putString("timezone", TimePrefSc );
	        spEditortime.commit();
		}
		
		public void setNotificationMessage(String message)
		{
			// Touches views, so it must run on the UI thread. The content description is set so
			// the live region announces the same text.
			txt_error_message.setContentDescription(message);
			
			txt_error_message.setVisibility(View.VISIBLE);
			// Cancelling a running fade and restoring alpha 1 makes a new message fully visible
			// even if an earlier one was still fading.
			txt_error_message.animate().cancel();
			txt_error_message.setAlpha(1.0f);
			txt_error_message.setText(message);

			// Login stays disabled while the message shows. Each call makes its own Timer, whose
			// task cancels it on the first run, so it fires once after 3000 ms despite the 3000 ms
			// period.
			btn_login.setEnabled(false);
			Timer timer = new Timer();
			timer.schedule(new TimerTask() 
			{
				@Override
				public void run() 
				{
					runOnUiThread(new Runnable() 
					{
						@SuppressLint("NewApi")
						@SuppressWarnings("deprecation")
						public void run() 
						{
							txt_error_message.animate().alpha(0);
							txt_error_message.setVisibility(View.GONE);
							
							btn_login.setEnabled(true);
							timer.cancel();
						}
					});
				}
			}, 3000, 3000);
			
		}
	
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			boolean value=super.onTouchEvent(event);
			return value;
		}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		return super.onKeyDown(keyCode, event);
	}
	
	
	private boolean isMyReminderServiceRunning()
	{
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Matches running services by AlarmService's class name; on Android O and later
		// getRunningServices lists only this app's own services.
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
	    {
			if ("com.zaldatix.telehealth.service.AlarmService".equals(service.service.getClassName()))
	        {
	            return true;
	        }
		}
	    return false;
	}
	
	public void readPhoneState()
	{
		// Below Android M the permission was granted at install time, so the id is read at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{
			if (getApplicationContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE)== PackageManager.PERMISSION_DENIED)
			{
				requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSION_REQUEST_COARSE_LOCATION);
			}
			else
			{
				readerImei();
			}
		} 
		else 
		{
			readerImei();
		}
	}

	public void readerImei()
	{
		try 
		{     
			// Secure.ANDROID_ID needs no runtime permission; on an exception imeilNo keeps
			// whatever value it held before.
			imeilNo = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
			Log.i(TAG, "imeilNo= " + imeilNo);
		} 
		catch (Exception e)
		{
			e.printStackTrace();	
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] permsResults) 
	{
		switch (requestCode) 
		{
		case 3452: 
			try
			{
				// Every outcome, granted, denied or an empty results array (whose index exception
				// is caught), ends in readerImei.
				if (permsResults[0] == PackageManager.PERMISSION_GRANTED) 
				{
					readerImei();
				} 
				else 
				{
					readerImei();
				}
			}
			catch(Exception e)
			{
				readerImei();
			}
			break;

		default:
			break;
		}
	}

	public class IntentServ extends IntentService {
		public IntentServ() {
			super("IntentServ");
		}
		
		@Override
		protected void onHandleIntent(Intent arg0) {
			
		}

	}
	
	/***********  async class for MOB_FETCH_ERROR_MSG ************/
	private class mob_fetch_error_msg extends AsyncTask<String, String, String>
	{
		protected void onPreExecute()
		{
			Log.i("onPreExecute","#onPreExecute #mob_fetch_error_msg");
		}
		
		@Override
		protected String doInBackground(String... urls) 
		{
			Log.i(TAG,"#mob_fetch_error_msg #doInBackground");
			String status = "";
			try
			{
				String stringUrl = serviceUrl+"/droid_website/mob_get_error_message.ashx";
				String[] params = { "imei_no" };
				String[] value = { "00000" };
				HttpResponse response_status = Util.connect(stringUrl,params,value);
				if (response_status == null) 
				{
					Log.e("Connection Failed", "Connection Failed!");
					return "error";
					
				}
				
				InputStream get_complete_Details = response_status.getEntity().getContent();
				String getMessageDetails = Util.readStream(get_complete_Details);
				if (getMessageDetails.trim().length() == 0) 
				{
					Log.i(TAG,"No details for the current serial number from server");
					return "error";
				}
				// Only carriage returns are stripped here, unlike the login reply, which also
				// loses line feeds.
				String mob_response1 = getMessageDetails.replaceAll("\r", "");
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(mob_response1.toString()));
				Document dom = builder.parse(is);
				// Only the first error_message_details element is read. Each error_code becomes a
				// key in ERROR_MSG, such as connection_error, WrongCredentials or
				// NoConnectionError, which the messages on this screen look up.
				NodeList nodeList2 = dom.getElementsByTagName("error_message_details");
				if (nodeList2.getLength() > 0) {
					Element el2 = (Element) nodeList2.item(0);
					NodeList nodeList1 = el2.getElementsByTagName("error_message");
					for (int z = 0; z < nodeList1.getLength(); z++) {
						String errorCode = Util.getTagValue(nodeList1, z,"error_code");
						String messageEnglish = Util.getTagValue(nodeList1, z,"error_description");
						String error_description_spanish = Util.getTagValue(nodeList1, z,"error_description_spanish");

						// A new editor and a fresh read of the language id are made for every
						// entry, and each entry is committed on its own.
						SharedPreferences.Editor spErrorEditor = getSharedPreferences( "ERROR_MSG", MODE_PRIVATE ).edit();
						
						int langId = Integer.parseInt(getSharedPreferences( CommonUtilities.USER_SP, 
																MODE_PRIVATE ).getString("language_id", "0"));
						
						// Language id 11 stores the Spanish text
						if(langId == 11)
						{
							spErrorEditor.putString(errorCode,error_description_spanish);
							spErrorEditor.commit();
						}
						else
						{
							spErrorEditor.putString(errorCode,messageEnglish);
							spErrorEditor.commit();
						}
					}
					// Without an error_message_details element, status stays "", which
					// onPostExecute treats as a success and goes on routing.
					status = "success";
				}

			}
			catch(Exception e)
			{
				e.printStackTrace();
				status = "error";
			}
			
			return status;
		}
		
		@Override
        protected void onPostExecute(String result) 
		{
			try
			{
				// Closes the dialog opened by User_Authentication, ending the wait that spans both
				// requests.
				progressDialog.dismiss();
				
				if(result.equals("error"))
				{
					// A failure here keeps the user on the login screen, even though the login
					// data and preferences were already saved.
					String strconnectionError = getSharedPreferences("ERROR_MSG", MODE_PRIVATE).getString("connection_error", "-1");
					setNotificationMessage(strconnectionError);
				}
				else
				{
					
					final String username = edt_username.getText().toString().trim();
					
					
					// A temporary password takes priority over every other route and hands the
					// reply's device status, pin id and message to the new-password screen.
					if(isTempLogin.equals("1"))
					{
						Intent it = new Intent(AuthenticationActivity.this,NewPasswordActivity.class);
						it.putExtra("DeviceStatus", device_status);
						it.putExtra("pin_id", pin_id);
						it.putExtra("message", res_message);
						startActivity(it);
						overridePendingTransition(0, 0);
						finish();
					}
					else
					{
						// A reminder launch goes straight to the main screen with Flow "true" only
						// for the remembered or previously signed-in user; anyone else goes
						// through the device status check.
						if(reminder_flow&&(Shared_username.equals(username) || lastUsername.equals(username)))
						{
							Log.i("onPostExecute", "reminder_flow && Shared_username.equals(username)");
							Intent it = new Intent(getApplicationContext(),FinalMainActivity.class);
							it.putExtra("Flow", "true");
							it.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivity(it);
							overridePendingTransition(0, 0);
							finish();
						}
						else
						{
							Log.i("onPostExecute", "NOT reminder_flow && Shared_username.equals(username)");
							
							//GOTO PIN VALIDATION SCREEN
							if(device_status.equals("0"))
							{
								Intent it = new Intent(AuthenticationActivity.this,PinValidationActivity.class);
								it.putExtra("pin_id", pin_id);
								it.putExtra("message", res_message);
								it.putExtra("class_status", "true");
								startActivity(it);
								overridePendingTransition(0, 0);
								finish();
							}
							//GOTO CONFIGURATION ERROR SCREEN
							else if(device_status.equals("2"))
							{
								Intent it = new Intent(AuthenticationActivity.this,ConfigErrorActivity.class);
								it.putExtra("message_desc", res_message);
								it.putExtra("message", "-1");
								it.putExtra("class_name", "com.zaldatix.telehealth.RegistrationActivity");
								startActivity(it);
								overridePendingTransition(0, 0);
								finish();
							}
							else
							{
								Intent it = new Intent(getApplicationContext(),FinalMainActivity.class);
								it.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
								startActivity(it);
								overridePendingTransition(0, 0);
								finish();
							}
						}
					}
				}
			}
			catch(Exception e)
			{
					e.printStackTrace();
			}
			super.onPostExecute(result);
        }
	}
	
	/**
	 * Shown after a failed login whose reply flags a temporary password. The dialog cannot be
	 * cancelled by touch or Back, so the close image is the only way out.
	 */
	private void showPopup() {
		final Dialog dialog = new Dialog(this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.reset_password_popup);
		dialog.setTitle("Custom Alert Dialog");

		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		ImageView imgview_resetPopupClose = (ImageView) dialog.findViewById(R.id.imgview_resetPopupClose);

		TextView header = (TextView) dialog.findViewById(R.id.txt_resetPopupHeader);
		TextView message = (TextView) dialog.findViewById(R.id.txt_resetPasswordPopupError);
		TextView message1 = (TextView) dialog.findViewById(R.id.txt_resetPasswordPopupErrorNumber);

		Button btn_close = (Button) dialog.findViewById(R.id.btn_resetPopupClose);

		// 8 is View.GONE, so only the header, the description and the close image remain visible.
		message1.setVisibility(8);
		btn_close.setVisibility(8);

		header.setText(R.string.invalidPassword);
		message.setText(R.string.invalidPasswordDescAuthentication);
		
		dialog.show();

		imgview_resetPopupClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

	}
	
}
