/*
 * Runs a PIN entry screen that checks a six-character PIN with a server and, on success, stores
 * the returned token and opens the next screen. onCreate reads pin_id, message and class_status
 * from the launching intent and the server base URL from shared preferences, then wires the submit
 * and resend buttons, each of which checks connectivity before starting a background task. Each
 * AsyncTask posts form fields, parses an XML reply into its own members and returns a result
 * string. Its onPostExecute turns that string into navigation or a timed notification banner. The
 * device identifier sent with a validation is read once the phone-state permission request has
 * been settled.
 */
package com.zaldatix.telehealth;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldatix.telehealth.util.CommonUtilities;
import android.util.Log;
import com.zaldatix.telehealth.util.Util;

import java.io.StringReader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PinValidationActivity extends Activity {

    private TextView txt_errorMessage;
    private EditText edt_pin;

    private Button btn_submit, btn_resend;

    /**
     * Base server address, read from SERVER_URL_SP under "Server_post_url" in onCreate; it holds
     * "-1" when nothing was stored, and both tasks append their endpoint path to it.
     */
    private  String serviceUrl;
    private GlobalClass appClass;

    private String message;
    /**
     * temp_pinid comes from the intent extra "pin_id" and is sent by both tasks; temp_pin is
     * captured from the edit box only when submit is pressed.
     */
    private String temp_pinid, temp_pin;
    /**
     * Compared with "true" after a successful validation to choose between FinalMainActivity and
     * AuthenticationActivity.
     */
    private String class_status;
    private String TAG = "PinValidationActivity";
    private TextView txt_enterPin, txt_pin_validation;
    /**
     * Set from the token_uuid field of a successful validation reply, which also writes it to
     * USER_SP and to GlobalClass.token.
     */
    public String authentication_Token;
    /**
     * Filled by readerImei with Settings.Secure.ANDROID_ID; it starts empty and is sent as is if a
     * validation runs before readerImei has set it.
     */
    private String imeilNo = "";

    /**
     * Request code passed to requestPermissions for READ_PHONE_STATE and matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 3452;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        appClass = (GlobalClass) getApplicationContext();
        // The language change is applied before setContentView, so the layout is inflated after it
        // has run.
        appClass.changeLanguage(PinValidationActivity.this);
        setContentView(R.layout.activity_pin_validation);
        getActionBar().setTitle(getResources().getString(R.string.actionbar_name));

        txt_errorMessage = (TextView) findViewById(R.id.txt_errorMessage);
        txt_enterPin = (TextView) findViewById(R.id.txt_enterPin);
        txt_pin_validation = (TextView) findViewById(R.id.txt_pin_validation);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_resend = (Button) findViewById(R.id.btn_resend);

        // When the intent has no extras, temp_pinid, message and class_status all stay null.
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                temp_pinid = extras.getString("pin_id");
                message = extras.getString("message");
                class_status = extras.getString("class_status");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After 2000 ms the launcher's message is shown on a green background; the value "-1"
        // means there is nothing to show.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!message.equals("-1")) {
                    txt_errorMessage.setBackgroundResource(R.color.green);
                    setNotificationMessage(message);
                }
            }
        },2000);

        // Starts filling imeilNo, either at once or after the permission dialog returns.
        readPhoneState();
        btn_resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resend needs a connection; offline, no task starts and the stored
                // NoConnectionError text is shown in red instead.
                boolean is_internet_connected = appClass.isConnectingToInternet(getBaseContext());
                if(is_internet_connected == true)
                {

                    mob_resend_pin mobResend = new mob_resend_pin();
                    mobResend.execute();
                }
                else
                {
                    SharedPreferences sharedpreferences = getSharedPreferences("ERROR_MSG", Context.MODE_PRIVATE);
                    // Falls back to "-1" when the ERROR_MSG preferences hold no NoConnectionError
                    // entry.
                    String message = sharedpreferences.getString("NoConnectionError", "-1");
                    txt_errorMessage.setBackgroundResource(R.color.red);
                    setNotificationMessage(message);
                }
            }
        });

        edt_pin = (EditText) findViewById(R.id.edt_pin);
        // Submit is enabled only while the box holds exactly six characters: typing the sixth
        // enables it, a seventh or a deletion disables it again. Both isTab branches set the same
        // drawable.
        edt_pin.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
                if (edt_pin.getText().length() == 6) {
                    btn_submit.setEnabled(true);
                    if (getResources().getBoolean(R.bool.isTab)) {
                        btn_submit.setBackground(getResources().getDrawable(R.drawable.button_submit_shape));
                    } else {
                        btn_submit.setBackground(getResources().getDrawable(R.drawable.button_submit_shape));
                    }
                } else {
                    btn_submit.setEnabled(false);
                    if (getResources().getBoolean(R.bool.isTab)) {
                        btn_submit.setBackground(getResources().getDrawable(R.drawable.button_submit_disabled));
                    } else {
                        btn_submit.setBackground(getResources().getDrawable(R.drawable.button_submit_disabled));
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });


        SharedPreferences sp = getSharedPreferences(CommonUtilities.SERVER_URL_SP, 0);
        String link = sp.getString("Server_post_url", "-1");
        serviceUrl = link;

        btn_submit.setText(getResources().getString(R.string.submit));
        // Submit starts disabled with the disabled shape until the watcher sees six characters.
        btn_submit.setEnabled(false);
        if (getResources().getBoolean(R.bool.isTab)) {
            btn_submit.setBackground(getResources().getDrawable(R.drawable.button_submit_disabled));
        } else {
            btn_submit.setBackground(getResources().getDrawable(R.drawable.button_submit_disabled));
        }

        btn_submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The trimmed PIN is copied here on the UI thread so the background task never
                // reads the view; a text such as "12345 " enables the button with six characters
                // but is sent as five.
                temp_pin = edt_pin.getText().toString().trim();
                boolean is_internet_connected = appClass.isConnectingToInternet(getBaseContext());
                if(is_internet_connected == true)
                {
                    mob_pin_validation mobPinValidation = new mob_pin_validation();
                    mobPinValidation.execute();

                }
                else
                {
                    SharedPreferences sharedpreferences = getSharedPreferences("ERROR_MSG", Context.MODE_PRIVATE);
                    String message = sharedpreferences.getString("NoConnectionError", "-1");
                    txt_errorMessage.setBackgroundResource(R.color.red);
                    setNotificationMessage(message);
                }


            }
        });

    }


    /**
     * Each time the screen resumes, focus is announced to accessibility services on
     * txt_pin_validation after a short delay.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        Runnable tasks = new Runnable() {
            public void run() {

                // The scheduled task runs on the executor's thread, so the view call is posted
                // back to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txt_pin_validation.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                });

            }
        };
        ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
        appClass.getClass();
        worker.schedule(tasks, 500, TimeUnit.MILLISECONDS);
        // shutdown does not cancel the already scheduled delayed task; it still runs after 500 ms,
        // and the worker thread then ends.
        worker.shutdown();
    }

    /**
     * On API 23 and above the permission is checked at runtime; if it is missing, reading is
     * deferred to onRequestPermissionsResult, otherwise the identifier is read at once.
     */
    public void readPhoneState() {

        if (Build.VERSION.SDK_INT >= 23) {
            int result = getApplicationContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (result != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                        PERMISSION_REQUEST_COARSE_LOCATION);
            } else {
                readerImei();
            }

        } else {
            readerImei();
        }
    }

    public void readerImei() {

        try {
            // The value comes from Settings.Secure.ANDROID_ID, which does not need the requested
            // permission, so this read works whether or not it was granted.
            String imeiNo = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            imeilNo   = imeiNo;
            Log.i(TAG,"imeilNo= "+imeilNo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a message in the banner for about three seconds; callers set the background colour
     * themselves.
     */
    public void setNotificationMessage(String message)
    {
        // The accessibility description gets the untrimmed text, while the visible text is
        // trimmed.
        txt_errorMessage.setContentDescription(message);
        // Stops any fade still running from an earlier call and restores full opacity so the new
        // text is visible.
        txt_errorMessage.animate().cancel();
        txt_errorMessage.setAlpha(1.0f);
        txt_errorMessage.setVisibility(View.VISIBLE);
        txt_errorMessage.setText(message.trim());
        // Each call starts its own Timer, so if a second message is shown one second after the
        // first, the first call's timer hides it two seconds later.
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            public void run() {
                PinValidationActivity.this.runOnUiThread(new Runnable() { // This runs on the UI thread
                    @Override
                    public void run() {
                        txt_errorMessage.animate().alpha(0.0f);
                        txt_errorMessage.setVisibility(View.GONE);
                        // Cancelling inside the task makes the 3000 ms repeating schedule fire
                        // only once.
                        t.cancel();
                    }
                });
            }
        }, 3000, 3000);
    }

    /**
     * Both outcomes call readerImei; an empty grantResults, as when the request is cancelled, also
     * lands in the else branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                try {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        readerImei();

                    } else {
                        readerImei();
                    }
                } catch (Exception e) {

                }
            }
        }
    }


    /**
     * Posts pin_id, pin and imei_no to mob_validate_pin.ashx and returns "success", "failed",
     * "error" or "" when the reply cannot be used.
     */
    private class mob_pin_validation extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;

        /**
         * Filled in doInBackground and read in onPostExecute, which AsyncTask runs on the UI
         * thread after the background work has finished.
         */
        String res_credential_status, res_patient_id;
        String res_message, res_invalid_entry, res_message_description;
        @Override
        protected void onPreExecute() {
            Log.i("onPreExecute", "#onPreExecute #mob_request_pin");
            try {
                // The dialog cannot be cancelled by the user, so the screen stays blocked until
                // onPostExecute dismisses it.
                progressDialog = new ProgressDialog(PinValidationActivity.this,R.style.MyTheme);
                progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.cutomdialog));
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
            }
            catch (Exception ex){
                Log.i("Exception", "Exception in ProgressDialog.show");
            }
        }
        @Override
        protected String doInBackground(String... params) {
            // Starts empty, so an exception or a reply with no validate_pin element returns "",
            // which onPostExecute treats like "error".
            String result = "";
            Log.i(TAG, "#mob_pin_validation #doInBackground");
            try {
                Log.i(TAG,"imeilNo On Request= "+imeilNo);
                org.apache.http.HttpResponse serverResponse = Util.connect(serviceUrl+"/droid_website/mob_validate_pin.ashx", new String[]{"pin_id","pin", "imei_no"}, new String[]{temp_pinid, temp_pin, imeilNo});
                if (serverResponse == null) {
                    Log.e("Connection Failed", "Connection Failed!");
                    result = "error";
                } else {
                    String text = Util.readStream(serverResponse.getEntity().getContent());
                    if (text.trim().length() != 0) {
                        // Line breaks are removed before parsing, so "<a>\r\n<b>" becomes
                        // "<a><b>".
                        String outTemp= text.replaceAll("\n","");
                        outTemp = outTemp.replaceAll("\r", "");
                        DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                        InputSource is = new InputSource();
                        is.setCharacterStream(new StringReader(outTemp.toString()));
                        Document doc = db.parse(is);
                        // Only the first validate_pin element is read.
                        NodeList mobResponse = doc.getElementsByTagName("validate_pin");
                        if (mobResponse.getLength() > 0) {
                            // The match is exact and case-sensitive; any other mob_response value,
                            // such as "success", counts as a failure.
                            if (Util.getTagValue(mobResponse, 0, "mob_response").equals("Success"))
                            {
                                result = "success";

                                res_patient_id = Util.getTagValue(mobResponse, 0, "patient_id");
                                res_credential_status = Util.getTagValue(mobResponse, 0, "credential_status");
                                authentication_Token = Util.getTagValue(mobResponse, 0, "token_uuid");

                                // commit writes the token synchronously, which is acceptable here
                                // because this code runs off the UI thread.
                                SharedPreferences sp1 = getSharedPreferences(CommonUtilities.USER_SP, Context.MODE_PRIVATE);
                                SharedPreferences.Editor edt = sp1.edit();
                                edt.putString("Token_ID", authentication_Token);
                                edt.commit();

                                // Also kept in the static GlobalClass.token so other screens can
                                // read it without touching preferences.
                                GlobalClass.token = authentication_Token;

                            } else {

                                result = "failed";
                                res_message = Util.getTagValue(mobResponse, 0, "message");
                                res_invalid_entry = Util.getTagValue(mobResponse, 0, "invalid_entry");
                                res_message_description = Util.getTagValue(mobResponse, 0, "message_description");

                            }
                        }
                    } else {
                        Log.i(TAG, "No details for the current serial number from server");
                        result = "error";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;

        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The dialog is dismissed before any branch, so it closes on every result unless
                // an exception is thrown first.
                progressDialog.dismiss();
                if (result.equals("success")) {
                    // credential_status "1" leads to FinalMainActivity when class_status is
                    // "true", otherwise to AuthenticationActivity; any other status opens
                    // RegisterCredentialActivity with the patient id. Every path finishes this
                    // activity.
                    if (res_credential_status.equals("1")) {
                        if(class_status.equals("true")) {
                            Intent intent = new Intent(getApplicationContext(), FinalMainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                        else
                        {
                            Intent intent = new Intent(PinValidationActivity.this, AuthenticationActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                    } else {
                        Intent intent = new Intent(PinValidationActivity.this, RegisterCredentialActivity.class);
                        intent.putExtra("patient_id", res_patient_id);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                } else if (result.equals("failed")) {

                    // invalid_entry "3" hands the server's message and description, plus this
                    // class name, to ConfigErrorActivity; any other value clears the PIN and shows
                    // the message in red.
                    if(res_invalid_entry.equals("3")) {
                        Intent intent = new Intent(PinValidationActivity.this, ConfigErrorActivity.class);
                        intent.putExtra("message", res_message);
                        intent.putExtra("message_desc", res_message_description);
                        intent.putExtra("class_name","com.zaldatix.telehealth.PinValidationActivity");
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                    else
                        {
                        // Clearing the text runs the watcher, which disables submit again until
                        // six characters are entered.
                        edt_pin.setText("");
                        txt_errorMessage.setBackgroundResource(R.color.red);
                        setNotificationMessage(res_message);
                    }
                } else {
                    // The "error" and "" results show the stored connection_error text, or "-1" if
                    // none is stored.
                    edt_pin.setText("");
                    SharedPreferences sharedpreferences = getSharedPreferences("ERROR_MSG", Context.MODE_PRIVATE);
                    String message = sharedpreferences.getString("connection_error", "-1");

                    txt_errorMessage.setBackgroundResource(R.color.red);
                    setNotificationMessage(message);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onPostExecute(result);
        }
    }


    /**
     * Posts pin_id to mob_resend_pin.ashx and returns "success", "failed" or "error".
     */
    private class mob_resend_pin extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        String res_message, resend_count;

        @Override
        protected void onPreExecute() {
            Log.i("onPreExecute", "#onPreExecute #mob_resend_pin");
            try {
                progressDialog = new ProgressDialog(PinValidationActivity.this,R.style.MyTheme);
                progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.cutomdialog));
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
            }
            catch (Exception ex){
                Log.i("Exception", "Exception in ProgressDialog.show");
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Starts as "error", so an exception or a reply without a resend_pin element is
            // reported as a connection problem.
            String result = "error";
            Log.i(TAG, "#mob_resend_pin #doInBackground");
            try {

                org.apache.http.HttpResponse serverResponse = Util.connect(serviceUrl+"/droid_website/mob_resend_pin.ashx", new String[]{"pin_id"}, new String[]{temp_pinid});
                if (serverResponse == null) {
                    Log.e("Connection Failed", "Connection Failed!");
                    result = "error";
                } else {
                    String text = Util.readStream(serverResponse.getEntity().getContent());
                    if (text.trim().length() != 0) {
                        String outTemp= text.replaceAll("\n","");
                        outTemp = outTemp.replaceAll("\r", "");
                        DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                        InputSource is = new InputSource();
                        is.setCharacterStream(new StringReader(outTemp.toString()));
                        Document doc = db.parse(is);
                        NodeList mobResponse = doc.getElementsByTagName("resend_pin");
                        if (mobResponse.getLength() > 0) {
                            // On both success and failure the server's message is kept; only a
                            // success also carries resend_count.
                            if (Util.getTagValue(mobResponse, 0, "mob_response").equals("Success")) {
                                result = "success";

                                res_message = Util.getTagValue(mobResponse, 0, "message");
                                resend_count = Util.getTagValue(mobResponse, 0, "resend_count");

                            } else {
                                result = "failed";
                                res_message = Util.getTagValue(mobResponse, 0, "message");

                            }
                        }
                    } else {
                        Log.i(TAG, "No details for the current serial number from server");
                        result = "error";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;

        }

        @Override
        protected void onPostExecute(String result) {
            try {

                progressDialog.dismiss();

                if (result.equals("error")) {

                    SharedPreferences sharedpreferences = getSharedPreferences("ERROR_MSG", Context.MODE_PRIVATE);
                    String message = sharedpreferences.getString("NoConnectionError", "-1");
                    // The message is shown before and after the background turns red; the second
                    // call replaces the first text, and each call starts its own hide timer.
                    setNotificationMessage(message);
                    txt_errorMessage.setBackgroundResource(R.color.red);
                    setNotificationMessage(message);

                } else if (result.equals("failed")) {

                    setNotificationMessage(res_message);
                    txt_errorMessage.setBackgroundResource(R.color.red);
                    setNotificationMessage(res_message);

                } else if (result.equals("success")) {

                    // A resend_count of exactly "3" sends the user to ConfigErrorActivity with the
                    // message as both text and description and "reSendPin" as class_name; any
                    // other count shows the message in green.
                    if(resend_count.equals("3")){

                        Intent intent = new Intent(PinValidationActivity.this, ConfigErrorActivity.class);
                        intent.putExtra("message", res_message);
                        intent.putExtra("message_desc", res_message);
                        intent.putExtra("class_name","reSendPin");
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                    }else {
                        setNotificationMessage(res_message);
                        txt_errorMessage.setBackgroundResource(R.color.green);
                        setNotificationMessage(res_message);

                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * The body is empty and super is not called, so the back button does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

}
