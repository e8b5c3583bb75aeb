/*
 * Collects a new user's first name, last name, state and date of birth, then asks the server for a
 * PIN and moves on to either PIN validation or an error screen. At start, after a 700 ms delay,
 * the state spinner is filled in one of two ways. When online, DownloadStateList stores a freshly
 * downloaded state list in the local table and populateSpinner reads it back; when offline,
 * populateSpinner uses whatever the table already holds. The text watchers, the spinner listener
 * and the date picker each set one of four status flags, and button_Enable turns on the submit
 * button only when all four are true. Submitting runs mob_request_pin, and mob_fetch_error_msg
 * then refreshes the localized error messages in the ERROR_MSG preferences before either task's
 * outcome picks the next screen.
 */
package com.zaldatix.telehealth;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldatix.telehealth.bean.State;
import com.zaldatix.telehealth.dal.MyDataTracker_db;
import com.zaldatix.telehealth.dal.State_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.ConnectionDetector;
import android.util.Log;
import com.zaldatix.telehealth.util.Util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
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

public class RegistrationActivity extends Activity {
	private GlobalClass appClass;
	private Spinner spn_state;
	private EditText reg_fName, reg_lName;
	/**
	 * Backs the state spinner, so a spinner position indexes straight into this list; it is
	 * rebuilt on each populateSpinner call.
	 */
	private List<State> statesListFromDB;
	private Button btn_submit, alreadyMember;
	/**
	 * serviceUrl is the base for every request path below; res_pin and res_message are filled by
	 * mob_request_pin and handed on as intent extras by mob_fetch_error_msg.
	 */
	String serviceUrl, res_pin, res_message;
	/**
	 * Values sent in the PIN request: trimmed names, the state's short name from the spinner, and
	 * the birth date as day/month/year.
	 */
	String temp_fname = "", temp_lname = "", temp_state = "", temp_dob = "";
	/**
	 * One flag per required input; the submit button is enabled only while all four are true.
	 */
	private boolean fnameStatus = false, lnameStatus = false,
			stateStatus = false, dobStatus = false;
	TextView txt_registration;
	ImageButton reg_datepicker;
	private TextView txt_errorMessage, txt_firstName, txt_dob;
	State_db state_db = new State_db(this);
	/**
	 * Written by mob_request_pin.onPostExecute and read by mob_fetch_error_msg.onPostExecute to
	 * choose between the PIN screen and the error screen.
	 */
	private boolean isRequestPin = false;
	/**
	 * Shared by both server tasks that show a spinner; each task replaces it in onPreExecute and
	 * dismisses it in onPostExecute.
	 */
	private ProgressDialog progressDialog;
	/**
	 * False until the first item is selected after populateSpinner, so the selection the spinner
	 * makes on its own when the adapter is set sends no immediate accessibility event.
	 */
	boolean nextSelectionFlag = false;
	private String TAG = "RegistrationActivity";
	/**
	 * Shared by onCreateDialog (zero-based month) and pickerListener (one-based month), so the
	 * value depends on which ran last.
	 */
	int month, year, day;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appClass = (GlobalClass) getApplicationContext();
		appClass.setEnglishLanguage(this);
		setContentView(R.layout.activity_registration);
		getActionBar().setTitle(getResources().getString(R.string.actionbar_name));
		reg_fName = (EditText) this.findViewById(R.id.reg_fName);
		reg_lName = (EditText) this.findViewById(R.id.reg_lName);
		spn_state = (Spinner) this.findViewById(R.id.spn_stateList);
		appClass.myDataTracker_db = new MyDataTracker_db(getApplicationContext());
		alreadyMember = (Button) this.findViewById(R.id.alreadyMember);
		txt_registration = (TextView) findViewById(R.id.txt_registration);
		btn_submit = (Button) this.findViewById(R.id.btn_submit);
		reg_datepicker = (ImageButton) findViewById(R.id.reg_datepicker);
		isRequestPin = false;
		txt_errorMessage = (TextView) findViewById(R.id.txt_errorMessage);
		txt_firstName = (TextView) findViewById(R.id.txt_firstName);
		txt_dob = (TextView) findViewById(R.id.txt_dob);
		// The button starts disabled because all four status flags start false.
		button_Disable();
		String english_to = "   " + getResources().getString(R.string.sendpin)
				+ "   ";
		btn_submit.setText(english_to);
		reg_fName.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// A lone leading space is wiped out, so a name can never begin with a space typed
				// first; any other non-empty text marks the field valid, and emptying it disables
				// submit.
				if (reg_fName.getText().length() == 1) {
					if (reg_fName.getText().toString().equals(" ")) {
						reg_fName.setText("");
					} else {
						fnameStatus = true;
						button_Enable();
					}
				} else if (reg_fName.getText().length() > 1) {
					fnameStatus = true;
					button_Enable();
				} else {
					fnameStatus = false;
					button_Disable();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Moves focus and accessibility focus back to this field as soon as its text is
				// about to change.
				reg_fName.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
				reg_fName.requestFocus();
			}


			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		reg_lName.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (reg_lName.getText().length() == 1) {
					if (reg_lName.getText().toString().equals(" ")) {
						reg_lName.setText("");
					} else {
						lnameStatus = true;
						button_Enable();
					}
				} else if (reg_lName.getText().length() > 1) {
					lnameStatus = true;
					button_Enable();
				} else {
					lnameStatus = false;
					button_Disable();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		spn_state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (nextSelectionFlag) {
			    	spn_state.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);					
				}
				// Takes the state's short name for the request, not its full name.
				temp_state = statesListFromDB.get(position).getStateName();

