/*
 * Lets a patient record, edit or cancel a temporary absence (a start date and an end date) and
 * keeps it in sync with the server's temporary-absence handler. The dates, a pending-upload flag
 * and the last requested action live in the VACATION_SP preferences, so a change made offline is
 * saved first and uploaded the next time the screen opens with a connection. On create,
 * checkVacationDetails picks one of three paths: with no connection it shows the stored dates; if
 * an upload is pending it runs UploadPendingVacationTask; otherwise it runs VacationTask in mode
 * "0" to fetch the server's dates. Dates go through a fixed order: start date first, which enables
 * the end date, which shows Submit. Edit and cancel each pass through a confirmation dialog. The
 * view fields are static so the static date-picker fragments can reach them.
 */
package com.zaldatix.telehealth;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldatix.telehealth.util.CommonUtilities;
import com.zaldatix.telehealth.util.ConnectionDetector;
import android.util.Log;
import com.zaldatix.telehealth.util.Util;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Back presses on both the screen and its dialog are ignored, so the user leaves only through
 * submit or, after a non-edit submit, the task finishing the activity.
 */
public class VacationActivity extends Titlewindow implements View.OnClickListener
{
    /**
     * Static so the static DatePickerFromFragment can call compareDate on it; it is set in
     * onCreate before any picker can open.
     */
    private static GlobalClass appClass;
    /**
     * Shared by both AsyncTask classes: each onPreExecute creates and shows it, and the matching
     * onPostExecute dismisses it.
     */
    ProgressDialog progressDialog;
    private String TAG = "VacationActivity";
    private RelativeLayout layout_vacation,layout_dateSectionFrom,layout_dateSectionTo;
    /**
     * These views are public static so the static fragment classes can read and change them. They
     * point at the views of whichever instance last ran onCreate.
     */
    public static TextView txtFromDate, txtToDate, txt_vacationTo;
    TextView txt_vacationHeader;
    public static Button btnSubmit, btnEdit, btnCancel;
    public static ImageButton btnFromDate, btnToDate;
    /**
     * True only after the user confirms the edit dialog. A mode "1" result then redisplays the
     * stored dates instead of closing the screen.
     */
    private boolean isEditConfirmed=false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vacation);
        getActionBar().setTitle(getResources().getString(R.string.actionbar_name));

        // The application object is cast to GlobalClass, so the manifest must declare that class
        // as the application.
        appClass=(GlobalClass)getApplicationContext();

        layout_vacation = (RelativeLayout) findViewById(R.id.layout_vacation);
        layout_dateSectionFrom = (RelativeLayout) findViewById(R.id.layout_dateSectionFrom);
        layout_dateSectionTo = (RelativeLayout) findViewById(R.id.layout_dateSectionTo);

        txtFromDate = (TextView) findViewById(R.id.txt_fromDate);
        txtToDate = (TextView) findViewById(R.id.txt_toDate);
        txt_vacationTo = (TextView) findViewById(R.id.txt_vacationTo);
        txt_vacationHeader = (TextView) findViewById(R.id.txt_vacationHeader);

        btnFromDate = (ImageButton) findViewById(R.id.btn_fromDate);
        btnToDate = (ImageButton) findViewById(R.id.btn_toDate);
        btnSubmit = (Button) findViewById(R.id.btn_vacationSubmit);
        btnEdit = (Button) findViewById(R.id.btn_vacationEdit);
        btnCancel = (Button) findViewById(R.id.btn_vacationCancel);

        btnSubmit.setOnClickListener(this);
        btnEdit.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnFromDate.setOnClickListener(this);
        btnToDate.setOnClickListener(this);

        isEditConfirmed=false;

        // Runs on each creation, so the sync check repeats whenever the activity is rebuilt, for
        // example after rotation.
        checkVacationDetails();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_fromDate:
                setFromDate();
                break;
            case R.id.btn_toDate:
                setToDate();
                break;
            case R.id.btn_vacationEdit:
                // The button is disabled before the dialog opens so a second tap cannot open a
                // second dialog. CustomDialogClass.onCreate enables it again once its dialog is
                // built.
                btnEdit.setEnabled(false);
                btnEdit.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                new CustomDialogClass(this, true).show();
                break;
            case R.id.btn_vacationCancel:
                btnCancel.setEnabled(false);
                btnCancel.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                new CustomDialogClass(this, false).show();
                break;
            case R.id.btn_vacationSubmit:
                SubmitVacation();
                break;
            default:
                break;
        }
    }

    // Back navigation is disabled on this screen.
    @Override
    public void onBackPressed()
    {

    }

    /**
     * Picks the sync path on entry and after a pending upload is accepted. Both picker buttons
     * stay disabled until setDateFromDB decides which ones the user may use.
     */
    private void checkVacationDetails()
    {
        btnFromDate.setEnabled(false);
        btnToDate.setEnabled(false);
        Boolean isInternetPresent = false;
        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        isInternetPresent = cd.isConnectingToInternet();
        if(isInternetPresent)
        {
            SharedPreferences vacationSP = getSharedPreferences(CommonUtilities.VACATION_SP, 0);
            String upload_status = vacationSP.getString("upload_status", "");
            // "0" means the last local submit or cancel never reached the server, so that change
            // is sent before anything is fetched. Otherwise, including when the key is missing,
            // the server copy is fetched.
            if(upload_status.equals("0"))
            {
                UploadPendingVacationTask fetchData = new UploadPendingVacationTask();
                fetchData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
            {
                // The mode is set to "0" before the fetch so a later UploadPendingVacationTask
                // never repeats an action that was already confirmed as uploaded.
                SharedPreferences.Editor edt =vacationSP.edit();
                edt.putString("vacation_mode", "0");
                edt.commit();

                VacationTask vacationTask=new VacationTask("0");
                vacationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        else
        {
            // Offline, the screen shows only what was last stored locally, which may include a
            // change that has not been uploaded yet.
            setDateFromDB();
        }
    }

    private void setFromDate() {
        DialogFragment newFragment = new DatePickerFromFragment();
        newFragment.show(getFragmentManager(), "datePicker");
    }

    /**
     * Start-date picker: it opens on tomorrow and blocks earlier days, so an absence can never
     * begin today or in the past.
     */
    public static class DatePickerFromFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // 1000 × 60 × 60 × 24 = 86,400,000 ms. This fits in an int before widening, so the
            // product does not overflow.
            long day_in_millis=1000 * 60 * 60 * 24;
            long tomorrowDateInMillis=System.currentTimeMillis()+day_in_millis;

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(tomorrowDateInMillis);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            DatePickerDialogSpinner dpd=new DatePickerDialogSpinner(getActivity(), pickerListener, year, month, day);
            // The minimum is tomorrow at the current time of day, which still lets the user pick
            // tomorrow itself.
            dpd.getDatePicker().setMinDate(calendar.getTimeInMillis());
            dpd.getDatePicker().setCalendarViewShown(false);
            dpd.setCanceledOnTouchOutside(false);
            dpd.updateDate(year, month, day);
            return dpd;
        }

        /**
         * Runs when the user confirms a start date. It writes the date, drops an end date that no
         * longer fits, and unlocks the end-date picker.
         */
        private DatePickerDialog.OnDateSetListener pickerListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // The 500 ms delay lets the dialog close before a focus event is sent to the
                // start-date field, so a screen reader lands on the new value.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        txtFromDate.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }, 500L);

                // DatePicker months count from 0, so 1 is added. Month 2, day 5 becomes "3-5-"
                // plus the year, which formatDate pads to "03-05-" plus the year.
                String startDate = new StringBuilder().append(month + 1)
                        .append("-").append(day).append("-").append(year).toString();

                txtFromDate.setText(formatDate(startDate));

                // Clear the end date when it no longer fits the new start date
                if (txtToDate.getText().toString().trim().length()>5)
                {
                    // The test runs only when the end-date text is longer than five characters, so
                    // an empty field is skipped. When compareDate returns false, the end date is
                    // cleared and Submit is hidden until a new end date is chosen.
                    if (!appClass.compareDate(txtFromDate.getText().toString().trim(),txtToDate.getText().toString().trim()))
                    {
                        txtToDate.setText("");
                        btnSubmit.setVisibility(View.GONE);
                    }
                }

                // The end-date picker is unlocked only after a start date exists, because its
                // bounds are built from the start-date text.
                btnToDate.setEnabled(true);

                btnToDate.setEnabled(true);

                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        txtFromDate.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }, 500L);
            }
        };
    }

    private void setToDate() {
        DialogFragment newFragment = new DatePickerToFragment();
        newFragment.show(getFragmentManager(), "datePicker");
    }

    /**
     * End-date picker: the range runs from the chosen start date through 30 days after it.
     */
    public static class DatePickerToFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            SimpleDateFormat simpleDateFormat= new SimpleDateFormat("MM-dd-yyyy");
            // If the start-date text does not parse, the catch block leaves this at 0, and both
            // the opening date and the minimum come from that zero instant.
            long startDateMillis=0;
            try {
                Date date= simpleDateFormat.parse(txtFromDate.getText().toString().trim());
                startDateMillis=date.getTime();
            }
            catch (Exception e){}

            Calendar calendar = Calendar.getInstance();
            // Parsing "MM-dd-yyyy" gives midnight of the start day, so an end date on the same day
            // as the start is allowed.
            calendar.setTimeInMillis(startDateMillis);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            DatePickerDialogSpinner dpd=new DatePickerDialogSpinner(getActivity(), pickerListener, year, month, day);
            dpd.getDatePicker().setMinDate(calendar.getTimeInMillis());
            // Example: a start on day 10 of a 31-day month gives a maximum of day 9 of the next
            // month.
            dpd.getDatePicker().setMaxDate(getMaxDate(txtFromDate.getText().toString()));
            dpd.getDatePicker().setCalendarViewShown(false);
            dpd.setCanceledOnTouchOutside(false);
            dpd.updateDate(year, month, day);
            return dpd;
        }

        private DatePickerDialog.OnDateSetListener pickerListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        txtToDate.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }, 500L);

                String endDate = new StringBuilder().append(month + 1)
                        .append("-").append(day).append("-").append(year).toString();

                txtToDate.setText(formatDate(endDate));

                // Submit appears only after an end date is picked, so a submit always carries both
                // dates from the pickers.
                btnSubmit.setVisibility(View.VISIBLE);

                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        txtToDate.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }, 500L);
            }
        };
    }

    // Latest selectable end date: 30 days after the given start date
    private static long getMaxDate(String date1)
    {
        SimpleDateFormat simpleDateFormat= new SimpleDateFormat("MM-dd-yyyy");
        Calendar calendar= Calendar.getInstance();
        // If parsing fails, the calendar keeps the current time, so the limit becomes 30 days from
        // now.
        try { calendar.setTime(simpleDateFormat.parse(date1)); }
        catch (ParseException e) { e.printStackTrace(); }

        calendar.add(Calendar.DATE,30);
        return calendar.getTimeInMillis();
    }

    /**
     * The request is saved locally before any network call, with upload_status "0", so it survives
     * being offline. The next online visit sends it through UploadPendingVacationTask.
     */
    private void SubmitVacation()
    {
        SharedPreferences sp = getSharedPreferences(CommonUtilities.VACATION_SP, 0);
        SharedPreferences.Editor edt =sp.edit();

        edt.putString("from_date", txtFromDate.getText().toString().trim());
        edt.putString("to_date", txtToDate.getText().toString().trim());
        // The submit time is sent as last_update_date by both upload tasks.
        edt.putString("submit_date", Util.get_patient_time_zone_time(VacationActivity.this));
        edt.putString("vacation_mode", "1");
        edt.putString("upload_status", "0");

        edt.commit();

        Boolean isInternetPresent = false;
        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        isInternetPresent = cd.isConnectingToInternet();

        // Offline, the screen closes at once and leaves the change pending. Online, VacationTask
        // decides whether to close or redisplay.
        if(isInternetPresent)
        {
            VacationTask vacationTask=new VacationTask("1");
            vacationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("yyyyyyyyyyy", "     yyyyyyyy");
    }

    /**
     * Talks to the server in one of three modes. "0" fetches the stored absence, "1" submits the
     * dates kept in preferences, and "2" cancels the absence.
     */
    private class VacationTask extends AsyncTask<String, Void, String> {

        /**
         * fromDate and toDate are set in doInBackground and read in onPostExecute. AsyncTask makes
         * writes from the background step visible to onPostExecute.
         */
        String mode = "";
        String pin = "";
        String fromDate = "" ;
        String toDate = "";

        private VacationTask(String mode) {
            this.mode = mode;
        }

        protected void onPreExecute() {
            Log.i("onPreExecute", "onPreExecute MainActivity");
            try {
                progressDialog = new ProgressDialog(VacationActivity.this, R.style.MyTheme);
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
            // An empty string is returned when there is no response, the body is blank, or parsing
            // throws. onPostExecute treats that the same as any other non-success result.
            String response = "";

            try 
            {
                SharedPreferences vacationSP = getSharedPreferences(CommonUtilities.VACATION_SP, 0);
                // Mode "1" sends the stored dates after appClass.parseDate and the submit time.
                // Mode "2" sends only the submit time. Mode "0" leaves the dates and time empty.
                if(mode.equals("1"))
                {
                    fromDate = appClass.parseDate(vacationSP.getString("from_date", ""));
                    toDate = appClass.parseDate(vacationSP.getString("to_date", ""));
                    pin = vacationSP.getString("submit_date", "");
                    Log.e(TAG, "Vacation Submit Date==========" + fromDate + "++++++++" + toDate);
                }
                else if(mode.equals("2"))
                {
                    pin = vacationSP.getString("submit_date", "");
                }

                SharedPreferences appSP = getSharedPreferences(CommonUtilities.SERVER_URL_SP, 0);
                // If no server URL is stored, the "-1" default goes into the URL and the request
                // fails, giving the empty result.
                String url = appSP.getString("Server_post_url", "-1") + "/droid_website/mob_temporary_absence.ashx";

                SharedPreferences userSP = getSharedPreferences(CommonUtilities.USER_SP, 0);
                String token_id = userSP.getString("Token_ID", "-1");
                String idPatient = userSP.getString("patient_id", "");

                // The parameter names and values are matched by position, so both arrays must keep
                // the same order and length.
                String[] param = {"mode", "Patient_id", "temporary_absence_start_date", "temporary_absence_end_date", "last_update_date","token_uuid"};
                String[] value = {mode, idPatient, fromDate, toDate, pin, token_id};

                HttpResponse httpResponse  = Util.connect(url, param, value);

                if (httpResponse == null)
                {
                    return response;
                }
                String responseBody = Util.readStream(httpResponse.getEntity().getContent());
                if (responseBody.trim().length() == 0) {
                    return response;
                }
                // Line breaks are removed before the body is handed to the XML parser.
                responseBody = responseBody.replaceAll("\n", "");
                responseBody = responseBody.replaceAll("\r", "");
                Log.e(TAG, "Vacation Submit Response----->" + responseBody);

                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                // Entity references are not expanded while the response is parsed.
                documentBuilderFactory.setExpandEntityReferences(false);
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                InputSource inputStream = new InputSource();
                inputStream.setCharacterStream(new StringReader(responseBody.toString()));

                org.w3c.dom.Document doc = documentBuilder.parse(inputStream);
                NodeList nodeList = doc.getElementsByTagName("zaldatix");

                // When there are several "zaldatix" elements, the last response wins, except that an
                // authentication error returns at once.
                for(int i = 0; i<nodeList.getLength(); i++)
                {
                    response = Util.getTagValue(nodeList, i , "response");

                    if(response.equals("AuthenticationError")){
                        return response;
                    }
                    else if(mode.equals("0"))
                    {
                        String temporary_absence_start_date=Util.getTagValue(nodeList, i, "temporary_absence_start_date");
                        String temporary_absence_end_date=Util.getTagValue(nodeList, i, "temporary_absence_end_date");

                        fromDate=appClass.parseDateReverse(temporary_absence_start_date);
                        toDate=appClass.parseDateReverse(temporary_absence_end_date);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // The progress dialog is dismissed first on every path, including after failures.
            progressDialog.dismiss();
            txt_vacationHeader.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            // An authentication error shows the stored error message and calls logoutClick,
            // whatever the mode was.
            if (result.equals("AuthenticationError")) {

                SharedPreferences preferences = getSharedPreferences("ERROR_MSG", 0);
                String authentication_err_msg = preferences.getString("msg_authentication_error_1", "-1");

                Toast.makeText(getApplicationContext(), authentication_err_msg, Toast.LENGTH_LONG).show();
                logoutClick();
            }
            else if(mode.equals("0"))
            {
                // Only a successful fetch overwrites the local dates and marks them uploaded. On
                // any other result the stored copy is shown unchanged.
                if(result.equals("success"))
                {
                    SharedPreferences sp=getSharedPreferences(CommonUtilities.VACATION_SP, 0);
                    SharedPreferences.Editor edt=sp.edit();

                    edt.putString("from_date", fromDate);
                    edt.putString("to_date", toDate);
                    edt.putString("upload_status", "1");
                    edt.commit();

                    setDateFromDB();
                }
                else
                {
                    setDateFromDB();
                }
            }
            else if(mode.equals("1"))
            {
                // A failed submit leaves upload_status "0", so the change is retried the next time
                // the screen opens online.
                if(result.equals("success"))
                {
                    SharedPreferences sp=getSharedPreferences(CommonUtilities.VACATION_SP, 0);
                    SharedPreferences.Editor edt=sp.edit();

                    edt.putString("upload_status", "1");
                    edt.commit();
                }

                // After an edit the user stays and sees the saved dates. A first-time submit
                // closes the screen.
                if(isEditConfirmed)
                {
                    setDateFromDB();
                }
                else {
                    finish();
                }
            }
            else if(mode.equals("2"))
            {
                // In a cancel, setDateFromDB already ran before this task started, so only the
                // upload flag is updated here.
                if(result.equals("success"))
                {
                    SharedPreferences sp=getSharedPreferences(CommonUtilities.VACATION_SP, 0);
                    SharedPreferences.Editor edt=sp.edit();

                    edt.putString("upload_status", "1");
                    edt.commit();
                }
            }
        }
    }

    /**
     * Re-sends a change that was saved while offline or that failed to upload. The mode it sends
     * comes from the vacation_mode key, not from the caller.
     */
    private class UploadPendingVacationTask extends AsyncTask<String, Void, String> {

        /**
         * These initializers run when the task is constructed on the UI thread inside
         * checkVacationDetails, so the mode is the one stored at that moment.
         */
        SharedPreferences vacationSP = getSharedPreferences(CommonUtilities.VACATION_SP, 0);
        String mode = vacationSP.getString("vacation_mode", "");

        protected void onPreExecute() {
            Log.i("onPreExecute", "onPreExecute MainActivity");
            try {
                progressDialog = new ProgressDialog(VacationActivity.this, R.style.MyTheme);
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
            String response = "";
            String fromDate = "";
            String toDate = "";
            String pin = "";

            try 
            {
                // Mode "1" sends the stored dates, and mode "2" sends only the time of the cancel.
                // Any other stored mode sends empty dates and an empty time.
                if(mode.equals("1"))
                {
                    fromDate = appClass.parseDate(vacationSP.getString("from_date", ""));
                    toDate = appClass.parseDate(vacationSP.getString("to_date", ""));
                    pin = vacationSP.getString("submit_date", "");
                    Log.e(TAG, "Vacation Submit Date==========" + fromDate + "++++++++" + toDate);
                }
                else if(mode.equals("2"))
                {
                    pin = vacationSP.getString("submit_date", "");
                }

                SharedPreferences appSP = getSharedPreferences(CommonUtilities.SERVER_URL_SP, 0);
                String url = appSP.getString("Server_post_url", "-1") + "/droid_website/mob_temporary_absence.ashx";

                SharedPreferences userSP = getSharedPreferences(CommonUtilities.USER_SP, 0);
                String token_id = userSP.getString("Token_ID", "-1");
                String idPatient = userSP.getString("patient_id", "");

                String[] param = {"mode", "Patient_id", "temporary_absence_start_date", "temporary_absence_end_date", "last_update_date","token_uuid"};
                String[] value = {mode, idPatient, fromDate, toDate, pin, token_id};

                HttpResponse httpResponse  = Util.connect(url, param, value);

                if (httpResponse == null)
                {
                    return response;
                }
                String responseBody = Util.readStream(httpResponse.getEntity().getContent());
                if (responseBody.trim().length() == 0) {
                    return response;
                }
                responseBody = responseBody.replaceAll("\n", "");
                responseBody = responseBody.replaceAll("\r", "");
                Log.e(TAG, "Vacation Submit Response----->" + responseBody);

                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                documentBuilderFactory.setExpandEntityReferences(false);
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                InputSource inputStream = new InputSource();
                inputStream.setCharacterStream(new StringReader(responseBody.toString()));

                org.w3c.dom.Document doc = documentBuilder.parse(inputStream);
                NodeList nodeList = doc.getElementsByTagName("zaldatix");

                // Only the last "zaldatix" element's response is kept, and an authentication error
                // gets no special handling here.
                for(int i = 0; i<nodeList.getLength(); i++)
                {
                    response = Util.getTagValue(nodeList, i , "response");
                }
            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();

            // Both "success" and "Rejected" clear the pending flag, so a rejected change is not
            // sent again.
            if(result.equals("success") || result.equals("Rejected"))
            {
                SharedPreferences sp=getSharedPreferences(CommonUtilities.VACATION_SP, 0);
                SharedPreferences.Editor edt=sp.edit();

                edt.putString("upload_status", "1");
                edt.commit();

                // With upload_status now "1", this second call takes the fetch branch, provided
                // the connection is still up.
                checkVacationDetails();
            }
            else
            {
                // Any other result keeps the change pending and shows the local copy.
                setDateFromDB();
            }    
        }
    }

    /**
     * Rebuilds the screen from the stored dates. A non-empty start date gives a read-only view
     * with Edit and Cancel. An empty one gives an empty form where only the start-date picker
     * works.
     */
    private void setDateFromDB()
    {
        SharedPreferences sp = getSharedPreferences(CommonUtilities.VACATION_SP, 0);
        String fromDate = sp.getString("from_date", "");
        String toDate = sp.getString("to_date", "");

        // Only the start date is checked, so a stored end date without a start date is treated as
        // no absence.
        if (!fromDate.equals(""))
        {
            txtFromDate.setText(formatDate(fromDate));
            txtToDate.setText(formatDate(toDate));

            layout_dateSectionFrom.setBackgroundResource(R.drawable.edittext_shape_vacation);
            layout_dateSectionTo.setBackgroundResource(R.drawable.edittext_shape_vacation);

            txtFromDate.setTextColor(getResources().getColor(R.color.white));
            txtToDate.setTextColor(getResources().getColor(R.color.white));

            btnFromDate.setBackgroundResource(R.drawable.img_calendar_white);
            btnToDate.setBackgroundResource(R.drawable.img_calendar_white);

            // Both pickers are locked in read-only mode. Dates can change only after the edit
            // dialog is confirmed.
            btnFromDate.setEnabled(false);
            btnToDate.setEnabled(false);

            btnEdit.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
            btnSubmit.setVisibility(View.GONE);
        }
        else
        {
            layout_dateSectionFrom.setBackgroundResource(R.drawable.edittext_shape);
            layout_dateSectionTo.setBackgroundResource(R.drawable.edittext_shape);

            txtFromDate.setTextColor(getResources().getColor(R.color.gray1));
            txtToDate.setTextColor(getResources().getColor(R.color.gray1));

            btnFromDate.setBackgroundResource(R.drawable.img_calender);
            btnToDate.setBackgroundResource(R.drawable.img_calender);

            btnFromDate.setEnabled(true);
            // The end date stays locked until a start date is picked, because its bounds depend on
            // the start date.
            btnToDate.setEnabled(false);

            btnEdit.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
            btnSubmit.setVisibility(View.GONE);

            // An empty stored value makes formatDate return "", so both fields are cleared.
            txtFromDate.setText(formatDate(fromDate));
            txtToDate.setText(formatDate(toDate));
        }

        // Accessibility focus goes back to the header after each rebuild.
        showFocus();
    }


    /**
     * Parses and re-emits "MM-dd-yyyy", which pads single digits, so "3-5-" plus a year becomes
     * "03-05-" plus that year. Text that does not parse, including "", gives "".
     */
    private static String formatDate(String dateString)
    {
        String strDateFormatted="";
        SimpleDateFormat inputFormat =new SimpleDateFormat("MM-dd-yyyy");
        try {
            Date date = inputFormat.parse(dateString);
            SimpleDateFormat outputFormat = new SimpleDateFormat("MM-dd-yyyy");
            strDateFormatted = outputFormat.format(date);
        }
        catch (ParseException e)
        {
           e.printStackTrace();
        }
        return strDateFormatted;
    }


    /**
     * Confirmation dialog for Edit (isEdit true) and Cancel (isEdit false). Yes either unlocks the
     * form or clears the absence and queues a cancel upload; No only closes the dialog.
     */
    public class CustomDialogClass extends Dialog
    {
        public Activity activity;
        public Button yes,no;
        public Dialog dialog;
        TextView txtConfirmationHead;
        boolean isEdit;

        public CustomDialogClass(Activity activity,boolean isEdit)
        {
            super(activity);
            this.activity = activity;
            this.isEdit =isEdit;
        }

        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setCanceledOnTouchOutside(false);
            setContentView(R.layout.layout_vacation_popup);

            txtConfirmationHead=(TextView)findViewById(R.id.txt_vacationConfirmationHead);
            TextView txtConfirmationSubHead=(TextView)findViewById(R.id.txt_vacationConfirmationSubHead);

            Button yes = (Button) findViewById(R.id.btn_vacationYes);
            Button no = (Button) findViewById(R.id.btn_vacationNo);

            // The flag is reset each time a dialog is built, and each tap on Edit or Cancel builds
            // a new one. Only Yes in the edit dialog sets it again.
            isEditConfirmed=false;

            // The button disabled in onClick is enabled again here, since the dialog is now
            // showing.
            if(isEdit)
            {
                btnEdit.setEnabled(true);

                txtConfirmationHead.setText(getResources().getString(R.string.editVacationConfirmation));
                txtConfirmationSubHead.setVisibility(View.GONE);
            }
            else
            {
                btnCancel.setEnabled(true);

                txtConfirmationHead .setText(getResources().getString(R.string.cancelVacationConfirmation));
                txtConfirmationSubHead.setVisibility(View.VISIBLE);
            }

            yes.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(isEdit)
                    {

                        // Confirming an edit sets the same look as an empty form, but both pickers
                        // are unlocked and Submit is shown, so the current dates can be
                        // resubmitted as they are.
                        layout_dateSectionFrom.setBackgroundResource(R.drawable.edittext_shape);
                        layout_dateSectionTo.setBackgroundResource(R.drawable.edittext_shape);

                        txtFromDate.setTextColor(getResources().getColor(R.color.gray1));
                        txtToDate.setTextColor(getResources().getColor(R.color.gray1));

                        btnFromDate.setBackgroundResource(R.drawable.img_calender);
                        btnToDate.setBackgroundResource(R.drawable.img_calender);

                        btnFromDate.setEnabled(true);
                        btnToDate.setEnabled(true);

                        btnEdit.setVisibility(View.GONE);
                        btnCancel.setVisibility(View.GONE);
                        btnSubmit.setVisibility(View.VISIBLE);

                        isEditConfirmed=true;

                        dismiss();
                    }
                    else
                    {
                        // The cancel is saved locally first, as mode "2" with upload_status "0",
                        // so it is sent later if the device is offline now.
                        SharedPreferences sp = getSharedPreferences(CommonUtilities.VACATION_SP, 0);
                        SharedPreferences.Editor edt=sp.edit();

                        edt.putString("from_date", "");
                        edt.putString("to_date", "");
                        edt.putString("upload_status", "0");
                        edt.putString("vacation_mode", "2");
                        edt.putString("submit_date", Util.get_patient_time_zone_time(getApplicationContext()));

                        edt.commit();

                        // The screen is refreshed before the upload, so the cleared dates show up
                        // even with no connection.
                        setDateFromDB();

                        dismiss();

                        Boolean isInternetPresent = false;
                        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
                        isInternetPresent = cd.isConnectingToInternet();

                        // Offline, nothing else happens. The next online start of this screen runs
                        // UploadPendingVacationTask with mode "2".
                        if(isInternetPresent)
                        {
                            VacationTask vacationTask=new VacationTask("2");
                            vacationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            });

            no.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)  {
                    dismiss();
                }
            });
        }

        @Override
        public void onBackPressed()
        {
        }
    }

    /**
     * Waits 500 ms so layout changes settle, then sends a focus event to the header so a screen
     * reader starts from the top of the screen.
     */
    private void showFocus()
    {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                txt_vacationHeader.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 500L);
    }
}
