/*
 * Collects a patient's first name, last name, state, date of birth and ZIP code, posts them to the
 * server's reset-password handler and shows a popup with the outcome. Five boolean flags track
 * which inputs are filled, and the submit click sends a request only when all five are true. The
 * state spinner is filled from the local State_db table, which DownloadStateList first refreshes
 * from the server when a connection exists before calling populateSpinner. requestForResetPassword
 * does the network work on a background thread and leaves its findings in fields (res_message) and
 * user preferences (language_id), and its onPostExecute picks the popup or a timed notification.
 * Accessibility focus events are posted after short delays so screen readers announce headers,
 * picked values and results.
 */
package com.zaldatix.telehealth;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.zaldatix.telehealth.bean.State;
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
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ResetPasswordActivity extends Activity implements OnClickListener {

	private EditText edtFirstName, edtLastName,edt_zip;
	private ImageButton btn_dob;
	private Button btn_submit,btn_back;
	private Spinner spn_state;
	private TextView txt_supportDescHeader, txt_supportDescNumber,txt_errorMessage;
	/**
	 * Set by the text watchers, the spinner listener, populateSpinner and the date listener;
	 * sublitClick requires all five to be true, and clearAlldata resets them.
	 */
	private boolean fnameStatus = false, lnameStatus = false,
			stateStatus = false, dobStatus = false, zipStatus = false;
	/**
	 * month is zero-based while onCreateDialog fills these with today's date, but one-based after
	 * the user picks a date.
	 */
	private int year, month, day;
	private GlobalClass appClass;   
	private String serviceUrl; 
	private List<State> statesListFromDB;
	private ProgressDialog progressDialog;  
	private TextView txt_dob,txt_resetPasswordHeader;

	/**
	 * Shared by populateSpinner on the UI thread and by DownloadStateList, which clears and
	 * refills its table on a background thread.
	 */
	State_db state_db = new State_db(this);

	private String TAG = "ResetPasswordActivity";

	/**
	 * Values sent by requestForResetPassword: temp_state comes from the spinner, temp_dob from the
	 * date picker in day/month/year order, and the other three are copied trimmed in sublitClick.
	 * res_message is filled only when the server reports a failure.
	 */
	private String temp_fname = "", temp_lname = "", temp_state = "",
			temp_dob = "",temp_zip = "", res_message;

	/**
	 * Set when the user closes the success popup, so the delayed auto-close runnable does not open
	 * the sign-in screen a second time.
	 */
	private boolean isCloseClick = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the application object to be a GlobalClass.
		appClass = (GlobalClass) getApplicationContext();
		appClass.setDefaultLanguage(this);
		setContentView(R.layout.activity_reset_password);
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getResources().getString(R.string.actionbar_name));

		edtFirstName = (EditText) findViewById(R.id.edt_resetFirstName);
		edtLastName = (EditText) findViewById(R.id.edt_resetLastName);
		edt_zip=(EditText) findViewById(R.id.edt_resetZip);
		btn_dob = (ImageButton) findViewById(R.id.btn_resetDOB);
		btn_back = (Button) findViewById(R.id.btn_resetBack);
		btn_submit = (Button) findViewById(R.id.btn_resetSubmit);

		btn_back.setOnClickListener(this);
		btn_submit.setOnClickListener(this);

		spn_state = (Spinner) findViewById(R.id.spn_resetState);
		txt_dob = (TextView) findViewById(R.id.txt_dob); 
		txt_supportDescHeader = (TextView) findViewById(R.id.txt_resetPasswordSupportHeader);
		txt_supportDescNumber = (TextView) findViewById(R.id.txt_resetPasswordSupportNumber);
		txt_supportDescNumber.setOnClickListener(this);
		txt_errorMessage=(TextView)findViewById(R.id.txt_errorMessage);
		txt_resetPasswordHeader = (TextView) findViewById(R.id.txt_resetPasswordHeader);		
		
		// Server-provided texts are cached in the "ERROR_MSG" preferences; a missing key yields an
		// empty string, so the support header and number then show blank.
		SharedPreferences spf = getSharedPreferences("ERROR_MSG", 0);				
		String msg2 = spf.getString("forgot_password_msg2", "");
		String supportNumber = spf.getString("forgot_password_msg3", "");
		String reset_password_message = getResources().getString(R.string.resetPasswordSupportDesc);
		// Replacing "OTH</b>:" with "O T H" in the content description makes a screen reader spell
		// the letters out, while the visible text is rendered as HTML from the same string.
		txt_supportDescHeader.setContentDescription(spf.getString("msg_contact_support", "").replace("OTH</b>:", "O T H"));
		txt_supportDescHeader.setText(Html.fromHtml(spf.getString("msg_contact_support", "")));		
		txt_supportDescNumber.setText(Html.fromHtml("<u>" + supportNumber
				+ "</u>"));
		SharedPreferences spURL = getSharedPreferences(CommonUtilities.SERVER_URL_SP, 0);
		// Without a stored server URL this is "-1", and every request URL built from it starts
		// with "-1".
		serviceUrl = spURL.getString("Server_post_url", "-1");

		edtFirstName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// A lone space is cleared, which fires this watcher again with length zero and
				// sets the flag false; e.g. typing " " leaves an empty field and fnameStatus
				// false. Text of two or more characters counts as filled, since only a lone space
				// is removed.
				if (edtFirstName.getText().length() == 1) {
					if (edtFirstName.getText().toString().equals(" ")) {
						edtFirstName.setText("");
					} else {
						fnameStatus = true;
					}
				} else if (edtFirstName.getText().length() > 1) {
					fnameStatus = true;
				} else {
					fnameStatus = false;
				}

			}
		});

		edtLastName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Same rule as the first-name watcher: a lone space is cleared and any other
				// non-empty text marks the last name as filled.
				if (edtLastName.getText().length() == 1) {
					if (edtLastName.getText().toString().equals(" ")) {
						edtLastName.setText("");
					} else {
						lnameStatus = true;
					}
				} else if (edtLastName.getText().length() > 1) {
					lnameStatus = true;
				} else {
					lnameStatus = false;
				}

			}
		});
		
		edt_zip.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Same rule again for the ZIP field; only the length is checked, not the format of
				// the code.
				if (edt_zip.getText().length() == 1) {
					if (edt_zip.getText().toString().equals(" ")) {
						edt_zip.setText("");
					} else {
						zipStatus = true;
					}
				} else if (edt_zip.getText().length() > 1) {
					zipStatus = true;
				} else {
					zipStatus = false;
				}

			}
		});
		
		spn_state
		.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int selectedId, long arg3) {
				// nextSelectionFlag is false for the selection that follows populateSpinner, so
				// the automatic selection made when the adapter is set does not move accessibility
				// focus; later user selections focus the spinner now and again 50 ms later.
				if(nextSelectionFlag){
					spn_state.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
				}
				// selectedId is the spinner position, which indexes statesListFromDB because the
				// adapter was built on that same list; the short name from getStateName is what
				// gets sent.
				temp_state = statesListFromDB.get(selectedId)
						.getStateName();
				stateStatus = true;
				if(nextSelectionFlag){
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							spn_state.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
						}
					}, 50);
				}
				nextSelectionFlag=true;

			}

			@Override
			public void onNothingSelected(
					AdapterView<?> arg0) {

			}
		});

		btn_dob.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false below lets the touch continue to normal handling, so the click
				// listener can also fire; both open the same managed dialog.
				showTimePickerDialog();
				btn_dob.requestFocus();
				return false;
			}
		});

		btn_dob.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showTimePickerDialog();
				btn_dob.requestFocus();
			}
		});

		Handler runAfterTime = new Handler();
		// After 600 ms, a connection leads to a download whose onPostExecute fills the spinner;
		// without one the spinner is filled from whatever the database already holds.
		runAfterTime.postDelayed(new Runnable() {	  
			@Override		 
			public void run() {
				Boolean isInternetPresent = new ConnectionDetector(getApplicationContext()).isConnectingToInternet();
				if (isInternetPresent) {
					downloadStateDetails();
				} else {
					populateSpinner();
				}
				

			}
		}, 600);

		// Built here because onStart connects it and onStop disconnects it.
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
		
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		
		 Runnable task = new Runnable() {
		        public void run() {
		        	txt_resetPasswordHeader.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);		           		        	
		        }
		    };
		   
		
		    // 400 ms after resuming, accessibility focus moves to the page header so a screen
		    // reader announces it first.
		    txt_resetPasswordHeader.postDelayed(task, 400);
	}

	private void downloadStateDetails() {
		DownloadStateList downloadStateList = new DownloadStateList();
		// The spinner is filled in this task's onPostExecute whether or not the download succeeds.
		downloadStateList
				.execute(serviceUrl+"/droid_website/mob_get_state.ashx");
	}

	/**
	 * Button click event listener
	 */
	@Override
	public void onClick(View v) {
		// Dispatches on view id: back button, submit button, or the tappable support number.
		switch (v.getId()) {
		case R.id.btn_resetBack:
			backClick();
			break;

		case R.id.btn_resetSubmit:
			sublitClick();
			break;
		case R.id.txt_resetPasswordSupportNumber:
			callSupportNumber();
			break;
			
		default:
			break;
		}
	}
	
	private GoogleApiClient client;
	
	/**
	 * Describes this screen for App Indexing; an equal action is built for start in onStart and
	 * for end in onStop.
	 */
	public Action getIndexApiAction() {
	    Thing object = new Thing.Builder()
	        .setName("ResetPassword Page")
	        .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
	        .build();
	    return new Action.Builder(Action.TYPE_VIEW)
	        .setObject(object)
	        .setActionStatus(Action.STATUS_TYPE_COMPLETED)
	        .build();
	}

	@Override
	public void onStart() {
	    super.onStart();

	    // The client is connected before indexing starts, and onStop ends indexing before
	    // disconnecting.
	    client.connect();
	    AppIndex.AppIndexApi.start(client, getIndexApiAction());
	}

	@Override
	public void onStop() {
	    super.onStop();

	    AppIndex.AppIndexApi.end(client, getIndexApiAction());
	    client.disconnect();
	}
	/**
	 * Starts false and is reset by populateSpinner so the adapter's initial selection is not
	 * announced; onItemSelected sets it true.
	 */
	private boolean nextSelectionFlag=false;
	
	/**
	 * Fill the spinner with the state names stored in the database
	 */
	private void populateSpinner() {
		// Reset so the selection made by setAdapter below does not move accessibility focus.
		nextSelectionFlag=false;
		statesListFromDB = new ArrayList<State>();
		// Each stored state is copied into a fresh list, so statesListFromDB and the adapter share
		// one list indexed by spinner position.
		List<State> temp_list = state_db.getAllStates();
		for (int i = 0; i < temp_list.size(); i++) {
			State state = temp_list.get(i);
			statesListFromDB.add(state);
		}
		// With one or more states the spinner always has a selection, so the state counts as
		// chosen before the user touches it; with none, stateStatus keeps its value, false at
		// first, and submit shows the error popup.
		if (statesListFromDB.size() >= 1) {
			stateStatus = true;
		}
		StateAdapter adapter = new StateAdapter(this,
				R.layout.spinner_text_row, statesListFromDB);
		spn_state.setAdapter(adapter);
	}

	/**
	 * Date picker for select the DOB
	 */
	public void showTimePickerDialog() {
		// 999 is the dialog id matched in onCreateDialog.
		showDialog(999);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 999) {

			// The picker opens on today's date, and the year, month and day fields are overwritten
			// with today's values each time the dialog is created.
			final Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
			DatePickerDialogSpinner dialogSpinner = new DatePickerDialogSpinner(
					this, pickerListener, year, month, day);

			dialogSpinner.updateDate(year, month, day);
			return dialogSpinner;
		}
		return null;
	}

	private OnDateSetListener pickerListener = new OnDateSetListener() {

		// when dialog box is closed, below method will be called.
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			year = selectedYear;
			// DatePicker months are zero-based; picking 5 March gives selectedMonth 2, so month
			// becomes 3.
			month = selectedMonth + 1;
			day = selectedDay;
			String monthString = month + "";
			String dayString = day + "";

                // Zero-padding turns month 3 and day 5 into "03" and "05"; the label shows
                // "03/05/year" month first, while temp_dob sent to the server is "05/03/year" day
                // first.
                monthString = String.format("%02d", month);
                dayString = String.format("%02d", day);

			final Handler handler = new Handler();
			// 500 ms after the pick, focus moves to the date text so a screen reader reads the new
			// date.
			handler.postDelayed(new Runnable() {
				public void run() {
					txt_dob.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
				}
			}, 500);
			

			txt_dob.setText(monthString + "/" + dayString + "/" + year);	
			dobStatus = true;	
			// The color change marks the date label as filled.
			txt_dob.setTextColor(getResources().getColor(R.color.gray1));// set the color of the selected date
			temp_dob = dayString + "/" + monthString + "/" + year;
			final Handler handler1 = new Handler();
			handler1.postDelayed(new Runnable() {
				public void run() {
					txt_dob.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
				}
			}, 500);

			Log.i(TAG, "year=" + year + " month=" + month+ " day=" + day);

		}
	};

	public void setNotificationMessage(String message) {
		// Cancelling the running fade and restoring full alpha lets a new message show even while
		// a previous one is fading out.
		txt_errorMessage.setVisibility(TextView.VISIBLE);
		txt_errorMessage.animate().cancel();
		txt_errorMessage.setAlpha(1.0f);
		txt_errorMessage.setText(message);
		// Submit stays disabled while the message is visible. The timer first fires after 3000 ms
		// on a background thread, so the UI work goes through runOnUiThread, and cancelling the
		// timer in that first run stops the 3000 ms repeat.
		btn_submit.setEnabled(false);
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {

				runOnUiThread(new Runnable() {
					public void run() {						
						txt_errorMessage.animate().alpha(0);
						txt_errorMessage.setVisibility(TextView.GONE);
						btn_submit.setEnabled(true);
						timer.cancel();
					}
				});
			}
		}, 3000, 3000);
	}
	
	/**
	 * header is "error" for incomplete input, "success" for a completed reset, and anything else,
	 * "invalid" in practice, for details the server rejected; only "invalid" clears the form when
	 * closed.
	 */
	private void showPopup(final String header) {

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.reset_password_popup);
		dialog.setTitle("Custom Alert Dialog");
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		ImageView imgViewClose = (ImageView) dialog.findViewById(R.id.imgview_resetPopupClose);
		final TextView headerTitle = (TextView) dialog.findViewById(R.id.txt_resetPopupHeader);
		final TextView txtError = (TextView) dialog.findViewById(R.id.txt_resetPasswordPopupError);
		final TextView txtErrorNumber = (TextView) dialog.findViewById(R.id.txt_resetPasswordPopupErrorNumber);
		Button btnClose = (Button) dialog.findViewById(R.id.btn_resetPopupClose);

		final Handler handler = new Handler();
		// Returns to the sign-in screen automatically, but only if the popup is still up and the
		// user has not already closed it.
		final Runnable runnable = new Runnable() {
			public void run() {

				if(dialog.isShowing() && !isCloseClick){
					dialog.dismiss();
					Intent signinIntent = new Intent(getApplicationContext(),
							AuthenticationActivity.class);
					startActivity(signinIntent);
					finish();
				}

			}
		};

		// The error popup has no Close button or number; only the close image dismisses it,
		// leaving the entered data as it was.
		if (header.equals("error")) {
			headerTitle.setContentDescription(getResources().getString(R.string.error));
			headerTitle.setText(R.string.error);
			txtErrorNumber.setVisibility(View.GONE);
			btnClose.setVisibility(View.GONE);
			txtError.setText(R.string.errorDesc);
		}else if (header.equals("success")){
			AccessibilityManager am=(AccessibilityManager)getSystemService(Context.ACCESSIBILITY_SERVICE);
			headerTitle.setContentDescription(getResources().getString(R.string.resetSuccessful));
			headerTitle.setText(R.string.resetSuccessful);
			txtErrorNumber.setVisibility(View.GONE);
			btnClose.setVisibility(View.GONE);
			txtError.setText(R.string.resetSuccessfulDesc);
			// With touch exploration on, the message gets focus after 2 s and the auto-close
			// follows 12 s later, 14 s in all; otherwise the popup closes after 5 s.
			if(am.isTouchExplorationEnabled()){// give the screen reader time to announce the message
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						txtError.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
						handler.postDelayed(runnable, 12000);
					}
				}, 2000);			
			}else{
				handler.postDelayed(runnable, 5000);
			}
		} else {
			// Shows the server's failure message from res_message and the cached support number as
			// a tappable link.
			headerTitle.setContentDescription(getResources().getString(R.string.resetInvalidDetails));
			headerTitle.setText(getResources().getString(R.string.resetInvalidDetails).trim());
			SharedPreferences spf = getSharedPreferences("ERROR_MSG", 0);
			String supportNumber = spf.getString("forgot_password_msg3", "");
			txtErrorNumber.setText(Html.fromHtml("<u>" + supportNumber + "</u>"));
			txtError.setContentDescription(res_message.replace("OTH</b>", "O T H"));
			txtError.setText(Html.fromHtml(res_message));
			txtErrorNumber.setVisibility(View.VISIBLE);
			btnClose.setVisibility(View.VISIBLE);
		}

		dialog.show();

		// The listeners are attached after show(), which is fine since clicks can only arrive
		// later on the UI thread.
		imgViewClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// For success, closing goes to sign-in at once and sets isCloseClick so the
				// delayed runnable does nothing.
				if (header.equals("invalid")) {
					clearAlldata();
				}else if (header.equals("success")) {
					isCloseClick = true;
					Intent signinIntent = new Intent(getApplicationContext(),AuthenticationActivity.class);
					startActivity(signinIntent);
					finish();
				}
			}
		});
		// The Close button is visible only in the invalid-details popup.
		btnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (header.equals("invalid")) {
					clearAlldata();
				}
			}
		});

		txtErrorNumber.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in and places no call;
				// a device without a dialer raises ActivityNotFoundException, which is logged.
				try {
					String phnNo = txtErrorNumber.getText().toString().trim();
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent.setData(Uri.parse("tel:" + phnNo));
					startActivity(callIntent);
				} catch (ActivityNotFoundException e) {
					Log.i("ActivityNotFoundExcept", e.getMessage());
				}

			}
		});
	}

	private void sublitClick() {
		// Values are trimmed only when copied for sending; the flags were computed from the
		// untrimmed text.
		if (fnameStatus && lnameStatus && stateStatus && dobStatus &&zipStatus) { 
			temp_fname = edtFirstName.getText().toString().trim();
			temp_lname = edtLastName.getText().toString().trim();
			temp_zip = edt_zip.getText().toString().trim();
			// Connectivity is checked before the task starts; otherwise the cached
			// NoConnectionError text, or "-1" when missing, is shown for three seconds.
			if (appClass.isConnectingToInternet(getBaseContext())) {
				requestForResetPassword requestForResetPassword = new requestForResetPassword();
				requestForResetPassword.execute();
			} else {
				SharedPreferences spf = getSharedPreferences("ERROR_MSG", 0);
				String msg_notInternet = spf.getString("NoConnectionError", "-1");
				setNotificationMessage(msg_notInternet);
			}
		} else {
			showPopup("error");
		}
	}

	private void backClick() {
		// Returns to AuthenticationActivity with no transition animation and finishes this screen
		// so it is not kept in the back stack.
		startActivity(new Intent(ResetPasswordActivity.this,AuthenticationActivity.class));
		overridePendingTransition(0, 0);
		finish();
	}

	// the hardware back button is ignored on this screen
	@Override
	public void onBackPressed() {
	}

	/**
	 * Returns "success", "failed", "error" for no or empty response, or "" when the response holds
	 * no reset_password element or an exception is thrown.
	 */
	private class requestForResetPassword extends
			AsyncTask<String, String, String> {
		ProgressDialog progress_dialog;

		@Override
		protected void onPreExecute() {
			Log.i("onPreExecute", "#onPreExecute #mob_request_pin");
			try {

				// The dialog cannot be dismissed by the user; onPostExecute dismisses it.
				progress_dialog = new ProgressDialog(
						ResetPasswordActivity.this, R.style.MyTheme);
				progress_dialog.setIndeterminateDrawable(getResources()
						.getDrawable(R.drawable.cutomdialog));
				progress_dialog.show();
				progress_dialog.setCancelable(false);
				progress_dialog.setCanceledOnTouchOutside(false);
			} catch (Exception e) {
				Log.i("Exception", "Exception in ProgressDialog.show");
			}
		}

		@Override
		protected String doInBackground(String... args) {
			String response = "";
			
			Log.i(TAG, "#mob_request_pin #doInBackground");
			try {
				// Names and values pair by index; language_id comes from user preferences, "0" if
				// none is stored.
				String param_name[] = new String[] { "f_name", "l_name",
						"dob", "state", "zip", "language_id" };
				
				SharedPreferences spfUser = getSharedPreferences(CommonUtilities.USER_SP, 0);
				String language_id = spfUser.getString("language_id", "0");
				String param_value[] = new String[] { temp_fname, temp_lname,
						temp_dob, temp_state, temp_zip,language_id};
				
				HttpResponse httpResponse = Util
						.connect(new StringBuilder().append(serviceUrl)
								.append("/droid_website/mob_reset_password.ashx").toString(),
								param_name, param_value);
				// A null response maps to "error", which onPostExecute shows as the
				// connection_error notification.
				if (httpResponse == null) {
					Log.e("Connection Failed", "Connection Failed!");
					return "error";
				}
				String server_res = Util.readStream(httpResponse.getEntity()
						.getContent());
				if (server_res.trim().length() == 0) {
					Log.i(TAG,"No details for the current serial number from server");
					return "error";
				}
				// Carriage returns are removed before the text is parsed as XML.
				server_res = server_res.replaceAll("\r", "");
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader((server_res.toString())));
				Document doc = db.parse(is);
				NodeList response_list = doc
						.getElementsByTagName("reset_password");
				// Without a reset_password element, response stays "" and the result is treated
				// like a connection error.
				if ((response_list.getLength() > 0)) {

					String Param_reponse = Util.getTagValue(response_list, 0,
							"mob_response");
					// Only the exact string "Success" counts; in both branches the language_id the
					// server returns replaces the stored one.
					if (Param_reponse.equals("Success")) {
						response = "success";						
						
						String respLanguageId = Util.getTagValue(response_list, 0,"language_id");
						Editor editor = getSharedPreferences(CommonUtilities.USER_SP, 0).edit();
						editor.putString("language_id", respLanguageId);
						editor.commit();
					} else {
						response = "failed";
						
						String respLanguageId = Util.getTagValue(response_list, 0,"language_id");
						Editor editor = getSharedPreferences(CommonUtilities.USER_SP, 0).edit();
						editor.putString("language_id", respLanguageId);
						editor.commit();
						// Written on the background thread and read by onPostExecute and showPopup
						// on the UI thread after the task finishes.
						res_message = Util.getTagValue(response_list, 0,
								"message");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				progress_dialog.dismiss();
				// "success" shows the success popup, "failed" with a message shows the
				// invalid-details popup, and anything else, including "error" and "", shows the
				// connection_error text.
				if (result.equals("success")) {
					showPopup("success");
				} else if (result.equals("failed") && res_message != null){
					showPopup("invalid");
				} else {
					SharedPreferences spf = getSharedPreferences("ERROR_MSG", 0);
					String msg_notInternet = spf.getString("connection_error", "-1");
					setNotificationMessage(msg_notInternet);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}

	}

	private void clearAlldata() {
		// Clearing the edit texts fires their watchers, which also set their flags false; the
		// spinner returns to its first item, which counts as a chosen state when the list is not
		// empty.
		edtFirstName.setText("");
		edtLastName.setText("");
		edt_zip.setText("");
		txt_dob.setText("");
		spn_state.setSelection(0);

		fnameStatus = false;
		lnameStatus = false;
		stateStatus = spn_state.getCount() > 0;
		dobStatus = false;
		zipStatus = false;
	}
	
	private void callSupportNumber() {
		try{
			// Dials the number shown under the support text, the same number the invalid-details
			// popup links to.
			String phnNo = txt_supportDescNumber.getText().toString().trim();
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:" + phnNo));
			startActivity(callIntent);
		} catch (ActivityNotFoundException e) {
			Log.i("ActivityNotFoundExcept", e.getMessage());
		}
	}
	
	/**
	 * Fetches the state list, replaces the local State_db table with it and then refreshes the
	 * spinner.
	 */
	private class DownloadStateList extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			Log.i("onPreExecute", "onPreExecute MainActivity");
			try {
				// Kept in the activity field progressDialog so onPostExecute can dismiss it.
				progressDialog = new ProgressDialog(ResetPasswordActivity.this,
						R.style.MyTheme);

				progressDialog.setIndeterminateDrawable(ResetPasswordActivity.this.getResources().getDrawable(R.drawable.cutomdialog));
				progressDialog.show();
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
			} catch (Exception e) {
				Log.i("Exception", "Exception in ProgressDialog.show");
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String responseData = "";

			List<State> downalodedStateListFromServer = new ArrayList<State>();

			try {
				SharedPreferences spf = getSharedPreferences(
						CommonUtilities.USER_SP, 0);
				String token_id = spf.getString("Token_ID", "-1");
				String patient_id = spf.getString("patient_id", "-1");

				String[] parameter_name = new String[] {};
				String[] parameter_value = new String[] {};

				HttpResponse httpResponse = Util.connect(serviceUrl+ "/droid_website/mob_get_state.ashx", parameter_name,parameter_value);
				if (httpResponse == null) {
					Log.e(TAG, "Connection Failed!");
					return responseData;
				}
				String server_res = Util.readStream(httpResponse.getEntity()
						.getContent());
				// Every "&" becomes "and" and all line breaks are removed before parsing, since a
				// bare ampersand is not allowed in XML; e.g. "A & B" is parsed as "A and B".
				server_res = server_res.replaceAll("&", "and"); 				
				server_res = server_res.replaceAll("\r\n", "");				
				server_res = server_res.replaceAll("\n", "");
				server_res = server_res.replaceAll("\r", "");
				
				server_res.toString();
				// A response under 10 characters is treated as empty; the table is left untouched
				// and the spinner shows previously stored states.
				if (server_res.length() < 10) {
					Log.i(TAG, "Advice message data null");
					return responseData;
				}
				
				

				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader((server_res.toString())));
				Document doc = db.parse(is);
				NodeList state_list = doc.getElementsByTagName("state_list");
				for (int i = 0; i < state_list.getLength(); i++) {
					NodeList state_list_code = doc
							.getElementsByTagName("state");
					for (int j = 0; j < state_list_code.getLength(); j++) {
						State objStateBean = new State();
						// Integer.parseInt throws on a non-numeric id; the exception skips
						// clearTable below, so any parse failure leaves the stored states intact.
						objStateBean.setStateId(Integer.parseInt(Util
								.getTagValue(state_list_code, j, "id")));
						objStateBean.setStateName(Util.getTagValue(
								state_list_code, j, "name"));
						objStateBean.setFullName(Util.getTagValue(
								state_list_code, j, "full_name"));
						downalodedStateListFromServer.add(objStateBean);
					}
				}
				
				// The table is only cleared once the whole response has parsed, then refilled with
				// the downloaded list.
				state_db.clearTable();
				state_db.insertState(downalodedStateListFromServer);
				
			} catch (Exception e) {
				Log.e(TAG, "State list download failed", e);
			}

			return responseData;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// State List received
				progressDialog.dismiss();
				// Runs whether or not the download succeeded, using whatever the database now
				// holds.
				populateSpinner();

			} catch (Exception e) {
				Log.i("onPostExecute", e.getMessage());
			}

		}
	}
}