				// Any selection counts as a valid state, including the automatic selection of
				// position 0 when the adapter is set.
				stateStatus = true;
				button_Enable();
				nextSelectionFlag = true;
				if (nextSelectionFlag) {
					// Repeats the focus event after 100 ms, giving screen readers time once the
					// spinner popup has closed.
					new Handler().postDelayed(new Runnable() {
						public void run() {
								spn_state.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
						}
					}, 100);					
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		SharedPreferences share2 = getSharedPreferences(
				CommonUtilities.SERVER_URL_SP, 0);
		// If no server URL was ever saved, serviceUrl becomes "-1" and every request URL is built
		// on that.
		serviceUrl = share2.getString("Server_post_url", "-1");
		reg_datepicker.setOnTouchListener(new View.OnTouchListener() {

			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent keyCode) {
				// Returning false leaves the touch unconsumed, so the click listener below may
				// also call showTimePickerDialog; both calls show the single dialog managed under
				// id 999.
				showTimePickerDialog();
				reg_datepicker.requestFocus();
				return false;
			}
		});
		reg_datepicker.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				showTimePickerDialog();
				reg_datepicker.requestFocus();
			}
		});
		btn_submit.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Names are trimmed only here, at submit time, so trailing spaces pass the
				// watchers but never reach the server.
				temp_fname = reg_fName.getText().toString().trim();
				temp_lname = reg_lName.getText().toString().trim();

				if (appClass.isConnectingToInternet(getBaseContext())) {
					mob_request_pin mob_request_pin = new mob_request_pin();
					mob_request_pin.execute();
				} else {
					// The offline message comes from the ERROR_MSG preferences that
					// mob_fetch_error_msg fills, so it falls back to "-1" until messages have been
					// fetched once.
					SharedPreferences share2 = getSharedPreferences(
							"ERROR_MSG", 0);
					String noConnectionError = share2.getString(
							"NoConnectionError", "-1");
					setNotificationMessage(noConnectionError);
				}

			}
		});

		alreadyMember.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sets the shared application flag before handing over to the sign-in screen;
				// finish() removes this screen from the back stack.
				appClass.isAuthenticationLanguage_english = true;
				Intent authenticationActivity = new Intent(
						RegistrationActivity.this,
						AuthenticationActivity.class);
				startActivity(authenticationActivity);
				overridePendingTransition(0, 0);
				finish();
			}
		});

		// After 700 ms, picks the download path when a connection exists, otherwise fills the
		// spinner straight from the local table.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				ConnectionDetector connectionDetector = new ConnectionDetector(
						getApplicationContext());
				Boolean isInternetPresent = connectionDetector
						.isConnectingToInternet();
				if (isInternetPresent) {
					downloadStateDetails();
				} else {
					populateSpinner();
				}
			}
		}, 700);
	}
		
@Override
	protected void onPostResume() {
	super.onPostResume();
	// Announces the screen heading 400 ms after resume, from a one-shot worker thread.
	Runnable runnable = new Runnable() {
		public void run() {
			txt_registration.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
		}
	};
	ScheduledExecutorService worker = 
			Executors.newSingleThreadScheduledExecutor();
	worker.schedule(runnable, 400, TimeUnit.MILLISECONDS);
	// shutdown() still lets the already scheduled delayed task run, after which the worker thread
	// ends.
	worker.shutdown();

		}

	
	/**
	 * Left empty, so the back key does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Only ever turns the button on, and only when all four flags are true; the background depends
	 * on whether the tablet layout flag is set.
	 */
	private void button_Enable() {
		if (fnameStatus && lnameStatus && stateStatus && dobStatus) {
			btn_submit.setEnabled(true);
			if(getResources().getBoolean(R.bool.isTab)) {
				btn_submit.setBackground(getResources().getDrawable(
						R.drawable.orange));
			} else {
				btn_submit.setBackground(getResources().getDrawable(
						R.drawable.button_submit_shape));
			}		

		}
	}

	/**
	 * Disables unconditionally and applies the disabled background that matches the tablet or
	 * phone layout.
	 */
	private void button_Disable() {
		btn_submit.setEnabled(false);
				if(getResources().getBoolean(R.bool.isTab)) {
					btn_submit.setBackground(getResources().getDrawable(
							R.drawable.send_disable_tab));
				} else {
					btn_submit.setBackground(getResources().getDrawable(
							R.drawable.button_submit_disabled));			
				}
	}

	// ////////////////////Date Picker
	// Dialog///////////////////////////////
	@SuppressWarnings("deprecation")
	public void showTimePickerDialog() {
		// Through the managed-dialog mechanism, onCreateDialog builds the date dialog on the first
		// call for id 999 and the same dialog is shown again later.
		showDialog(999);
	}
	/**
	 * Runs when the user confirms a date, filling both the on-screen date and the request date and
	 * marking the date as valid.
	 */
	private DatePickerDialog.OnDateSetListener pickerListener = new DatePickerDialog.OnDateSetListener() {
		// when dialog box is closed, below method will be called.
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			year = selectedYear;
			// DatePicker months are zero-based, so one is added; for example, selectedMonth 0 and
			// day 7 show as "01/07/" followed by the year.
			month = selectedMonth + 1;
			day = selectedDay;
			// Show selected date
			String str_mon = String.format("%02d", month);
			String str_day = String.format("%02d", day);
			txt_dob.setText(new StringBuilder().append(str_mon).append("/")
					.append(str_day).append("/").append(year));
			dobStatus = true;
			txt_dob.setTextColor(getResources().getColor(R.color.gray1));
			// The request uses day/month/year while the screen shows month/day/year; the example
			// above gives "07/01/" followed by the year here.
			temp_dob = str_day + "/" + str_mon + "/" + year;
			button_Enable();
			// Sends the focus event after 500 ms so the new date is read aloud once the dialog has
			// closed.
			Handler boom = new Handler();
			Runnable r = new Runnable() {

				@Override
				public void run() {
					txt_dob.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

				}
				
			};
				appClass.getClass();
				boom.postDelayed(r, 500);
			
			Log.i(TAG, "year=" + year + " month=" + month
					+ " day=" + day);
		}
	};
	@Deprecated
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 999 gets a dialog. It opens on today's date, and because the dialog is built
		// once it keeps that date on later openings unless the user changes it.
		if (id == 999) {
			Calendar c = Calendar.getInstance();
			year = (c.get(Calendar.YEAR));
			month = (c.get(Calendar.MONTH));
			day = (c.get(Calendar.DAY_OF_MONTH));
			DatePickerDialogSpinner dateDialog = new DatePickerDialogSpinner(
					this, pickerListener, year, month, day);
			dateDialog.updateDate(year, month, day);
			return dateDialog;

		}
		return null;
	}
	/**
	 * Shows a message for about three seconds while blocking submit, then hides it and turns the
	 * submit button back on.
	 */
	public void setNotificationMessage(String message) {
		// Undo the fade-out of an earlier message
		txt_errorMessage.setAlpha(1.0f);
		txt_errorMessage.setVisibility(View.VISIBLE);
		txt_errorMessage.setText(message);
		// Blocks further submits while the message is on screen.
		btn_submit.setEnabled(false);
		final Timer t = new Timer();
		// Timer callbacks run on a background thread, so view changes are posted back with
		// runOnUiThread.
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				// Will fade out the textView
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						txt_errorMessage.animate().alpha(0);
						txt_errorMessage.setVisibility(View.GONE);
						btn_submit.setEnabled(true);
						// Cancelling in the first run makes the three-second repeat period fire
						// only once.
						t.cancel();

					}
				});
			}
		}, 3 * 1000, 3 * 1000);
	}

	private void downloadStateDetails() {
		new DownloadStateList().execute(serviceUrl
				+ "/droid_website/mob_get_state.ashx");
	}

	/**
	 * Posts the registration fields to the PIN request endpoint. It returns "success" or "failed"
	 * from the response status, "error" when the connection or body is empty, and "" when no
	 * request_pin element is found or an exception is thrown.
	 */
	private class mob_request_pin extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			Log.i("onPreExecute", "#onPreExecute #mob_request_pin");
			try {
				// Non-cancellable, so the user cannot interact until onPostExecute dismisses it.
				progressDialog = new ProgressDialog(RegistrationActivity.this,R.style.MyTheme);
				progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.cutomdialog));
				progressDialog.show();
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
			} catch (Exception e) {
				Log.i("Exception", "Exception in ProgressDialog.show");
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			Log.i(TAG, "#mob_request_pin #doInBackground");
			isRequestPin = false;
			try {
				SharedPreferences share1 = getSharedPreferences(
						CommonUtilities.USER_SP, 0);
				String language_id = share1.getString(
						"language_id", "0");
				// Connect to server
				HttpResponse response = null;
				// Parallel arrays: each name pairs with the value at the same index.
				String[] name = { "f_name", "l_name", "dob", "state",
						"language_id" };
				String[] value = { temp_fname, temp_lname, temp_dob, temp_state,
						language_id };
				String requestPinURL = serviceUrl + "/droid_website/mob_request_pin.ashx";
				response = Util.connect(requestPinURL, name, value);
				if (response == null) {
					Log.e("Connection Failed", "Connection Failed!");
					return "error";
				}

				String responseString = Util.readStream(response.getEntity()
						.getContent());
				// A body of only whitespace is treated as a connection problem rather than parsed.
				if (responseString.trim().length() != 0) {
					responseString = responseString.replaceAll("\r", "");
					Log.i(TAG, "mob_request_pin: " + responseString);
					DocumentBuilderFactory builderFactory = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder builder = builderFactory
							.newDocumentBuilder();
					InputSource is = new InputSource();
					is.setCharacterStream(new StringReader(responseString
							.toString()));
					Document doc = builder.parse(is);

					NodeList nList_request_pin = doc
							.getElementsByTagName("request_pin");
					// With no request_pin element, result stays "", which onPostExecute handles
					// like a connection error.
					if (nList_request_pin.getLength() > 0) {
						String res_status = Util.getTagValue(nList_request_pin,
								0, "mob_response");
						if (res_status.equals("Success")) {
							result = "success";
							res_pin = Util.getTagValue(nList_request_pin, 0,
									"pin_id");
							String language_id1 = Util.getTagValue(
									nList_request_pin, 0, "language_id");
							SharedPreferences share = getSharedPreferences(
									CommonUtilities.USER_SP, 0);
							SharedPreferences.Editor editor = share.edit();
							// The server's language_id replaces the saved one on both outcomes;
							// mob_fetch_error_msg later reads it to pick the message language.
							editor.putString("language_id",
									language_id1);
							editor.commit();
						} else {
							result = "failed";
							res_message = Util.getTagValue(nList_request_pin, 0,
									"message");
							String language_id1 = Util.getTagValue(
									nList_request_pin, 0, "language_id");
							SharedPreferences share = getSharedPreferences(
									CommonUtilities.USER_SP, 0);
							SharedPreferences.Editor editor = share.edit();
							editor.putString("language_id",
									language_id1);
							editor.commit();
						}
					}
				} else {
					Log.i(TAG,
							"No details for the current serial number from server");
					result = "error";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Both "success" and "failed" first refresh the error messages; the screen change
			// happens in mob_fetch_error_msg once that finishes.
			try {
				progressDialog.dismiss();
				if (result.equals("success")) {
					isRequestPin = true;
					mob_fetch_error_msg mob_fetch_error_msg=new mob_fetch_error_msg();
					mob_fetch_error_msg.execute();

				} else if (result.equals("failed")) {
					isRequestPin = false;
					mob_fetch_error_msg mob_fetch_error_msg=new mob_fetch_error_msg();
					mob_fetch_error_msg.execute();
				} else {
					SharedPreferences share2 = getSharedPreferences(
							"ERROR_MSG", 0);
					String connection_error = share2.getString(
							"connection_error", "");
					setNotificationMessage(connection_error);
				}
			} catch (Exception e) {
				progressDialog.dismiss();
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Downloads every error code and its description and stores them in the ERROR_MSG preferences
	 * keyed by code, then opens the next screen based on isRequestPin.
	 */
	private class mob_fetch_error_msg extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			Log.i("onPreExecute", "#onPreExecute #mob_fetch_error_msg");
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			Log.i(TAG, "#mob_fetch_error_msg #doInBackground");
			try {
				// Connect to server
				HttpResponse response = null;
				String[] name = { "imei_no" };
				String[] value = { "00000" };
				String getErrorMessageURL = serviceUrl
						+ "/droid_website/mob_get_error_message.ashx";
				response = Util.connect(getErrorMessageURL, name, value);
				if (response == null) {
					Log.e("Connection Failed", "Connection Failed!");
					return "error";
				}

				String responseString = Util.readStream(response.getEntity()
						.getContent());
				if (responseString.trim().length() != 0) {
					responseString = responseString.replaceAll("\r", "");
					Log.i(TAG, "mob_fetch_error_msg: " + responseString);
					DocumentBuilderFactory builderFactory = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder builder = builderFactory
							.newDocumentBuilder();
					InputSource is = new InputSource();
					is.setCharacterStream(new StringReader(responseString
							.toString()));
					Document doc = builder.parse(is);
					NodeList nList_error_message = doc
							.getElementsByTagName("error_message_details");
					if (nList_error_message.getLength() > 0) {

						Element eElement = (Element) nList_error_message
								.item(0);
						NodeList nList_error_message_details = eElement
								.getElementsByTagName("error_message");
						// Each error_message entry is written as its own key; a code already
						// present is overwritten.
						for (int l = 0; l < nList_error_message_details
								.getLength(); l++) {
							String error_code = Util.getTagValue(
									nList_error_message_details, l,
									"error_code");
							String error_description = Util.getTagValue(
									nList_error_message_details, l,
									"error_description");
							String error_description_spanish = Util
									.getTagValue(nList_error_message_details, l,
											"error_description_spanish");
							SharedPreferences share1 = getSharedPreferences(
									"ERROR_MSG", 0);
							SharedPreferences.Editor editor = share1.edit();
							SharedPreferences sharedPreferenceLanguage = getSharedPreferences(
									CommonUtilities.USER_SP, 0);
							String languageId = sharedPreferenceLanguage
									.getString("language_id", "0");
							// A language_id that is not a number throws here, and the catch turns
							// the whole run into "error".
							int language_id = Integer.parseInt(languageId);
							// Language id 11 stores the Spanish description; any other id stores
							// the default one.
							if (language_id == 11) {
								editor.putString(error_code,
										error_description_spanish);
								editor.commit();
							} else {
								editor.putString(error_code, error_description);
								editor.commit();
							}
						}
						// Reached only when error_message_details exists; otherwise result stays
						// "" and onPostExecute still moves on to the next screen.
						result = "success";
					}
				} else {
					Log.i(TAG,
							"No details for the current serial number from server");
					result = "error";
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "error";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {

				// Only "error" keeps the user here; both "success" and "" lead to a new screen.
				if (result.equals("error")) {
					SharedPreferences share2 = getSharedPreferences(
							"ERROR_MSG", 0);
					String connection_error = share2.getString("connection_error", "");
					setNotificationMessage(connection_error);
				} else {
					// A failed PIN request goes to the error screen with the server's message; a
					// successful one passes the PIN id on to validation.
					if (!isRequestPin) {
						Intent configErrorActivity = new Intent(
								RegistrationActivity.this,
								ConfigErrorActivity.class);
						configErrorActivity
							.putExtra("message_desc",
								res_message);
						configErrorActivity.putExtra("message",
								"-1");
						configErrorActivity.putExtra("class_name", 
								"com.zaldatix.telehealth.RegistrationActivity");
						startActivity(configErrorActivity);
						overridePendingTransition(0, 0);
						finish();
					} else {
						Intent pinValidationActivity = new Intent(
								RegistrationActivity.this,
								PinValidationActivity.class);
						pinValidationActivity.putExtra("pin_id",
								res_pin);
						pinValidationActivity.putExtra("message",
								"-1");
						pinValidationActivity.putExtra(
								"class_status", "false");
						startActivity(pinValidationActivity);
						overridePendingTransition(0, 0);
						finish();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Rebuilds the spinner from the local state table, which DownloadStateList may just have
	 * refreshed.
	 */
	private void populateSpinner() {
		nextSelectionFlag = false;
		statesListFromDB = new ArrayList<State>();
		List<State> temp = state_db.getAllStates();
		for (int i = 0; i < temp.size(); i++) {
			State state = temp.get(i);
			statesListFromDB.add(state);
		}
		// A non-empty list marks the state as valid before any user choice, since the spinner
		// selects its first entry on its own.
		if (statesListFromDB.size() >= 1) {
			stateStatus = true;
		}

		StateAdapter StateAdapter = new StateAdapter(
				getApplicationContext(),
				R.layout.spinner_text_row, statesListFromDB);
		spn_state.setAdapter(StateAdapter);
	}

	/**
	 * Download State details Background Async Task
	 */
	private class DownloadStateList extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			Log.i("onPreExecute", "onPreExecute MainActivity");
			try {
				progressDialog = new ProgressDialog(RegistrationActivity.this,R.style.MyTheme);
				progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.cutomdialog));
				progressDialog.show();
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
			} catch (Exception e) {
				Log.i("Exception", "Exception in ProgressDialog.show");
			}
		}

		@Override
		protected String doInBackground(String... urlDetails) {
			// Left empty if parsing fails, in which case the table is never cleared and its
			// earlier contents are still shown.
			List<State> state_list_db = new ArrayList<State>();
			try {
				SharedPreferences share1 = getSharedPreferences(
						CommonUtilities.USER_SP, 0);
				String token_id = share1.getString(
						"Token_ID", "-1");
				String patient_id = share1.getString(
						"patient_id", "-1");
				// Fetch the state list XML from the server
				HttpResponse response = null;
				String[] name = {};
				String[] value = {};
				String getStateURL = serviceUrl + "/droid_website/mob_get_state.ashx";
				// Empty name and value arrays send a request with no parameters; the URL passed to
				// execute is not read here.
				response = Util.connect(getStateURL, name, value);
				if (response == null) {
					Log.e(TAG, "Connection Failed!");
					return "";
				}
				String responseString = Util.readStream(response.getEntity()
						.getContent());
				// Bare ampersands are replaced before parsing, and line breaks are removed.
				responseString = responseString.replaceAll("&", "and");
				responseString = responseString.replaceAll("\r\n", "");
				responseString = responseString.replaceAll("\n", "");
				responseString = responseString.replaceAll("\r", "");
				String xmlString = responseString.toString();
				// Under 10 characters counts as no data, which leaves the local table unchanged.
				if (xmlString.length() < 10) {
					Log.i(TAG, "Advice message data null");
					return "";
				}
				// Getting complete state list tag
				DocumentBuilderFactory builderFactory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder builder = builderFactory.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(xmlString.toString()));
				Document doc = builder.parse(is);
				NodeList nList_state_list = doc.getElementsByTagName("state_list");
				// Each state_list element triggers a pass over every state element in the whole
				// document.
				for (int j = 0; j < nList_state_list.getLength(); j++) {
					NodeList nList_state = doc.getElementsByTagName("state");
					for (int i = 0; i < nList_state.getLength(); i++) {
						State state = new State();
						// A non-numeric id throws and aborts the download before the table is
						// touched.
						state.setStateId(Integer.parseInt(
								Util.getTagValue(nList_state, i, "id")));
						state.setStateName(Util.getTagValue(nList_state, i, "name"));
						state.setFullName(Util.getTagValue(nList_state, i,
								"full_name"));
						state_list_db.add(state);
					}
				}
				// Clearing and inserting happen only after the whole list has parsed, so a partial
				// download never replaces the stored states.
				state_db.clearTable();
				state_db.insertState(state_list_db);
			} catch (Exception e) {
				Log.e(TAG, "State list download failed", e);
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Runs on every outcome, including a failed download, so the spinner always shows
				// whatever the table now holds.
				progressDialog.dismiss();
				populateSpinner();
			} catch (Exception e) {
				progressDialog.dismiss();
				Log.i("onPostExecute", e.getMessage());
			}
		}

	}
}
