/*
 * Shows a patient's downloaded vital-sign history for weight, temperature, blood pressure, blood
 * oxygen or blood glucose as an average summary, a line chart, a bar chart or an expandable table.
 * A popup built from the sensor rows in MydataSensor_db picks the vital. Each vital's click method
 * resets shared state through ClearList and starts an AsyncTask that posts the stored token and
 * patient id. The task parses the JSON reply into myData, dateReadingList and weightReadigList,
 * then calls modeSelection to redraw in whichever mode modeFlag last recorded. The chart, table
 * and average methods all read those shared fields, so they show whatever the last download left
 * there. For glucose, a second unfiltered copy of the download feeds the All, Fasting and
 * Non-fasting filters, which rebuild the shared lists and redraw.
 */
package com.zaldatix.telehealth;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.zaldatix.telehealth.bean.DailyReadingValues;
import com.zaldatix.telehealth.bean.DateValues;
import com.zaldatix.telehealth.bean.MyData;
import com.zaldatix.telehealth.dal.MyDataTracker_db;
import com.zaldatix.telehealth.dal.MydataSensor_db;
import com.zaldatix.telehealth.util.CommonUtilities;
import android.util.Log;
import com.zaldatix.telehealth.util.Util;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that also receives the marker view's dismiss callback through DismissListener. Clicks
 * on the mode buttons, the glucose filter buttons, the popup's vital rows and the sensor header
 * all go to the single onClick below. Each of those views must therefore have this activity set as
 * its click listener, or its tap does nothing.
 */
public class MyDataActivity extends Titlewindow implements View.OnClickListener, DismissListener {

    /**
     * Rows of the vital-selection popup. They are looked up again each time showVitalButtons
     * builds a new dialog, so they always refer to the latest popup. On tablets the vital click
     * methods restyle them to highlight the chosen vital.
     */
    private RelativeLayout layout_bloodOxygen, layout_weight, layout_temperature, layout_bloodGlucose, layout_bloodPressure;
    private LineChart lineChart;
    private BarChart barChart;
    private Button btn_average, btn_lineChart, btn_barChart, btn_table, btn_glucoseAll, btn_glucoseFasting, btn_glucoseNonFasting;
    private TextView txt_average, txt_averageMin, txt_averageMax, txt_myDataHeader, txt_averageHeader, txt_averageMinUnit, txt_averageMaxUnit, txt_sensorName;
    private ImageView imgbtn_sensorImage, imgbtn_downArrow;
    private View viewTemp, viewOxygen, viewPressure, viewGlucose, viewSlash;
    private ImageView imgTickWeight, imgTickTemp, imgTickPressure, imgTickOxygen, imgTickGlucose;
    private FrameLayout layout_mydata;
    private LinearLayout layout_mydataFrame2, layout_average, layout_bottomButtons, layout_tableCharRecycler2, layout_tableCharRecycler1, layout_tableChart, layout_averageHeader, layout_glucoseFilter, layout_tableCharRecycler3;
    private RelativeLayout layout_sensorHead;
    /**
     * Per-date readings keyed by the date string the server sends. weightReadigList holds whatever
     * vital is loaded, not only weight, and is the map handed to the marker view and read by the
     * table. glucoseReadingList keeps the unfiltered glucose download so the filters can rebuild
     * weightReadigList from it at any time.
     */
    private HashMap<String, ArrayList<DailyReadingValues>> weightReadigList, glucoseReadingList;
    /**
     * Days in server order, one DateValues per date. dateReadingList drives the x-axis of every
     * chart and is indexed by chart taps. glucoseDateReadingList holds the same DateValues objects
     * for glucose, unfiltered, as the source for the three filters.
     */
    private ArrayList<DateValues> dateReadingList, glucoseDateReadingList;
    /**
     * Summary numbers for the loaded vital: min, max, average, unit and the axis bounds. ClearList
     * makes a fresh instance before each download, so values from a previously shown vital never
     * carry over to the next one.
     */
    private MyData myData;
    private ExpandableListView tableChartRecyclerView1, tableChartRecyclerView2, tableChartRecyclerView3;

    // SERVICE URL
    private String serviceUrl, pageName = "", patientId;
    private String token;
    private GlobalClass globalClass;
    /**
     * Database helpers created at field initialisation with this activity as context. The sensor
     * helper supplies the rows that decide which vitals the popup offers and whether the popup
     * appears at all.
     */
    private MydataSensor_db myDataSensor_db = new MydataSensor_db(this);
    private MyDataTracker_db myDataTracker_db = new MyDataTracker_db(this);
    /**
     * modeFlag remembers the last display mode ("avg", "line", "bar" or "table"; empty means none
     * chosen yet) so modeSelection can redraw the same mode after a new download. vitalClickFlag
     * names the loaded vital ("weight", "temp", "pressure", "oxygen" or "glucose"); it picks the
     * chart builder and limit lines and is passed to the marker view and table adapters.
     */
    private String modeFlag = "", vitalClickFlag = "";
    /**
     * Marker view attached to the chart last configured. lineChartSettings and barChartSettings
     * replace it each time they run, and the chart button handlers empty the old one first
     * whenever it exists.
     */
    private MyMarkerView mv;
    private Dialog myDialog;
    /**
     * fastingFlag and nonFastingFlag record which glucose filter is on, so a second tap on the
     * active filter falls back to All. allFlag decides whether glucoseAllClick redraws: onClick
     * sets it to 1 for a user tap, while the glucose download sets it to 0 because modeSelection
     * draws right after.
     */
    private int fastingFlag = 0, nonFastingFlag = 0, allFlag = 0;
    /**
     * Fallback values for days whose daily average is 0. Each download sets them to the first
     * positive daily average it meets, and the line chart builders plot that value instead of 0.
     * The three blood pressure values are all taken from the first day whose systolic average is
     * positive.
     */
    private double firstReading = 0, firstSysReading = 0.0, firstDiaReading = 0.0, firstPulseReading = 0.0;
    /**
     * Running sum and count of glucose readings on days flagged 1, reset at the start of each
     * filter method. Their ratio replaces myData's average, so the Average view always matches the
     * active filter rather than the server's figure.
     */
    private double glucoseTotaleCount = 0, glucoseTotaleValue = 0;
    ImageView txt_focus;
    /**
     * Per-point circle and value-text colours rebuilt by each chart builder, one entry per day. An
     * entry of 0 is a fully transparent colour, which hides the point or bar of a day whose flag
     * is 0.
     */
    ArrayList<Integer> colors, colorsText;

    /**
     * Set true when the user reopens the popup from the sensor header. It suppresses the
     * multiple-sensors toast on that reopening, while the first automatic popup still shows it.
     */
    boolean vitalHeaderClicked = false;

    //Animation
    RotateAnimation rotate;
    /**
     * Font loaded from assets in onCreate and applied to the page header text.
     */
    Typeface type;

    /**
     * Binds views, reads the server URL, token and patient id from shared preferences, records the
     * access time, and defers the vital popup. The token and patient id fall back to "-1" when
     * missing, and every download sends them exactly as read here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mydata);

        getActionBar().setTitle(getResources().getString(R.string.actionbar_name));

        modeFlag = "";
        // The application object is cast to GlobalClass; later methods use it for usage tracking
        // through appTracking with the current pageName.
        globalClass = (GlobalClass) getApplicationContext();
        globalClass.isEllipsisEnable = true; // TALKBACK: To read full more.. data
        appClass.isSupportEnable = true;

        // Font style
        type = Typeface.createFromAsset(getAssets(), "fonts/FrutigerLTStd-Roman.otf");

        for (Integer i = 0; i < 10; ++i) {
            System.out.println("Immutable" + i);
        }
        // Rotate Animation
        rotate = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate_animation);

        // Get Service URL
        SharedPreferences gu = getSharedPreferences(CommonUtilities.SERVER_URL_SP, 0);
        // Base URL for every download, with each vital's endpoint path appended. If the preference
        // is missing, "-1" becomes the base and the request goes to that string.
        serviceUrl = gu.getString("Server_post_url", "-1");

        // To track my last access time
        SharedPreferences mydata = MyDataActivity.this.getSharedPreferences("mydata", 0);
        // Stores the value of GlobalClass.get_myData_date() under click_time in the "mydata"
        // preferences. commit writes synchronously before the rest of onCreate runs.
        SharedPreferences.Editor editor = mydata.edit();
        editor.putString("click_time", GlobalClass.get_myData_date());
        editor.commit();

        // Layout Initialization
        layout_mydata = (FrameLayout) findViewById(R.id.layout_mydata);
        layout_mydataFrame2 = (LinearLayout) findViewById(R.id.layout_mydataFrame2);
        layout_sensorHead = (RelativeLayout) findViewById(R.id.layout_sensorHead);
        layout_bottomButtons = (LinearLayout) findViewById(R.id.layout_bottomButtons);
        // Starts false so that the first, automatically opened popup still shows the
        // multiple-sensors toast.
        vitalHeaderClicked = false;

        // Blood Glucose filter and mode buttons
        layout_glucoseFilter = (LinearLayout) findViewById(R.id.layout_glucoseFilter);
        btn_average = (Button) findViewById(R.id.btn_average);
        btn_lineChart = (Button) findViewById(R.id.btn_lineChart);
        btn_barChart = (Button) findViewById(R.id.btn_barChart);
        btn_table = (Button) findViewById(R.id.btn_table);
        btn_glucoseAll = (Button) findViewById(R.id.btn_glucoseAll);
        btn_glucoseFasting = (Button) findViewById(R.id.btn_glucoseFasting);
        btn_glucoseNonFasting = (Button) findViewById(R.id.btn_glucoseNonFasting);
        // All mode and filter buttons share this activity as listener, and onClick dispatches on
        // the view id.
        btn_average.setOnClickListener(this);
        btn_lineChart.setOnClickListener(this);
        btn_barChart.setOnClickListener(this);
        btn_table.setOnClickListener(this);
        btn_glucoseAll.setOnClickListener(this);
        btn_glucoseFasting.setOnClickListener(this);
        btn_glucoseNonFasting.setOnClickListener(this);

        // Image Buttons
        imgbtn_sensorImage = (ImageView) findViewById(R.id.imgbtn_sensorImage);
        imgbtn_downArrow = (ImageView) findViewById(R.id.imgbtn_downArrow);
        txt_sensorName = (TextView) findViewById(R.id.txt_sensorName);
        txt_averageHeader = (TextView) findViewById(R.id.txt_averageHeader);
        txt_myDataHeader = (TextView) findViewById(R.id.txt_myDataHeader);
        txt_myDataHeader.setTypeface(type,Typeface.NORMAL);
        txt_average = (TextView) findViewById(R.id.txt_average);
        viewSlash = (View) findViewById(R.id.view_slash);
        txt_averageMin = (TextView) findViewById(R.id.txt_averageMin);
        txt_averageMinUnit = (TextView) findViewById(R.id.txt_averageMinUnit);
        txt_averageMax = (TextView) findViewById(R.id.txt_averageMax);
        txt_averageMaxUnit = (TextView) findViewById(R.id.txt_averageMaxUnit);
        lineChart = (LineChart) findViewById(R.id.lineChart);
        barChart = (BarChart) findViewById(R.id.barChart);

        // Layout Average
        layout_averageHeader = (LinearLayout) findViewById(R.id.layout_averageHeader);
        layout_tableCharRecycler1 = (LinearLayout) findViewById(R.id.layout_tableCharRecycler1);
        layout_tableCharRecycler2 = (LinearLayout) findViewById(R.id.layout_tableCharRecycler2);
        layout_tableCharRecycler3 = (LinearLayout) findViewById(R.id.layout_tableCharRecycler3);
        layout_tableChart = (LinearLayout) findViewById(R.id.layout_tableChart);
        layout_average = (LinearLayout) findViewById(R.id.layout_average);

        // Expandable list view
        tableChartRecyclerView1 = (ExpandableListView) findViewById(R.id.expandableListView);
        tableChartRecyclerView2 = (ExpandableListView) findViewById(R.id.review_tableChart2);
        tableChartRecyclerView3 = (ExpandableListView) findViewById(R.id.review_tableChart3);

        // Get Shared Preferenses values
        SharedPreferences userSP = getSharedPreferences(CommonUtilities.USER_SP, 0);
        // Both values are read once here; a changed token in preferences is not picked up until
        // the activity is created again.
        token = userSP.getString("Token_ID","-1");   //token
        patientId = userSP.getString("patient_id","-1");

        // showVitalButtons needs layout_sensorHead and layout_bottomButtons, which are bound
        // above. It runs 550 ms later on the main thread instead of directly inside onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showVitalButtons();
            }
        }, 550);

    }

    @Override
    public void onClick(View v) {
        // Mode buttons log a tracking event with the current pageName, which stays empty until a
        // vital is picked from the popup. Popup rows set pageName, log, dismiss the dialog and
        // load their vital. The sensor header reopens the popup.
        switch (v.getId()) {
            case R.id.btn_average:
                globalClass.appTracking(pageName, "Change to Avg");
                averageButtonClick();
                break;
            case R.id.btn_lineChart:
                globalClass.appTracking(pageName, "Change to Line graph");
                lineChartButtonClick();
                break;
            case R.id.btn_barChart:
                globalClass.appTracking(pageName, "Change to Bar graph");
                barChartButtonClick();
                break;
            case R.id.btn_table:
                globalClass.appTracking(pageName, "Change to Table");
                tableChartButtonClick();
                break;
            case R.id.btn_glucoseAll:
                // Marks the tap as user-driven, so glucoseAllClick rebuilds the table and both
                // charts instead of leaving the redraw to modeSelection.
                allFlag = 1;
                glucoseAllClick();
                break;
            case R.id.btn_glucoseFasting:
                glucoseFastingClick();
                break;
            case R.id.btn_glucoseNonFasting:
                glucoseNonFastingClick();
                break;
            case R.id.layout_weight:
                pageName = "My Data Weight Page";
                globalClass.appTracking("My Data Page", "Click on Weight button");
                // myDialog is the latest popup from showVitalButtons. These rows exist only inside
                // it, so it is set whenever one of them is clicked, and dismissing it before
                // loading keeps it from covering the new data.
                myDialog.dismiss();
                weightClick();
                break;
            case R.id.layout_temperature:
                pageName = "My Data Temperature Page";
                globalClass.appTracking("My Data Page", "Click on Temperature button");
                myDialog.dismiss();
                tempClick();
                break;
            case R.id.layout_bloodPressure:
                pageName = "My Data Blood Pressure Page";
                globalClass.appTracking("My Data Page", "Click on Blood Pressure button");
                myDialog.dismiss();
                pressureClick();
                break;
            case R.id.layout_bloodOxygen:
                pageName = "My Data Blood Oxygen Page";
                globalClass.appTracking("My Data Page", "Click on Blood Oxygen button");
                myDialog.dismiss();
                oxygenClick();
                break;
            case R.id.layout_bloodGlucose:
                pageName = "My Data Blood Glucose Page";
                globalClass.appTracking("My Data Page", "Click on Blood Glucose button");
                myDialog.dismiss();
                glucoseClick();
                break;
            case R.id.layout_sensorHead:
                // Reopening from the header marks the popup as header-driven, so showVitalButtons
                // skips the multiple-sensors toast this time.
                vitalHeaderClicked = true;
                appClass.isMydataPopupShowing = false;
                layout_sensorHead.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                showVitalButtons();
                break;

        }
    }

    /**
     * Builds a fresh popup on each call and unhides only the vitals whose sensor ids appear in the
     * sensor rows. With exactly one row the matching vital loads at once and the popup is never
     * shown. With more rows it is shown with a tick on the current vital, and with none the
     * activity shows a toast and finishes. The cursor is closed on every path.
     */
    private void showVitalButtons() {
        myDialog = new Dialog(this);
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.setContentView(R.layout.mydata_selection_popup);
        txt_focus = (ImageView) myDialog.findViewById(R.id.txt_focus);
        layout_weight = (RelativeLayout) myDialog.findViewById(R.id.layout_weight);
        layout_bloodGlucose = (RelativeLayout) myDialog.findViewById(R.id.layout_bloodGlucose);
        layout_bloodPressure = (RelativeLayout) myDialog.findViewById(R.id.layout_bloodPressure);
        layout_bloodOxygen = (RelativeLayout) myDialog.findViewById(R.id.layout_bloodOxygen);
        layout_temperature = (RelativeLayout) myDialog.findViewById(R.id.layout_temperature);
        layout_weight.setOnClickListener(MyDataActivity.this);
        layout_bloodPressure.setOnClickListener(MyDataActivity.this);
        layout_bloodOxygen.setOnClickListener(MyDataActivity.this);
        layout_bloodGlucose.setOnClickListener(MyDataActivity.this);
        layout_temperature.setOnClickListener(MyDataActivity.this);
        // The sensor header is wired here, not in onCreate, so it can reopen the popup only after
        // the first one has been built.
        layout_sensorHead.setOnClickListener(MyDataActivity.this);

        // Vertical view
        viewTemp = (View) myDialog.findViewById(R.id.view_popupTemp);
        viewPressure = (View) myDialog.findViewById(R.id.view_popupPressure);
        viewOxygen = (View) myDialog.findViewById(R.id.view_popupOxygen);
        viewGlucose = (View) myDialog.findViewById(R.id.view_popupGlucose);

        // Tick symboles
        imgTickWeight = (ImageView) myDialog.findViewById(R.id.imgbtn_weightTick);
        imgTickTemp = (ImageView) myDialog.findViewById(R.id.imgbtn_tempTick);
        imgTickPressure = (ImageView) myDialog.findViewById(R.id.imgbtn_pressureTick);
        imgTickOxygen = (ImageView) myDialog.findViewById(R.id.imgbtn_oxygenTick);
        imgTickGlucose = (ImageView) myDialog.findViewById(R.id.imgbtn_glucoseTick);

        txt_focus.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED); // TALKBACK: focus
        // The bottom mode buttons stay hidden until a vital's click method makes them visible
        // again.
        layout_bottomButtons.setVisibility(View.GONE);
        // Column 0 of each row is parsed as an integer sensor id; a value that is not numeric
        // throws NumberFormatException out of this method.
        Cursor cursor = myDataSensor_db.SelectMydataSensors();
        cursor.moveToFirst(); // moving to First Record
        // j counts rows, not distinct ids. Two rows carrying the same id count as 2, so the popup
        // is shown even though it then offers a single vital.
        int j = cursor.getCount();

        if (j > 0) {
            while (cursor.isAfterLast() == false) {
                int sensor_id = Integer.parseInt(cursor.getString(0));
                // The cursor advances right after its id is read, so isAfterLast becomes true once
                // the last row has been handled and the loop ends.
                cursor.moveToNext();

                // Each known id unhides its row, and for all but weight a divider beside it. Ids
                // not listed here are ignored. When j is 1 the matching click method loads that
                // vital directly without any popup.
                if (sensor_id == 7) {
                    layout_weight.setVisibility(View.VISIBLE);
                    if (j == 1) {
                        weightClick();
                    }
                } else if (sensor_id == 6) {           //Thermometer
                    layout_temperature.setVisibility(View.VISIBLE);
                    viewTemp.setVisibility(View.VISIBLE);
                    if (j == 1) {
                        tempClick();
                    }
                } else if (sensor_id == 3) {
                    layout_bloodPressure.setVisibility(View.VISIBLE);
                    viewPressure.setVisibility(View.VISIBLE);
                    if (j == 1) {
                        pressureClick();
                    }
                } else if (sensor_id == 2) {
                    layout_bloodOxygen.setVisibility(View.VISIBLE);
                    viewOxygen.setVisibility(View.VISIBLE);
                    if (j == 1) {
                        oxygenClick();
                    }
                } else if (sensor_id == 1) {
                    layout_bloodGlucose.setVisibility(View.VISIBLE);
                    viewGlucose.setVisibility(View.VISIBLE);
                    if (j == 1) {
                        glucoseClick();
                    }
                }

            }

            // Consume all key events while the popup is showing
            myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    return true; // Pretend we've processed it
                }

            });
            // Only with more than one row is the popup shown. setCanceledOnTouchOutside(false)
            // plus the key listener above leave a row tap as the only way to close it. The tick
            // marks whichever vital txt_sensorName currently names.
            if (j > 1) {
                showVitalsTick();
                myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                myDialog.show();

                if (!vitalHeaderClicked) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.myDataMultipleSensorMessage), Toast.LENGTH_LONG).show();
                }
            }

        } else {
            // With no sensor rows there is nothing to show, so the screen closes after the toast;
            // the cursor is still closed below.
            Toast.makeText(MyDataActivity.this.getApplicationContext(), getString(R.string.noVitals), Toast.LENGTH_SHORT).show();
            MyDataActivity.this.finish();
        }
        cursor.close();


        // A second focus event 500 ms later points accessibility focus at the popup's focus image
        // once the dialog has appeared on screen.
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        txt_focus.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

                    }
                }, 500);

    }

    /**
     * Switches the page to weight: sets vitalClickFlag, icon and header texts, shows the unit
     * labels, hides the glucose filter and, on tablets, highlights the weight row. ClearList must
     * run before the download starts, because the task writes into the myData and lists that
     * ClearList creates.
     */
    private void weightClick() {
        vitalClickFlag = "weight";
        layout_mydataFrame2.setVisibility(View.VISIBLE);
        layout_bottomButtons.setVisibility(View.VISIBLE);
        imgbtn_sensorImage.setBackgroundResource(R.drawable.wt);
        txt_sensorName.setText(getResources().getString(R.string.weight));

        layout_sensorHead.setVisibility(View.VISIBLE);
        txt_averageHeader.setText(getResources().getString(R.string.averageWeightHeader));
        txt_myDataHeader.setText(getResources().getString(R.string.weightHeader));

        // Average min and Max along with unit
        txt_averageMinUnit.setVisibility(View.VISIBLE);
        txt_averageMaxUnit.setVisibility(View.VISIBLE);

        layout_glucoseFilter.setVisibility(View.GONE);

        // Button Highlight
        if (getResources().getBoolean(R.bool.isTab)) {
            layout_weight.setBackgroundResource(R.drawable.vital_button_selector);
            layout_temperature.setBackgroundResource(R.drawable.home_layout_background);
            layout_bloodPressure.setBackgroundResource(R.drawable.home_layout_background);
            layout_bloodOxygen.setBackgroundResource(R.drawable.home_layout_background);
            layout_bloodGlucose.setBackgroundResource(R.drawable.home_layout_background);
        }

        ClearList();
        new DownloadWeightData().execute(serviceUrl + "/droid_website/mob_get_tpm_body_weight.ashx");

    }

    /**
     * Same sequence as weightClick for temperature; the min and max unit labels stay visible, and
     * the glucose filter stays hidden.
     */
    private void tempClick() {
        vitalClickFlag = "temp";
        layout_mydataFrame2.setVisibility(View.VISIBLE);
        layout_bottomButtons.setVisibility(View.VISIBLE);
        imgbtn_sensorImage.setBackgroundResource(R.drawable.temp);
        txt_sensorName.setText(getResources().getString(R.string.temp));

        layout_sensorHead.setVisibility(View.VISIBLE);
        txt_averageHeader.setText(getResources().getString(R.string.averageTempHeader));
        txt_myDataHeader.setText(getResources().getString(R.string.tempHeader));

        // Average Unit
        txt_averageMinUnit.setVisibility(View.VISIBLE);
        txt_averageMaxUnit.setVisibility(View.VISIBLE);

        layout_glucoseFilter.setVisibility(View.GONE);

        // Highlight button
        if (getResources().getBoolean(R.bool.isTab)) {
            layout_weight.setBackgroundResource(R.drawable.home_layout_background);
            layout_temperature.setBackgroundResource(R.drawable.vital_button_selector);
            layout_bloodPressure.setBackgroundResource(R.drawable.home_layout_background);
            layout_bloodOxygen.setBackgroundResource(R.drawable.home_layout_background);
            layout_bloodGlucose.setBackgroundResource(R.drawable.home_layout_background);
        }

        ClearList();
        new DownloadTemperatureData().execute(serviceUrl + "/droid_website/mob_get_tpm_body_temperature.ashx");
    }

    /**
     * Same sequence for blood pressure. The min and max unit labels are hidden because the average
     * view shows three combined systolic, diastolic and pulse values for this vital.
     */
    private void pressureClick() {
        vitalClickFlag = "pressure";
        layout_mydataFrame2.setVisibility(View.VISIBLE);
        layout_bottomButtons.setVisibility(View.VISIBLE);
        imgbtn_sensorImage.setBackgroundResource(R.drawable.bp);
        txt_sensorName.setText(getResources().getString(R.string.bloodPressure));

        layout_sensorHead.setVisibility(View.VISIBLE);
        txt_averageHeader.setText(getResources().getString(R.string.averagePressureHeader));
        txt_myDataHeader.setText(getResources().getString(R.string.pressureHeader));

        // Mobile - Average Min and Max Unit
        txt_averageMinUnit.setVisibility(View.GONE);
        txt_averageMaxUnit.setVisibility(View.GONE);

        layout_glucoseFilter.setVisibility(View.GONE);

        // Highlight button
        if (getResources().getBoolean(R.bool.isTab)) {
            layout_weight.setBackgroundResource(R.drawable.home_layout_background);
            layout_temperature.setBackgroundResource(R.drawable.home_layout_background);
            layout_bloodPressure.setBackgroundResource(R.drawable.vital_button_selector);
            layout_bloodOxygen.setBackgroundResource(R.drawable.home_layout_background);
            layout_bloodGlucose.setBackgroundResource(R.drawable.home_layout_background);
        }

        ClearList();
        new DownloadBloodPressureData().execute(serviceUrl + "/droid_website/mob_get_tpm_blood_pressure.ashx");
    }

    /**
     * Same sequence for blood oxygen, with the min and max unit labels hidden and the glucose
     * filter hidden.
     */
    private void oxygenClick() {
        vitalClickFlag = "oxygen";
        layout_mydataFrame2.setVisibility(View.VISIBLE);
        layout_bottomButtons.setVisibility(View.VISIBLE);
        imgbtn_sensorImage.setBackgroundResource(R.drawable.bo);
        txt_sensorName.setText(getResources().getString(R.string.bloodoxygen));

        layout_sensorHead.setVisibility(View.VISIBLE);
        txt_averageHeader.setText(getResources().getString(R.string.averageOxygenHeader));
        txt_myDataHeader.setText(getResources().getString(R.string.oxygenHeader));

        // Unit of average values of min and max
        txt_averageMinUnit.setVisibility(View.GONE);
        txt_averageMaxUnit.setVisibility(View.GONE);

        layout_glucoseFilter.setVisibility(View.GONE);

        // Highlight button
        if (getResources().getBoolean(R.bool.isTab)) {
            layout_weight.setBackgroundResource(R.drawable.home_layout_background);
            layout_temperature.setBackgroundResource(R.drawable.home_layout_background);
            layout_bloodPressure.setBackgroundResource(R.drawable.home_layout_background);
            layout_bloodOxygen.setBackgroundResource(R.drawable.vital_button_selector);
            layout_bloodGlucose.setBackgroundResource(R.drawable.home_layout_background);
        }

        ClearList();
        new DownloadBloodOxygenData().execute(serviceUrl + "/droid_website/mob_get_tpm_blood_oxygen.ashx");
    }

    /**
     * Same sequence for blood glucose, the only vital that shows the filter row. Its download then
     * rebuilds the shared lists through glucoseAllClick before drawing.
     */
    private void glucoseClick() {
        vitalClickFlag = "glucose";
        layout_mydataFrame2.setVisibility(View.VISIBLE);
        layout_bottomButtons.setVisibility(View.VISIBLE);
        imgbtn_sensorImage.setBackgroundResource(R.drawable.bg);
        txt_sensorName.setText(getResources().getString(R.string.bloodglucose));

        layout_sensorHead.setVisibility(View.VISIBLE);
        txt_averageHeader.setText(getResources().getString(R.string.averageGlucoseHeader));
        txt_myDataHeader.setText(getResources().getString(R.string.glucoseHeader));

        // Average min and max units
        txt_averageMinUnit.setVisibility(View.GONE);
        txt_averageMaxUnit.setVisibility(View.GONE);

        layout_glucoseFilter.setVisibility(View.VISIBLE);

        // Highlight button
        if (getResources().getBoolean(R.bool.isTab)) {
            layout_weight.setBackgroundResource(R.drawable.home_layout_background);
            layout_temperature.setBackgroundResource(R.drawable.home_layout_background);
            layout_bloodPressure.setBackgroundResource(R.drawable.home_layout_background);
            layout_bloodOxygen.setBackgroundResource(R.drawable.home_layout_background);
            layout_bloodGlucose.setBackgroundResource(R.drawable.vital_button_selector);
        }


        ClearList();
        new DownloadBloodGlucoseData().execute(serviceUrl + "/droid_website/mob_get_tpm_blood_glucose.ashx");

    }

    // Glucose Fasting click
    private void glucoseFastingClick() {
        // Toggles the fasting filter. A second tap while it is on clears both flags and falls back
        // to glucoseAllClick. Otherwise it rebuilds dateReadingList and weightReadigList from the
        // unfiltered glucose lists, keeping readings whose meal equals "fasting" ignoring case,
        // recomputes each flagged day's average and the overall average, then redraws the table
        // and both charts.
        glucoseTotaleValue = 0;
        glucoseTotaleCount = 0;
        if (fastingFlag == 1) {
            fastingFlag = 0;
            nonFastingFlag = 0;
            glucoseAllClick();
        } else {
            fastingFlag = 1;
            nonFastingFlag = 0;
            dateReadingList.clear();
            weightReadigList.clear();

            // The source lists are the unfiltered download, so switching between filters never
            // loses readings removed by an earlier filter.
            for (int i = 0; i < glucoseDateReadingList.size(); i++) {
                DateValues dm = glucoseDateReadingList.get(i);
                String date = dm.getDateValue();

                ArrayList<DailyReadingValues> dailyReadingList = new ArrayList<DailyReadingValues>();
                // Every date in glucoseDateReadingList was put into glucoseReadingList by the same
                // download loop, so this lookup finds that day's full reading list.
                ArrayList<DailyReadingValues> list = glucoseReadingList.get(date);
                double totale = 0;
                for (int j = 0; j < list.size(); j++) {
                    DailyReadingValues drv = list.get(j);
                    if (drv.getMeal().equalsIgnoreCase("fasting")) {
                        dailyReadingList.add(drv);
                        totale = totale + drv.getValue();
                        // Only days flagged 1 count toward the overall average, while the per-day
                        // total covers every matching reading of that day.
                        if (dm.getDataFlag() == 1)
                            glucoseTotaleValue = glucoseTotaleValue + drv.getValue();
                    }
                }

                // Days with flag 0 are always kept with the entry list the download gave them, so
                // the x-axis keeps every date and the marker finds their no-time entry. A flagged
                // day with no matching readings is left out entirely.
                if (dm.getDataFlag() == 0) {
                    dateReadingList.add(dm);
                    weightReadigList.put(date, list);
                } else {
                    if (dailyReadingList.size() > 0) {
                        glucoseTotaleCount = glucoseTotaleCount + dailyReadingList.size();
                        // setDailyAverage changes the shared DateValues object, so the filtered
                        // average stays on it until another filter or All recomputes it. Example:
                        // fasting readings 100 and 120 on one day give a daily average of 110.
                        dm.setDailyAverage(totale / dailyReadingList.size());
                        dateReadingList.add(dm);
                        weightReadigList.put(date, dailyReadingList);
                    }
                }

            }

            // Example: flagged days with fasting readings {100, 120} and {110} give 330 / 3 = 110.
            // With no matching readings the count stays 0 and the average becomes 0 instead of
            // dividing by zero.
            double value = glucoseTotaleCount > 0 ? glucoseTotaleValue / glucoseTotaleCount : 0;
            myData.setAvgValue(value);

            // Button Highlight
            btn_glucoseAll.setBackgroundResource(R.drawable.filter_button_default);
            btn_glucoseAll.setTextColor(Color.parseColor("#b2b2b2"));
            btn_glucoseFasting.setBackgroundResource(R.drawable.filter_button_pressed);
            btn_glucoseFasting.setTextColor(Color.parseColor("#e87722"));
            btn_glucoseNonFasting.setBackgroundResource(R.drawable.filter_button_default);
            btn_glucoseNonFasting.setTextColor(Color.parseColor("#b2b2b2"));

            // The table and both charts are rebuilt whichever mode is visible, so switching modes
            // afterwards already shows filtered data.
            tableChartMobile_Tab_Handling();
            showLineChart();
            lineChart.invalidate(); // refresh
            showBarChart();
            barChart.invalidate(); // refresh

        }
    }

    // Glucose Non Fasting
    private void glucoseNonFastingClick() {
        // Mirror of glucoseFastingClick for non-fasting readings: a second tap while on returns to
        // All, otherwise readings whose meal is anything but "fasting" are kept and every view is
        // rebuilt.
        glucoseTotaleValue = 0;
        glucoseTotaleCount = 0;

        if (nonFastingFlag == 1) {
            nonFastingFlag = 0;
            fastingFlag = 0;
            glucoseAllClick();
        } else {
            nonFastingFlag = 1;
            fastingFlag = 0;
            dateReadingList.clear();
            weightReadigList.clear();

            for (int i = 0; i < glucoseDateReadingList.size(); i++) {
                DateValues dm = glucoseDateReadingList.get(i);
                String date = dm.getDateValue();
                ArrayList<DailyReadingValues> dailyReadingList = new ArrayList<DailyReadingValues>();
                ArrayList<DailyReadingValues> list = glucoseReadingList.get(date);
                double totale = 0;
                for (int j = 0; j < list.size(); j++) {
                    DailyReadingValues drv = list.get(j);
                    // Any meal string other than "fasting", including an empty one from a missing
                    // key, passes this filter.
                    if (!drv.getMeal().equalsIgnoreCase("fasting")) {
                        dailyReadingList.add(drv);
                        totale = totale + drv.getValue();
                        if (dm.getDataFlag() == 1)
                            glucoseTotaleValue = glucoseTotaleValue + drv.getValue();
                    }
                }

                // Days flagged 0 stay on the axis whatever they hold; here they carry the filtered
                // list for that day.
                if (dm.getDataFlag() == 0) {
                    dateReadingList.add(dm);
                    weightReadigList.put(date, dailyReadingList);
                } else {
                    if (dailyReadingList.size() > 0) {
                        glucoseTotaleCount = glucoseTotaleCount + dailyReadingList.size();
                        dm.setDailyAverage(totale / dailyReadingList.size());
                        dateReadingList.add(dm);
                        weightReadigList.put(date, dailyReadingList);
                    }
                }
            }
            // Same overall average as the fasting filter, over non-fasting readings on flagged
            // days, 0 when none match.
            double value = glucoseTotaleCount > 0 ? glucoseTotaleValue / glucoseTotaleCount : 0;

            myData.setAvgValue(value);

            // Button Highlight
            btn_glucoseAll.setBackgroundResource(R.drawable.filter_button_default);
            btn_glucoseAll.setTextColor(Color.parseColor("#b2b2b2"));
            btn_glucoseFasting.setBackgroundResource(R.drawable.filter_button_default);
            btn_glucoseFasting.setTextColor(Color.parseColor("#b2b2b2"));
            btn_glucoseNonFasting.setBackgroundResource(R.drawable.filter_button_pressed);
            btn_glucoseNonFasting.setTextColor(Color.parseColor("#e87722"));

            tableChartMobile_Tab_Handling();
            showLineChart();
            lineChart.invalidate(); // refresh
            showBarChart();
            barChart.invalidate(); // refresh
        }
    }

    // Glucose All
    private void glucoseAllClick() {
        // Restores the unfiltered glucose view: copies every day's readings, recomputes each
        // flagged day's average and the overall average from all flagged readings, and clears both
        // filter flags. It runs from the download, from the All button and from a second tap on an
        // active filter, and rebuilds the views only when allFlag is 1.
        glucoseTotaleValue = 0;
        glucoseTotaleCount = 0;

        fastingFlag = 0;
        nonFastingFlag = 0;
        dateReadingList.clear();
        weightReadigList.clear();
        for (int i = 0; i < glucoseDateReadingList.size(); i++) {
            DateValues dm = glucoseDateReadingList.get(i);
            String date = dm.getDateValue();
            ArrayList<DailyReadingValues> dailyReadingList = new ArrayList<DailyReadingValues>();
            ArrayList<DailyReadingValues> list = glucoseReadingList.get(date);
            double totale = 0;

            for (int j = 0; j < list.size(); j++) {
                DailyReadingValues drv = list.get(j);
                dailyReadingList.add(drv);
                totale = totale + drv.getValue();

                if (dm.getDataFlag() == 1)
                    glucoseTotaleValue = glucoseTotaleValue + drv.getValue();

            }

            // A flagged day with no readings is dropped from the axis and from the table, while
            // flag-0 days are always kept.
            if (dm.getDataFlag() == 0) {
                dateReadingList.add(dm);
                weightReadigList.put(date, dailyReadingList);
            } else {
                if (dailyReadingList.size() > 0) {
                    glucoseTotaleCount = glucoseTotaleCount + dailyReadingList.size();
                    dm.setDailyAverage(totale / dailyReadingList.size());
                    dateReadingList.add(dm);
                    weightReadigList.put(date, dailyReadingList);
                }
            }

        }
        // Example: flagged days with readings {90, 150} and {120} give 360 / 3 = 120; this
        // replaces the server's average_value for the Average view.
        double value = glucoseTotaleCount > 0 ? glucoseTotaleValue / glucoseTotaleCount : 0;

        myData.setAvgValue(value);

        // Button Highlight
        btn_glucoseAll.setBackgroundResource(R.drawable.filter_button_pressed);
        btn_glucoseAll.setTextColor(Color.parseColor("#e87722"));
        btn_glucoseFasting.setBackgroundResource(R.drawable.filter_button_default);
        btn_glucoseFasting.setTextColor(Color.parseColor("#b2b2b2"));
        btn_glucoseNonFasting.setBackgroundResource(R.drawable.filter_button_default);
        btn_glucoseNonFasting.setTextColor(Color.parseColor("#b2b2b2"));

        // The download path leaves allFlag at 0 so the charts are built once, by modeSelection,
        // instead of twice.
        if (allFlag == 1) {

            tableChartMobile_Tab_Handling();
            showLineChart();
            lineChart.invalidate(); // refresh
            showBarChart();
            barChart.invalidate(); // refresh
        }

    }

    // Average Button Click
    private void averageButtonClick() {
        // Shows the summary view: formats myData's average, min and max for the loaded vital,
        // hides both charts and the table, and records "avg" in modeFlag so later downloads return
        // to this view.
        layout_averageHeader.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED); //Handling Talkback
        modeFlag = "avg";
        viewSlash.setAnimation(rotate);
        txt_myDataHeader.setVisibility(View.GONE);
        String avg = "";
        String min = "";
        String max = "";

        // For blood pressure the three values join as systolic / diastolic / pulse on one line for
        // the average, while min and max break after each slash and end with two spaces, so each
        // part sits on its own line.
        if (vitalClickFlag.equals("pressure")) {

            avg = Util.round(myData.getSystolicAvgValue()) + " / " + Util.round(myData.getDiastolicAvgValue()) + " / " + Util.round(myData.getPulseAvgValue());
            min = Util.round(myData.getSystolicMinValue()) + " /\n" + Util.round(myData.getDiastolicMinValue()) + " /\n" + Util.round(myData.getPulseMinValue()) + "  ";
            max = Util.round(myData.getSystolicMaxValue()) + " /\n " + Util.round(myData.getDiastolicMaxValue()) + " /\n" + Util.round(myData.getPulseMaxValue()) + "  ";

        } else if (vitalClickFlag.equals("oxygen")) {
            avg = "" + Util.round(myData.getOxygenAvgValue());
            min = "" + Util.round(myData.getOxygenMinValue());
            max = "" + Util.round(myData.getOxygenMaxValue());

        } else {
            avg = "" + Util.round(myData.getAvgValue());
            min = "" + Util.round(myData.getMinValue());
            max = "" + Util.round(myData.getMaxValue());
        }

        // The filter row is hidden in this view; the chart and table modes show it again.
        if (vitalClickFlag.equals("glucose")) {
            // Hide glucose filter
            layout_glucoseFilter.setVisibility(View.GONE);
        }

        // Text and its Content Desc
        txt_average.setText(avg);
        txt_averageMin.setText(min);
        txt_averageMax.setText(max);
        // Content descriptions let screen readers speak the unit. Units other than kg, lbs, f and
        // c, compared ignoring case, keep whatever description the view already had.
        setMinUnitDesc(myData.getUnit());
        setMaxUnitDesc(myData.getUnit());
        txt_averageMinUnit.setText(myData.getUnit());
        txt_averageMaxUnit.setText(myData.getUnit());

        // Button Resource
        btn_average.setTextColor(getResources().getColor(R.color.accessibility_orange));
        btn_lineChart.setBackgroundResource(R.drawable.line_chart_icon);
        btn_barChart.setBackgroundResource(R.drawable.bar_chart_icon);
        btn_table.setBackgroundResource(R.drawable.table_icon);

        // Visibility
        layout_average.setVisibility(View.VISIBLE);
        lineChart.setVisibility(View.GONE);
        barChart.setVisibility(View.GONE);
        layout_tableChart.setVisibility(View.GONE);

        // TALKBACK: To say the header after button click
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                layout_averageHeader.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 500);
    }

    // Average values shown beside the charts on tablets
    private void averageButtonClickTab() {

        // Tablet variant called by the chart and table modes so the summary stays beside them. It
        // shows the same values as averageButtonClick but all on one line, keeps the page header
        // visible, and changes nothing when no days are loaded. It leaves modeFlag and chart
        // visibility alone.
        viewSlash.setAnimation(rotate);

        txt_myDataHeader.setVisibility(View.VISIBLE);

        if (dateReadingList.size() > 0) {

            String avg = "";
            String min = "";
            String max = "";

            if (vitalClickFlag.equals("pressure")) {
                avg = Util.round(myData.getSystolicAvgValue()) + " / " + Util.round(myData.getDiastolicAvgValue()) + " / " + Util.round(myData.getPulseAvgValue());
                min = Util.round(myData.getSystolicMinValue()) + " / " + Util.round(myData.getDiastolicMinValue()) + " / " + Util.round(myData.getPulseMinValue());
                max = Util.round(myData.getSystolicMaxValue()) + " / " + Util.round(myData.getDiastolicMaxValue()) + " / " + Util.round(myData.getPulseMaxValue());

            } else if (vitalClickFlag.equals("oxygen")) {
                avg = "" + Util.round(myData.getOxygenAvgValue());
                min = "" + Util.round(myData.getOxygenMinValue());
                max = "" + Util.round(myData.getOxygenMaxValue());

            } else {
                avg = "" + Util.round(myData.getAvgValue());
                min = "" + Util.round(myData.getMinValue());
                max = "" + Util.round(myData.getMaxValue());
            }

            // This hides the glucose filter, but each caller runs its own glucose check after this
            // call and shows the row again.
            if (vitalClickFlag.equals("glucose")) {
                // Hide glucose filter
                layout_glucoseFilter.setVisibility(View.GONE);
            }

            // Text and its Content Desc
            txt_average.setText(avg);
            txt_averageMin.setText(min);
            txt_averageMax.setText(max);
            setMinUnitDesc(myData.getUnit());
            setMaxUnitDesc(myData.getUnit());
            txt_averageMinUnit.setText(myData.getUnit());
            txt_averageMaxUnit.setText(myData.getUnit());

        }
    }

    // Line Chart Button Click
    private void lineChartButtonClick() {
        // Switches to the line chart. When a marker view exists, the chart is cleared and the
        // marker's child views removed before the settings method attaches a new marker, then the
        // vital's builder redraws and modeFlag becomes "line".
        txt_myDataHeader.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED); // TALKBACK: To read after layout refresh
        // REMOVE MARKER VIEW
        if (mv != null) {
            lineChart.clear();
            lineChart.removeAllViews();

            lineChart.removeAllViewsInLayout();
            mv.removeAllViews();
            mv.removeAllViewsInLayout();
            mv.clearFocus();
            mv.invalidate();
            lineChart.invalidate();
        }

        txt_myDataHeader.setVisibility(View.VISIBLE);

        modeFlag = "line";
        // Blood pressure and oxygen have their own builders; weight, temperature and glucose share
        // showLineChart, which reads the generic daily average.
        if (vitalClickFlag.equals("pressure")) {
            showBloodPressureLineChart();
        } else if (vitalClickFlag.equals("oxygen")) {
            showBloodOxygenLineChart();
        } else {
            showLineChart();
        }

        // Button Resource
        btn_average.setTextColor(getResources().getColor(R.color.gray3));
        btn_lineChart.setBackgroundResource(R.drawable.line_chart_icon_sel);
        btn_barChart.setBackgroundResource(R.drawable.bar_chart_icon);
        btn_table.setBackgroundResource(R.drawable.table_icon);

        // On tablets the summary stays visible beside the chart; on phones it is hidden.
        if (getResources().getBoolean(R.bool.isTab)) {
            layout_average.setVisibility(View.VISIBLE);
            averageButtonClickTab();
        } else {
            // Visibility
            layout_average.setVisibility(View.GONE);
        }
        // Average mode hides the glucose filter; the charts and the table show it again.
        if (vitalClickFlag.equals("glucose")) {
            layout_glucoseFilter.setVisibility(View.VISIBLE);
        }

        lineChart.setVisibility(View.VISIBLE);
        barChart.setVisibility(View.GONE);

        layout_tableChart.setVisibility(View.GONE);

        lineChart.invalidate(); // refresh

        // TALKBACK: To say the header after button click
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                txt_myDataHeader.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 500);
    }

    // Bar Chart Button Click
    private void barChartButtonClick() {
        // REMOVE MARKER VIEW
        if (mv != null) {
            // fitScreen resets any zoom before the old bar data and the marker's children are
            // removed; the rest mirrors the line chart handler for the bar chart, with modeFlag
            // set to "bar".
            barChart.fitScreen();
            barChart.clear();
            barChart.removeAllViews();
            barChart.removeAllViewsInLayout();
            mv.removeAllViews();
            mv.removeAllViewsInLayout();
            mv.invalidate();
            barChart.invalidate();
        }

        txt_myDataHeader.setVisibility(View.VISIBLE);
        modeFlag = "bar";
        // Pressure and oxygen again get their own builders, and the other vitals share
        // showBarChart.
        if (vitalClickFlag.equals("pressure")) {
            showBloodPressureBarChart();
        } else if (vitalClickFlag.equals("oxygen")) {
            showBloodOxygenBarChart();
        } else {
            showBarChart();
        }

        // Button Resource
        btn_average.setTextColor(getResources().getColor(R.color.gray3));
        btn_lineChart.setBackgroundResource(R.drawable.line_chart_icon);
        btn_barChart.setBackgroundResource(R.drawable.bar_chart_icon_sel);
        btn_table.setBackgroundResource(R.drawable.table_icon);

        if (getResources().getBoolean(R.bool.isTab)) {
            layout_average.setVisibility(View.VISIBLE);
            averageButtonClickTab();
        } else {
            // Visibility
            layout_average.setVisibility(View.GONE);
        }
        // Average mode hides the glucose filter; the charts and the table show it again.
        if (vitalClickFlag.equals("glucose")) {
            layout_glucoseFilter.setVisibility(View.VISIBLE);
        }
        lineChart.setVisibility(View.GONE);
        barChart.setVisibility(View.VISIBLE);
        layout_tableChart.setVisibility(View.GONE);

        // TALKBACK: To say the header after button click
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                txt_myDataHeader.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 500);
    }

    // Table Chart Button Click
    private void tableChartButtonClick() {

        // Switches to the expandable table, built from the flagged days by
        // tableChartMobile_Tab_Handling, and records "table" in modeFlag. The charts are hidden
        // but not cleared.
        txt_myDataHeader.setVisibility(View.VISIBLE);
        modeFlag = "table";

        if (getResources().getBoolean(R.bool.isTab)) {
            layout_average.setVisibility(View.VISIBLE);
            averageButtonClickTab();
        } else {
            // Visibility
            layout_average.setVisibility(View.GONE);
        }
        // Average mode hides the glucose filter; the charts and the table show it again.
        if (vitalClickFlag.equals("glucose")) {
            layout_glucoseFilter.setVisibility(View.VISIBLE);
        }

        // Button Resource
        btn_average.setTextColor(getResources().getColor(R.color.gray3));
        btn_lineChart.setBackgroundResource(R.drawable.line_chart_icon);
        btn_barChart.setBackgroundResource(R.drawable.bar_chart_icon);
        btn_table.setBackgroundResource(R.drawable.table_icon_sel);

        lineChart.setVisibility(View.GONE);
        barChart.setVisibility(View.GONE);
        layout_tableChart.setVisibility(View.VISIBLE);
        // The table is rebuilt from the current shared lists each time this mode is chosen, so it
        // reflects the active glucose filter.
        tableChartMobile_Tab_Handling();

        // TALKBACK: To say the header after button click
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                txt_myDataHeader.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 500);
    }

    /**
     * Called through DismissListener when the marker view is dismissed. An empty Highlight array
     * clears every bar highlight; the line chart's highlights are not touched.
     */
    @Override
    public void dismissCallback() {
        // Clear bar highlights when the marker view is dismissed
        Highlight[] imageListTemp = new Highlight[0];
        barChart.highlightValues(imageListTemp);
        Log.e("+++++++++++++++++++++++", "======================Dismissed");
    }

    // ClearList - Clear the existing data in charts
    private void ClearList() {
        // Resets shared data before each vital download. On the first call dateReadingList is
        // still null, so only the new objects are made. Later calls empty the old lists and clear
        // both charts at once, so the previous vital disappears while the new one downloads, then
        // replace myData and both lists with new instances.
        if (dateReadingList != null) {
            dateReadingList.clear();
            weightReadigList.clear();
            // if it is called, the data will be cleared on the chart immediately.
            lineChart.clear();
            barChart.clear();
        }

        myData = new MyData();
        dateReadingList = new ArrayList<DateValues>();
        weightReadigList = new HashMap<String, ArrayList<DailyReadingValues>>();
    }

    /**
     * Plots one point per day of dateReadingList from getDailyAverage, with the day's flag as the
     * entry's data object. Days averaging 0 take firstReading so the line does not drop to the
     * axis, and their circles are transparent. Example: averages 0, 72, 75 with firstReading 72
     * plot 72, 72, 75, with the first circle hidden.
     */
    private void showLineChart() {

        List<Entry> lineEntries = new ArrayList<Entry>();
        ArrayList<String> xVals = new ArrayList<String>();
        colors = new ArrayList<Integer>();
        colorsText = new ArrayList<Integer>();

        for (int i = 0; i < dateReadingList.size(); i++) {
            DateValues dm = dateReadingList.get(i);
            double value = dm.getDailyAverage();
            if (value == 0) {
                value = firstReading;
            }
            // The x index i is the position in dateReadingList; the tap listeners rely on that to
            // find the day again.
            lineEntries.add(new Entry((float) value, i, dm.getDataFlag()));
            xVals.add(parseDate(dm.getDateValue()));

            int dataFlag = dm.getDataFlag();
            // Line colour for days flagged 1, transparent for days flagged 0, so only days with
            // readings show a circle.
            colors.add((dataFlag == 1 ? ColorTemplate.rgb("#C25608") : 0));
            colorsText.add((dataFlag == 1 ? ColorTemplate.rgb("#000000") : 0));

        }

        // The set is labelled with vitalClickFlag, but lineChartSettings disables the legend for
        // every vital except pressure, so the label is not shown.
        LineDataSet dataSetA = new LineDataSet(lineEntries, vitalClickFlag);
        dataSetA.setColor(Color.parseColor("#C25608"));
        dataSetA.setCircleColors(colors);
        dataSetA.setValueTextColors(colorsText);
        dataSetA.setDrawCircles(true);
        dataSetA.setDrawCircleHole(false);
        dataSetA.setDrawValues(false);
        dataSetA.setValueFormatter(new MyValueFormatter());
        dataSetA.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        dataSetA.setDrawHighlightIndicators(false);
        dataSetA.setLineWidth(3f);
        dataSetA.setCircleRadius(10f);
        dataSetA.setValueTextSize(10f);

        LineData data = new LineData(xVals, dataSetA);

        // Settings run before setData. They attach a new marker view built from the current lists
        // and rebuild the limit lines for the loaded vital.
        lineChartSettings();

        lineChart.setData(data);
        // Limits the visible y span to the upper axis bound plus 50.
        lineChart.setVisibleYRangeMaximum(myData.getHighestValue() + 50, YAxis.AxisDependency.LEFT);

        lineChart.invalidate(); // refresh
    }

    /**
     * One bar per day. Flag-0 days get height 0 and a transparent colour, so their dates stay on
     * the x-axis with no visible bar. There is no firstReading substitution here, unlike the line
     * chart.
     */
    private void showBarChart() {
        colors = new ArrayList<Integer>();
        colorsText = new ArrayList<Integer>();

        ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
        ArrayList<String> labels = new ArrayList<String>();

        for (int i = 0; i < dateReadingList.size(); i++) {
            DateValues dm = dateReadingList.get(i);
            int dataFlag = dm.getDataFlag();
            double value = dm.getDailyAverage();

            if (dataFlag == 0) {
                value = 0;
            }

            entries.add(new BarEntry((float) value, i));
            labels.add(parseDate(dm.getDateValue()));

            colors.add((dataFlag == 1 ? ColorTemplate.rgb("#C25608") : 0));
            colorsText.add((dataFlag == 1 ? ColorTemplate.rgb("#000000") : 0));
        }

        BarDataSet dataSet = new BarDataSet(entries, vitalClickFlag);    // create a dataset and give it a type

        dataSet.setColors(colors);
        dataSet.setValueTextColors(colorsText);
        dataSet.setDrawValues(false);
        dataSet.setValueFormatter(new MyValueFormatter());
        dataSet.setValueTextSize(10f);
        dataSet.setBarSpacePercent(30f);
        dataSet.setHighLightColor(Color.YELLOW);

        BarData data = new BarData(labels, dataSet);

        barChartSettings();

        barChart.setData(data); // set the data and list of labels into chart
        // On phones at most seven x values are in view at once; tablets show every day.
        if (!getResources().getBoolean(R.bool.isTab))
            barChart.setVisibleXRangeMaximum(7);
        barChart.invalidate(); // refresh
    }


    /**
     * Three lines for systolic, diastolic and pulse over the same dates, each in its own colour.
     * Zeros are replaced per series by the first-day values from the download, and each series
     * hides the circles of flag-0 days. No visible y-range cap is set here, unlike the
     * single-series line charts.
     */
    private void showBloodPressureLineChart() {
        ArrayList<Entry> diastolicLineEntries1 = new ArrayList<Entry>();
        ArrayList<Entry> systolicLineEntries1 = new ArrayList<Entry>();

        ArrayList<Entry> pulseLineEntries1 = new ArrayList<Entry>();
        ArrayList<String> xVals = new ArrayList<String>();
        List<Integer> systolicColors = new ArrayList<Integer>();
        List<Integer> diastolicColors = new ArrayList<Integer>();
        List<Integer> pulseColors = new ArrayList<Integer>();
        colorsText = new ArrayList<Integer>();

        for (int i = 0; i < dateReadingList.size(); i++) {
            DateValues dm = dateReadingList.get(i);
            int dataFlag = dm.getDataFlag();
            double value1 = dm.getDailySystolicAverage();
            double value2 = dm.getDailyDiastolicAverage();
            double value3 = dm.getDailyPulseAverage();
            // Each series falls back separately, so a day with a zero pulse but non-zero systolic
            // only replaces the pulse.
            if (value1 == 0) {
                value1 = firstSysReading;
            }
            if (value2 == 0) {
                value2 = firstDiaReading;
            }
            if (value3 == 0) {
                value3 = firstPulseReading;
            }
            systolicLineEntries1.add(new Entry((float) value1, i, dm.getDataFlag()));
            diastolicLineEntries1.add(new Entry((float) value2, i, dm.getDataFlag()));
            pulseLineEntries1.add(new Entry((float) value3, i, dm.getDataFlag()));
            xVals.add(parseDate(dm.getDateValue()));

            systolicColors.add((dataFlag == 1 ? ColorTemplate.rgb("#422C88") : 0));
            diastolicColors.add((dataFlag == 1 ? ColorTemplate.rgb("#C25608") : 0));
            pulseColors.add((dataFlag == 1 ? ColorTemplate.rgb("#078576") : 0));
            colorsText.add((dataFlag == 1 ? ColorTemplate.rgb("#000000") : 0));
        }

        // create a dataset and give it a type
        LineDataSet systolicDataSet = new LineDataSet(systolicLineEntries1, getResources().getString(R.string.systolic));
        systolicDataSet.setDrawValues(false);
        systolicDataSet.setValueFormatter(new MyValueFormatter());
        systolicDataSet.setColor(Color.parseColor("#422C88"));
        systolicDataSet.setCircleColors(systolicColors);
        systolicDataSet.setValueTextColors(colorsText);
        systolicDataSet.setDrawCircles(true);
        systolicDataSet.setDrawCircleHole(false);
        systolicDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        systolicDataSet.setDrawHighlightIndicators(false);
        systolicDataSet.setLineWidth(3f);
        systolicDataSet.setCircleRadius(10f);
        systolicDataSet.setValueTextSize(10f);


        LineDataSet diastolicDataSet = new LineDataSet(diastolicLineEntries1, getResources().getString(R.string.diastolic));
        diastolicDataSet.setDrawValues(false);
        diastolicDataSet.setValueFormatter(new MyValueFormatter());
        diastolicDataSet.setColor(Color.parseColor("#C25608"));
        diastolicDataSet.setCircleColors(diastolicColors);
        diastolicDataSet.setValueTextColors(colorsText);
        diastolicDataSet.setDrawCircles(true);
        diastolicDataSet.setDrawCircleHole(false);
        diastolicDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        diastolicDataSet.setDrawHighlightIndicators(false);
        diastolicDataSet.setLineWidth(3f);
        diastolicDataSet.setCircleRadius(10f);
        diastolicDataSet.setValueTextSize(10f);


        LineDataSet pulseDataSet = new LineDataSet(pulseLineEntries1, getResources().getString(R.string.heartRate1));
        pulseDataSet.setDrawValues(false);
        pulseDataSet.setValueFormatter(new MyValueFormatter());
        pulseDataSet.setColor(Color.parseColor("#078576"));
        pulseDataSet.setCircleColors(pulseColors);
        pulseDataSet.setValueTextColors(colorsText);
        pulseDataSet.setDrawCircles(true);
        pulseDataSet.setDrawCircleHole(false);
        pulseDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        pulseDataSet.setDrawHighlightIndicators(false);
        pulseDataSet.setLineWidth(3f);
        pulseDataSet.setCircleRadius(10f);
        pulseDataSet.setValueTextSize(10f);

        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(systolicDataSet); // add the datasets
        dataSets.add(diastolicDataSet);
        dataSets.add(pulseDataSet);

        // create a data object with the datasets
        LineData data = new LineData(xVals, dataSets);

        lineChartSettings();

        // set data
        lineChart.setData(data);
        lineChart.invalidate(); // refresh
    }

    /**
     * Grouped bars: three data sets share the x labels, zeroed and transparent on flag-0 days. Bar
     * spacing is 5% here against 30% in the single-series bar charts.
     */
    private void showBloodPressureBarChart() {
        colorsText = new ArrayList<Integer>();
        ArrayList<BarEntry> systolicEntries = new ArrayList<BarEntry>();
        ArrayList<BarEntry> diastolicEntries = new ArrayList<BarEntry>();
        ArrayList<BarEntry> pulseEntries = new ArrayList<BarEntry>();
        ArrayList<String> labels = new ArrayList<String>();
        List<Integer> systolicColors = new ArrayList<Integer>();
        List<Integer> diastolicColors = new ArrayList<Integer>();
        List<Integer> pulseColors = new ArrayList<Integer>();

        for (int i = 0; i < dateReadingList.size(); i++) {

            DateValues dm = dateReadingList.get(i);
            int dataFlag = dm.getDataFlag();
            double value1 = dm.getDailySystolicAverage();
            double value2 = dm.getDailyDiastolicAverage();
            double value3 = dm.getDailyPulseAverage();

            if (dataFlag == 0) {
                value1 = 0;
                value2 = 0;
                value3 = 0;
            }

            systolicEntries.add(new BarEntry((float) value1, i));
            diastolicEntries.add(new BarEntry((float) value2, i));
            pulseEntries.add(new BarEntry((float) value3, i));
            labels.add(parseDate(dm.getDateValue()));

            systolicColors.add((dataFlag == 1 ? ColorTemplate.rgb("#422C88") : 0));
            diastolicColors.add((dataFlag == 1 ? ColorTemplate.rgb("#C25608") : 0));
            pulseColors.add((dataFlag == 1 ? ColorTemplate.rgb("#078576") : 0));
            colorsText.add((dataFlag == 1 ? ColorTemplate.rgb("#000000") : 0));
        }

        // create a dataset and give it a type
        BarDataSet set1 = new BarDataSet(systolicEntries, getResources().getString(R.string.systolic));
        set1.setDrawValues(false);
        set1.setValueFormatter(new MyValueFormatter());
        set1.setValueTextSize(10f);
        set1.setHighLightColor(Color.YELLOW);
        set1.setBarSpacePercent(5f);
        set1.setColors(systolicColors);
        set1.setValueTextColors(colorsText);


        BarDataSet set2 = new BarDataSet(diastolicEntries, getResources().getString(R.string.diastolic));
        set2.setDrawValues(false);
        set2.setValueFormatter(new MyValueFormatter());
        set2.setValueTextSize(10f);
        set2.setBarSpacePercent(5f);
        set2.setHighLightColor(Color.YELLOW);
        set2.setColors(diastolicColors);
        set2.setValueTextColors(colorsText);

        BarDataSet set3 = new BarDataSet(pulseEntries, getResources().getString(R.string.heartRate1));
        set3.setDrawValues(false);
        set3.setValueFormatter(new MyValueFormatter());
        set3.setValueTextSize(10f);
        set3.setBarSpacePercent(5f);
        set3.setHighLightColor(Color.YELLOW);
        set3.setColors(pulseColors);
        set3.setValueTextColors(colorsText);

        ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
        dataSets.add(set1); // add the data-sets
        dataSets.add(set2);
        dataSets.add(set3);

        // create a data object with the data-sets
        BarData data = new BarData(labels, dataSets);

        barChartSettings();

        // set data
        barChart.setData(data);

        // On phones the visible x range is capped at 26, and horizontal scaling is turned off
        // after the data is set.
        if (!getResources().getBoolean(R.bool.isTab))
            barChart.setVisibleXRangeMaximum(26);
        barChart.setScaleXEnabled(false);
        barChart.invalidate(); // refresh
    }

    /**
     * Same as showLineChart but reads getDailyOxygenAverage and labels the set "Oxygen"; the pulse
     * averages downloaded with oxygen are not plotted.
     */
    private void showBloodOxygenLineChart() {

        List<Entry> lineEntries = new ArrayList<Entry>();
        ArrayList<String> xVals = new ArrayList<String>();
        colors = new ArrayList<Integer>();
        colorsText = new ArrayList<Integer>();

        for (int i = 0; i < dateReadingList.size(); i++) {

            DateValues dm = dateReadingList.get(i);
            double value = dm.getDailyOxygenAverage();
            if (value == 0) {
                value = firstReading;
            }
            lineEntries.add(new Entry((float) value, i, dm.getDataFlag()));
            xVals.add(parseDate(dm.getDateValue()));

            int dataFlag = dm.getDataFlag();
            colors.add((dataFlag == 1 ? ColorTemplate.rgb("#C25608") : 0));
            colorsText.add((dataFlag == 1 ? ColorTemplate.rgb("#000000") : 0));

        }

        LineDataSet dataSetA = new LineDataSet(lineEntries, "Oxygen");
        dataSetA.setDrawValues(false);
        dataSetA.setValueFormatter(new MyValueFormatter());

        dataSetA.setColor(Color.parseColor("#C25608"));
        dataSetA.setCircleColors(colors);
        dataSetA.setValueTextColors(colorsText);
        dataSetA.setDrawCircles(true);
        dataSetA.setDrawCircleHole(false);
        dataSetA.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        dataSetA.setDrawHighlightIndicators(false);
        dataSetA.setLineWidth(3f);
        dataSetA.setCircleRadius(10f);
        dataSetA.setValueTextSize(10f);

        LineData data = new LineData(xVals, dataSetA);

        lineChartSettings();

        lineChart.setData(data);
        lineChart.setVisibleYRangeMaximum(myData.getHighestValue() + 50, YAxis.AxisDependency.LEFT);

        lineChart.invalidate(); // refresh
    }

    /**
     * Oxygen counterpart of showBarChart: daily oxygen averages, zeroed and transparent on flag-0
     * days, seven values in view on phones.
     */
    private void showBloodOxygenBarChart() {
        colors = new ArrayList<Integer>();
        colorsText = new ArrayList<Integer>();
        ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
        ArrayList<String> labels = new ArrayList<String>();

        for (int i = 0; i < dateReadingList.size(); i++) {

            DateValues dm = dateReadingList.get(i);
            int dataFlag = dm.getDataFlag();
            double value = dm.getDailyOxygenAverage();

            if (dataFlag == 0) {
                value = 0;
            }

            entries.add(new BarEntry((float) value, i));
            labels.add(parseDate(dm.getDateValue()));

            colors.add((dataFlag == 1 ? ColorTemplate.rgb("#C25608") : 0));
            colorsText.add((dataFlag == 1 ? ColorTemplate.rgb("#000000") : 0));
        }

        BarDataSet dataSet = new BarDataSet(entries, "Oxygen");    // create a dataset and give it a type
        dataSet.setDrawValues(false);
        dataSet.setValueFormatter(new MyValueFormatter());
        dataSet.setValueTextSize(10f);
        dataSet.setColors(colors);
        dataSet.setValueTextColors(colorsText);
        dataSet.setBarSpacePercent(30f);
        dataSet.setHighLightColor(Color.YELLOW);

        BarData data = new BarData(labels, dataSet);

        barChartSettings();

        barChart.setData(data); // set the data and list of labels into chart

        if (!getResources().getBoolean(R.bool.isTab))
            barChart.setVisibleXRangeMaximum(7);
        barChart.invalidate(); // refresh

    }

    /**
     * Configures the line chart for the loaded vital. It must run after the lists are filled: the
     * tap listener indexes dateReadingList by the entry's x index, and the new marker view is
     * built from the current lists and the chart's present height. Axis bounds come from myData's
     * highest and lowest values, with limit lines chosen by vitalClickFlag.
     */
    private void lineChartSettings() {

        lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                // Chart builders add entries in list order with i as x index, so the index maps
                // straight back to dateReadingList. Taps on flag-0 days are not tracked.
                int index = e.getXIndex();
                DateValues dm = dateReadingList.get(index);
                if (dm.getDataFlag() == 1) {
                    globalClass.appTracking(pageName, "Clicking on a dot in the line graph");
                }
            }

            @Override
            public void onNothingSelected() {

            }
        });

        // disable scaling
        lineChart.setScaleEnabled(false);
        // no description text
        lineChart.setDescription("");
        lineChart.setExtraRightOffset(0f);
        lineChart.setExtraTopOffset(30f);

        // REMOVE LEGEND
        Legend l = lineChart.getLegend();
        // Only blood pressure shows a legend, because only it draws more than one line.
        if (vitalClickFlag.equals("pressure")) {
            l.setEnabled(true);
        } else {
            l.setEnabled(false);
        }

        // Info Windown Creation
        appClass.isMydataPopupShowing = true;
        // The chart height is read at this moment; before the chart is laid out, getHeight returns
        // 0.
        mv = new MyMarkerView(MyDataActivity.this, layout_mydata, R.layout.marker, dateReadingList, weightReadigList,
                vitalClickFlag, lineChart.getHeight(), "line", this);
        // set the marker to the chart
        lineChart.setMarkerView(mv);

        YAxis leftAxis = lineChart.getAxisLeft();

        //Pasing limit values
        leftAxis.setAxisMaxValue(myData.getHighestValue()); // limit + highest
        leftAxis.setAxisMinValue(myData.getLowestValue()); // lowest
        leftAxis.setLabelCount(1, true);

        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setZeroLineColor(Color.parseColor("#000000"));
        leftAxis.setGridColor(Color.parseColor("#45a4d2"));
        leftAxis.setGridLineWidth(4f);
        leftAxis.enableGridDashedLine(9, 9, 4);
        leftAxis.setDrawZeroLine(false);

        leftAxis.removeAllLimitLines();
        leftAxis.setTextColor(Color.parseColor("#000000"));

        // Pressure gets only the grey bound lines; oxygen, weight and the rest add blue min and
        // max lines when those values exist.
        if (vitalClickFlag.equals("pressure")) {
            pressureLimitLine(leftAxis);
        } else if (vitalClickFlag.equals("oxygen")) {
            oxygenLimitLine(leftAxis);
        } else if (vitalClickFlag.equals("weight")) {
            weightLimitLine(leftAxis);
        } else {
            commonLimitLine(leftAxis);
        }

        lineChart.getAxisRight().setEnabled(false);

        XAxis x = lineChart.getXAxis();
        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        x.setDrawGridLines(false);
        x.setDrawAxisLine(false);
        x.setSpaceBetweenLabels(1);
        x.setLabelsToSkip(0);
        // The x axis starts at -1, so the first day's point sits one step in from the left edge.
        x.setAxisMinValue(-1f);
        x.setTextColor(Color.parseColor("#000000"));
    }

    /**
     * Bar counterpart of lineChartSettings, with the same listener, marker, bounds and limit-line
     * choice. For blood pressure it sets a custom legend of three fixed colours and labels
     * matching the three grouped bar sets.
     */
    private void barChartSettings() {
        barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                // As with the line chart, the bar's x index is its position in dateReadingList;
                // only flagged days are tracked.
                int index = e.getXIndex();
                DateValues dm = dateReadingList.get(index);
                if (dm.getDataFlag() == 1) {
                    globalClass.appTracking(pageName, "Clicking on a bar in the bar graph");
                }
            }

            @Override
            public void onNothingSelected() {

            }
        });

        // disable scalling
        barChart.setScaleEnabled(false);
        // no description text
        barChart.setDescription("");
        // Extra right padding keeps the last bar and its label clear of the chart edge.
        barChart.setExtraRightOffset(20f);

        // REMOVE LEGEND and Set Custom
        Legend l = barChart.getLegend();
        if (vitalClickFlag.equals("pressure")) {
            ArrayList<String> labels = new ArrayList<String>();
            labels.add(getResources().getString(R.string.systolic));
            labels.add(getResources().getString(R.string.diastolic));
            labels.add(getResources().getString(R.string.heartRate1));

            List<Integer> colors2 = new ArrayList<Integer>();
            colors2.add(ColorTemplate.rgb("#422C88"));
            colors2.add(ColorTemplate.rgb("#C25608"));
            colors2.add(ColorTemplate.rgb("#078576"));

            l.setCustom(colors2, labels);
            l.setEnabled(true);
        } else {
            l.setEnabled(false);
        }

        // Info Windown Creation
        appClass.isMydataPopupShowing = true;
        mv = new MyMarkerView(MyDataActivity.this, layout_mydata, R.layout.marker, dateReadingList, weightReadigList,
                vitalClickFlag, barChart.getHeight(), "bar", this);
        // set the marker to the chart
        barChart.setMarkerView(mv);

        YAxis leftAxis = barChart.getAxisLeft();

        //Pasing limit values
        leftAxis.setAxisMaxValue(myData.getHighestValue()); // limit + highest
        leftAxis.setAxisMinValue(myData.getLowestValue()); // lowest
        leftAxis.setLabelCount(1, true);

        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setGridColor(Color.parseColor("#45a4d2"));

        leftAxis.removeAllLimitLines();

        if (vitalClickFlag.equals("pressure")) {
            pressureLimitLine(leftAxis);
        } else if (vitalClickFlag.equals("oxygen")) {
            oxygenLimitLine(leftAxis);
        } else if (vitalClickFlag.equals("weight")) {
            weightLimitLine(leftAxis);
        } else {
            commonLimitLine(leftAxis);
        }

        barChart.getAxisRight().setEnabled(false);

        XAxis x = barChart.getXAxis();
        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        x.setDrawGridLines(false);
        x.setDrawAxisLine(false);
        x.setSpaceBetweenLabels(1);
        x.setLabelsToSkip(0);
        x.setAxisMinValue(-1f);
    }

    // Month and Date formatting
    public String parseDate(String inputDate) {

        // Turns "MM/dd/yyyy" into a short axis label. The date is reformatted as weekday and day,
        // "E dd", in the default locale, then rebuilt from the first two characters plus
        // everything from the space on.
        SimpleDateFormat simpleformat = new SimpleDateFormat("MM/dd/yyyy");
        SimpleDateFormat finalDate = new SimpleDateFormat("E dd");
        String returnDate = "";

        try {
            // Format Date
            Date dDate = simpleformat.parse(inputDate);
            String FinalDate = finalDate.format(dDate);

            // Month and Date separate
            String month = FinalDate.substring(0, 2);
            String date = FinalDate.substring(
                    FinalDate.indexOf(" "), FinalDate.length());
            returnDate = month + " " + date;

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return returnDate;

    }

    /**
     * Used for temperature and glucose. Adds blue min and max lines from myData, rounded, when
     * either is non-zero, and always adds grey dashed lines at the axis highest and lowest bounds.
     */
    private void commonLimitLine(YAxis leftAxis) {

        if ((myData.getMinValue() != 0) || (myData.getMaxValue() != 0)) {
            LimitLine ll1_ = new LimitLine((float) Util.round(myData.getMinValue()), "", getBaseContext());
            ll1_.setLineColor(Color.parseColor("#6699cc"));
            ll1_.setTextColor(Color.parseColor("#6699cc"));
            limitLineSettings(ll1_);
            ll1_.setLabel(getResources().getString(R.string.minCap) + " " + Util.round(myData.getMinValue()));
            LimitLine ll1_0 = new LimitLine((float) Util.round(myData.getMaxValue()), "", getBaseContext());
            limitLineSettings(ll1_0);
            ll1_0.setLineColor(Color.parseColor("#6699cc"));
            ll1_0.setTextColor(Color.parseColor("#6699cc"));
            ll1_0.setLabel(getResources().getString(R.string.maxCap) + " " + (float) Util.round(myData.getMaxValue()));
            leftAxis.addLimitLine(ll1_);
            leftAxis.addLimitLine(ll1_0);
        }

        //Limit line -highest
        LimitLine ll2 = new LimitLine(myData.getHighestValue(), "", getBaseContext());
        ll2.setLineWidth(3f);
        ll2.enableDashedLine(20f, 20f, 0f);
        ll2.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        ll2.setTextSize(10f);
        ll2.setLineColor(Color.parseColor("#b2b2b2"));
        ll2.setLabel("");
        // The upper bound line carries an empty label, and the lower one keeps the empty label
        // from its constructor.
        leftAxis.addLimitLine(ll2);

        //Limit line -lowest
        LimitLine ll3 = new LimitLine(myData.getLowestValue(), "", getBaseContext());
        ll3.setLineWidth(3f);
        ll3.enableDashedLine(20f, 20f, 0f);
        ll3.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        ll3.setTextSize(10f);
        ll3.setLineColor(Color.parseColor("#b2b2b2"));
        leftAxis.addLimitLine(ll3);

    }

    /**
     * Same as commonLimitLine but min and max are used unrounded; for "Kg" the weight download has
     * already rounded them.
     */
    private void weightLimitLine(YAxis leftAxis) {
        // Only for Weight
        if ((myData.getMinValue() != 0) || (myData.getMaxValue() != 0)) {
            LimitLine ll1_ = new LimitLine((float) (myData.getMinValue()), "", getBaseContext());
            ll1_.setLineColor(Color.parseColor("#6699cc"));
            ll1_.setTextColor(Color.parseColor("#6699cc"));
            limitLineSettings(ll1_);
            ll1_.setLabel(getResources().getString(R.string.minCap) + " " + (myData.getMinValue()));
            LimitLine ll1_0 = new LimitLine((float) (myData.getMaxValue()), "", getBaseContext());
            limitLineSettings(ll1_0);
            ll1_0.setLineColor(Color.parseColor("#6699cc"));
            ll1_0.setTextColor(Color.parseColor("#6699cc"));
            ll1_0.setLabel(getResources().getString(R.string.maxCap) + " " + (float) (myData.getMaxValue()));
            leftAxis.addLimitLine(ll1_);
            leftAxis.addLimitLine(ll1_0);

        }

        //Limit line -highest
        LimitLine ll2 = new LimitLine(myData.getHighestValue(), "", getBaseContext());
        ll2.setLineWidth(3f);
        ll2.enableDashedLine(20f, 20f, 0f);
        ll2.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        ll2.setTextSize(10f);
        ll2.setLineColor(Color.parseColor("#b2b2b2"));
        ll2.setLabel("");
        leftAxis.addLimitLine(ll2);

        //Limit lip -lowest
        LimitLine ll3 = new LimitLine(myData.getLowestValue(), "", getBaseContext());
        ll3.setLineWidth(3f);
        ll3.enableDashedLine(20f, 20f, 0f);
        ll3.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        ll3.setTextSize(10f);
        ll3.setLineColor(Color.parseColor("#b2b2b2"));
        leftAxis.addLimitLine(ll3);
    }


    /**
     * Blood pressure gets only the grey dashed lines at the upper and lower axis bounds; no min or
     * max lines are drawn.
     */
    private void pressureLimitLine(YAxis leftAxis) {

        //Limit
        LimitLine ll2 = new LimitLine(myData.getHighestValue(), "", getBaseContext());
        ll2.setLineWidth(3f);
        ll2.enableDashedLine(20f, 20f, 0f);
        ll2.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        ll2.setTextSize(10f);
        ll2.setLineColor(Color.parseColor("#b2b2b2"));
        leftAxis.addLimitLine(ll2);

        LimitLine ll3 = new LimitLine(myData.getLowestValue(), "", getBaseContext());
        ll3.setLineWidth(3f);
        ll3.enableDashedLine(20f, 20f, 0f);
        ll3.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        ll3.setTextSize(10f);
        ll3.setLineColor(Color.parseColor("#b2b2b2"));
        leftAxis.addLimitLine(ll3);
    }

    /**
     * Like commonLimitLine but with the oxygen min and max values; the bounds still come from the
     * generic highest and lowest values the oxygen download set.
     */
    private void oxygenLimitLine(YAxis leftAxis) {

        // Oyxgen
        if ((myData.getOxygenMinValue() != 0) || (myData.getOxygenMaxValue() != 0)) {
            LimitLine ll1_ = new LimitLine((float) Util.round(myData.getOxygenMinValue()), "", getBaseContext());
            limitLineSettings(ll1_);
            ll1_.setLineColor(Color.parseColor("#6699cc"));
            ll1_.setTextColor(Color.parseColor("#6699cc"));
            ll1_.setLabel(getResources().getString(R.string.minCap) + " " + Util.round(myData.getOxygenMinValue()));
            LimitLine ll1_0 = new LimitLine((float) Util.round(myData.getOxygenMaxValue()), "", getBaseContext());
            limitLineSettings(ll1_0);
            ll1_0.setLineColor(Color.parseColor("#6699cc"));
            ll1_0.setTextColor(Color.parseColor("#6699cc"));
            ll1_0.setLabel(getResources().getString(R.string.maxCap) + " " + (float) Util.round(myData.getOxygenMaxValue()));
            leftAxis.addLimitLine(ll1_);
            leftAxis.addLimitLine(ll1_0);
        }

        //Limit line highest
        LimitLine ll2 = new LimitLine(myData.getHighestValue(), "", getBaseContext());
        ll2.setLineWidth(3f);
        ll2.enableDashedLine(20f, 20f, 0f);
        ll2.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        ll2.setTextSize(10f);
        ll2.setLineColor(Color.parseColor("#b2b2b2"));
        leftAxis.addLimitLine(ll2);

        //Limit line lowest
        LimitLine ll3 = new LimitLine(myData.getLowestValue(), "", getBaseContext());
        ll3.setLineWidth(3f);
        ll3.enableDashedLine(20f, 20f, 0f);
        ll3.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        ll3.setTextSize(10f);
        ll3.setLineColor(Color.parseColor("#b2b2b2"));
        leftAxis.addLimitLine(ll3);
    }

    /**
     * Shared style for min and max lines: shorter dashes and larger text than the grey bound
     * lines. Callers set colours and labels separately.
     */
    private void limitLineSettings(LimitLine ll1) {

        ll1.setLineWidth(3f);
        ll1.enableDashedLine(10f, 10f, 0f);
        ll1.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        ll1.setTextSize(16f);

    }

    /**
     * Builds the table data from flagged days only, each day's readings reversed, then fills one
     * to three list columns. On tablets more than 14 days use three columns and more than 7 use
     * two; phones always use one.
     */
    private void tableChartMobile_Tab_Handling() {
        HashMap<String, ArrayList<DailyReadingValues>> weightReadigListTemp2 = new HashMap<String, ArrayList<DailyReadingValues>>();
        // Only days that have readings, with each day's readings in reverse order
        ArrayList<DateValues> dateReadingListTemp2 = new ArrayList<DateValues>();

        int z = 0;
        for (int i = 0; i < dateReadingList.size(); i++) {
            DateValues dm = dateReadingList.get(i);
            if (dm.getDataFlag() == 1) {
                // z always equals the list's size here, so add(z, dm) appends and server order is
                // kept.
                dateReadingListTemp2.add(z, dm);
                ArrayList<DailyReadingValues> assessmentL = weightReadigList.get(dm.getDateValue());
                ArrayList<DailyReadingValues> assessmentL2 = new ArrayList<DailyReadingValues>();
                // Reverses the day's readings, so readings a, b, c are listed as c, b, a.
                for(int a=assessmentL.size()-1;a>=0;--a){
                    DailyReadingValues drvML = assessmentL.get(a);
                    assessmentL2.add(drvML);
                }
                weightReadigListTemp2.put(dm.getDateValue(), assessmentL2);
                z++;
            }
        }

        if (getResources().getBoolean(R.bool.isTab)) {
            // Example with 20 flagged days: the first adapter gets all 20, the second the first
            // 13, and the third the first 6.
            if(dateReadingListTemp2.size() > 14){
                layout_tableCharRecycler1.setVisibility(View.VISIBLE);
                layout_tableCharRecycler2.setVisibility(View.VISIBLE);
                layout_tableCharRecycler3.setVisibility(View.VISIBLE);
                TableChartExpandedListAdapter1 recyclerAdapter1 = new TableChartExpandedListAdapter1(weightReadigListTemp2, dateReadingListTemp2, vitalClickFlag, false, getBaseContext());
                tableChartRecyclerView1.setAdapter(recyclerAdapter1);

                ArrayList<DateValues> dateReadingListTemp3 = new ArrayList<DateValues>();
                for(int b=0;b<dateReadingListTemp2.size()-7;++b){
                    DateValues dmm = dateReadingListTemp2.get(b);
                    dateReadingListTemp3.add(dmm);
                }
                TableChartExpandedListAdapter2 recyclerAdapter2 = new TableChartExpandedListAdapter2(weightReadigListTemp2, dateReadingListTemp3, vitalClickFlag, false, getBaseContext());
                tableChartRecyclerView2.setAdapter(recyclerAdapter2);

                ArrayList<DateValues> dateReadingListTemp4 = new ArrayList<DateValues>();
                for(int c=0;c<dateReadingListTemp2.size()-14;++c){
                    DateValues dmc = dateReadingListTemp2.get(c);
                    dateReadingListTemp4.add(dmc);
                }
                TableChartExpandedListAdapter3 recyclerAdapter3 = new TableChartExpandedListAdapter3(weightReadigListTemp2, dateReadingListTemp4, vitalClickFlag, false, getBaseContext());
                tableChartRecyclerView3.setAdapter(recyclerAdapter3);
            }
            else if(dateReadingListTemp2.size() > 7){
                layout_tableCharRecycler1.setVisibility(View.VISIBLE);
                layout_tableCharRecycler2.setVisibility(View.VISIBLE);
                layout_tableCharRecycler3.setVisibility(View.GONE);
                TableChartExpandedListAdapter1 recyclerAdapter1 = new TableChartExpandedListAdapter1(weightReadigListTemp2, dateReadingListTemp2, vitalClickFlag, false, getBaseContext());
                tableChartRecyclerView1.setAdapter(recyclerAdapter1);

                ArrayList<DateValues> dateReadingListTemp3 = new ArrayList<DateValues>();
                for(int b=0;b<dateReadingListTemp2.size()-7;++b){
                    DateValues dmm = dateReadingListTemp2.get(b);
                    dateReadingListTemp3.add(dmm);
                }
                TableChartExpandedListAdapter2 recyclerAdapter2 = new TableChartExpandedListAdapter2(weightReadigListTemp2, dateReadingListTemp3, vitalClickFlag, false, getBaseContext());
                tableChartRecyclerView2.setAdapter(recyclerAdapter2);
            }
            else {
                layout_tableCharRecycler1.setVisibility(View.VISIBLE);
                layout_tableCharRecycler2.setVisibility(View.GONE);
                layout_tableCharRecycler3.setVisibility(View.GONE);
                TableChartExpandedListAdapter1 recyclerAdapter1 = new TableChartExpandedListAdapter1(weightReadigListTemp2, dateReadingListTemp2, vitalClickFlag, false, getBaseContext());
                tableChartRecyclerView1.setAdapter(recyclerAdapter1);
            }
        } else {
            layout_tableCharRecycler1.setVisibility(View.VISIBLE);
            layout_tableCharRecycler2.setVisibility(View.GONE);
            layout_tableCharRecycler3.setVisibility(View.GONE);
            TableChartExpandedListAdapter1 recyclerAdapter1 = new TableChartExpandedListAdapter1(weightReadigListTemp2, dateReadingListTemp2, vitalClickFlag, false, getBaseContext());
            tableChartRecyclerView1.setAdapter(recyclerAdapter1);
        }
	}

    /**
     * Formats chart values with grouping and one decimal, so 1234.56 becomes "1,234.6" and 5
     * becomes "5.0". Every data set gets it, though each also turns value drawing off.
     */
    public class MyValueFormatter implements ValueFormatter {

        private DecimalFormat mFormat;

        public MyValueFormatter() {
            mFormat = new DecimalFormat("###,###,##0.0");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                                        ViewPortHandler viewPortHandler) {
            return mFormat.format(value);
        }
    }

    // BlodGlucose Values
    private class DownloadBloodGlucoseData extends AsyncTask<String, Void, String> {
        /**
         * Progress dialog owned by this task, shown in onPreExecute and dismissed in
         * onPostExecute.
         */
        ProgressDialog progressDialog;

        @Override
        protected void onPostExecute(String response) {
            progressDialog.dismiss();
            if (response.equalsIgnoreCase("AuthenticationError")) {

                SharedPreferences errorMessage = getSharedPreferences("ERROR_MSG", 0);
                String msg = errorMessage.getString("msg_authentication_error_1", "-1");
                Toast.makeText(MyDataActivity.this.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                logoutClick();
            } else {
                if (response.equals(""))
                    Toast.makeText(MyDataActivity.this.getApplicationContext(), getResources().getString(R.string.noVitals), Toast.LENGTH_SHORT).show();
                else {
                    // A non-empty response with no parsed days gives the no-vitals toast instead
                    // of empty charts. Otherwise glucoseAllClick runs with allFlag 0 to build the
                    // unfiltered lists without drawing, and modeSelection then draws once in the
                    // current mode.
                    if (dateReadingList.size() > 0) {

                        allFlag = 0;
                        glucoseAllClick();

                        modeSelection();
                    } else {
                        Toast.makeText(MyDataActivity.this.getApplicationContext(), getResources().getString(R.string.noVitals), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {

            // New glucose source lists for this download; the filters read only these.
            glucoseDateReadingList = new ArrayList<DateValues>();
            glucoseReadingList = new HashMap<String, ArrayList<DailyReadingValues>>();

            try {
                progressDialog = new ProgressDialog(MyDataActivity.this, R.style.MyTheme);
                progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.cutomdialog));
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
            } catch (Exception e) {
                Log.i("Exception", "Exception in ProgressDialog.show");
            }
        }

        @Override
        protected String doInBackground(String... url) {

            // firstReading is reset before parsing so a value from the previous vital cannot leak
            // into this chart.
            firstReading = 0;
            String getResponse = "";
            try {

                Log.e("DROID", "patient details url" + serviceUrl + "/droid_website/mob_get_tpm_blood_glucose.ashx");
                getResources().getString(R.string.version);

                // Util.connect sends the token and patient id under these parameter names. A null
                // response leaves getResponse empty, which onPostExecute reports as no vitals.
                HttpResponse httpResponse =
                        Util.connect(serviceUrl + "/droid_website/mob_get_tpm_blood_glucose.ashx",
                                new String[]{"authentication_token", "patient_id"},
                                new String[]{token, patientId});
                if (httpResponse != null) {
                    getResponse = Util.readStream(httpResponse.getEntity().getContent());
                    JSONObject jsonVitalData = new JSONObject(getResponse);   //gives the whole json response data
                    // The auth marker string is returned as is, and onPostExecute matches it
                    // ignoring case.
                    if (jsonVitalData.optString("mob_response").equals("AuthenticationError")) {
                        return jsonVitalData.optString("mob_response");
                    } else {

                        // org.json's optDouble gives NaN for a missing key, so absent summary
                        // values become NaN rather than 0.
                        myData.setMinValue(jsonVitalData.optDouble("min_value"));
                        myData.setMaxValue(jsonVitalData.optDouble("max_value"));
                        myData.setAvgValue(jsonVitalData.optDouble("average_value"));
                        myData.setUnit(jsonVitalData.optString("unit"));

                        // Axis bounds come from the wider of the configured min/max and the actual
                        // highest/lowest readings, plus a margin. Example: max 180, highest 210,
                        // min 70, lowest 65 give 225 and 50.
                        int[] limit = calculateLimitRange(jsonVitalData.optDouble("max_value"), jsonVitalData.optDouble("highest_value"), jsonVitalData.optDouble("min_value"), jsonVitalData.optDouble("lowest_value"));

                        myData.setHighestValue(limit[0]);
                        myData.setLowestValue(limit[1]);

                        JSONArray jsonReadingValues = jsonVitalData.getJSONArray("readings");

                        //Hadling Valid first Reading
                        int firstReading_status = 0;

                        for (int i = 0; i < jsonReadingValues.length(); i++) {

                            JSONObject jsonReading = jsonReadingValues.getJSONObject(i);
                            ArrayList<DailyReadingValues> readingList = new ArrayList<DailyReadingValues>();
                            JSONArray jsonDayTime = jsonReading.getJSONArray("day_time");

                            for (int j = 0; j < jsonDayTime.length(); j++) {

                                DailyReadingValues drv = new DailyReadingValues();
                                JSONObject object = jsonDayTime.getJSONObject(j);
                                drv.setTime(object.optString("time"));
                                drv.setValue(object.optDouble("value"));
                                drv.setMeal(object.optString("meal"));
                                readingList.add(drv);

                            }
                            String date = jsonReading.optString("date");
                            double avg_day_value = jsonReading.optDouble("avg_day_value");
                            int flg = jsonReading.optInt("flag");

                            //To skip a zero value from linechart and average score start
                            if (firstReading_status == 0) {
                                firstReading = avg_day_value;
                                if (firstReading > 0) {
                                    firstReading_status = 1;
                                }
                            }

                            DateValues dm = new DateValues();
                            dm.setDateValue(date);
                            dm.setDailyAverage(avg_day_value);
                            dm.setDataFlag(flg);

                            // The working lists and the glucose source lists hold the very same
                            // DateValues and reading-list objects.
                            dateReadingList.add(dm);
                            weightReadigList.put(date, readingList);

                            // Add to glucose list also
                            glucoseDateReadingList.add(dm);
                            glucoseReadingList.put(date, readingList);

                        }

                    }
                }

            } catch (Exception e) {
                // Any failure in the network, stream or JSON step ends as an empty response. The
                // lists may already hold the days parsed before the failure.
                e.printStackTrace();
                getResponse = "";
            }

            return getResponse;
        }

    }

    // Blood Oxygen and Pulse
    private class DownloadBloodOxygenData extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;

        @Override
        protected void onPostExecute(String response) {
            progressDialog.dismiss();
            // Unlike the glucose task, a non-empty response goes straight to modeSelection even
            // when no days were parsed.
            if (response.equalsIgnoreCase("AuthenticationError")) {

                SharedPreferences errorMessage = getSharedPreferences("ERROR_MSG", 0);
                String msg = errorMessage.getString("msg_authentication_error_1", "-1");
                Toast.makeText(MyDataActivity.this.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                logoutClick();
            } else {
                if (response.equals(""))
                    Toast.makeText(MyDataActivity.this.getApplicationContext(), getResources().getString(R.string.noVitals), Toast.LENGTH_SHORT).show();
                else {
                    modeSelection();
                }
            }
        }

        @Override
        protected void onPreExecute() {

            try {
                progressDialog = new ProgressDialog(MyDataActivity.this, R.style.MyTheme);
                progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.cutomdialog));
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
            } catch (Exception e) {
                Log.i("Exception", "Exception in ProgressDialog.show");
            }
        }

        @Override
        protected String doInBackground(String... url) {

            firstReading = 0;
            String getResponse = "";
            try {

                Log.e("DROID", "patient details url" + serviceUrl + "/droid_website/mob_get_tpm_blood_oxygen.ashx");
                getResources().getString(R.string.version);

                HttpResponse httpResponse =
                        Util.connect(serviceUrl + "/droid_website/mob_get_tpm_blood_oxygen.ashx",
                                new String[]{"authentication_token", "patient_id"},
                                new String[]{token, patientId});
                if (httpResponse != null) {
                    getResponse = Util.readStream(httpResponse.getEntity().getContent());
                    JSONObject jsonVitalData = new JSONObject(getResponse);
                    if (jsonVitalData.optString("mob_response").equals("AuthenticationError")) {
                        return jsonVitalData.optString("mob_response");
                    } else {

                        // Oxygen and pulse summaries both arrive in this reply; only the oxygen
                        // ones feed the oxygen limit lines.
                        myData.setOxygenMinValue(jsonVitalData.optDouble("oxygen_min_value"));
                        myData.setOxygenMaxValue(jsonVitalData.optDouble("oxygen_max_value"));

                        myData.setOxygenAvgValue(jsonVitalData.optDouble("avg_oxygen"));

                        myData.setPulseMinValue(jsonVitalData.optDouble("pulse_min_value"));
                        myData.setPulseMaxValue(jsonVitalData.optDouble("pulse_max_value"));

                        myData.setPulseAvgValue(jsonVitalData.optDouble("avg_pulse"));

                        myData.setUnit(jsonVitalData.optString("unit"));

                        // Axis bounds use the oxygen values only; pulse values do not widen the
                        // axis.
                        int[] limit = calculateLimitRange(jsonVitalData.optDouble("oxygen_max_value"),
                                jsonVitalData.optDouble("highest_oxygen"),
                                jsonVitalData.optDouble("oxygen_min_value"),
                                jsonVitalData.optDouble("lowest_oxygen"));

                        myData.setHighestValue(limit[0]);
                        myData.setLowestValue(limit[1]);

                        JSONArray jsonReadingValues = jsonVitalData.getJSONArray("readings");

                        //Hadling Valid first Reading
                        int firstReading_status = 0;

                        for (int i = 0; i < jsonReadingValues.length(); i++) {

                            JSONObject jsonReading = jsonReadingValues.getJSONObject(i);
                            ArrayList<DailyReadingValues> readingList = new ArrayList<DailyReadingValues>();
                            JSONArray jsonDayTime = jsonReading.getJSONArray("day_time");

                            for (int j = 0; j < jsonDayTime.length(); j++) {

                                DailyReadingValues drv = new DailyReadingValues();
                                JSONObject object = jsonDayTime.getJSONObject(j);
                                drv.setTime(object.optString("time"));
                                // Pulse is read as an int; a missing key gives 0.
                                drv.setPulseValue(object.optInt("pulse"));
                                drv.setOxygenValue(object.optDouble("oxygen"));
                                readingList.add(drv);

                            }

                            String date = jsonReading.optString("date");
                            double avg_oxygen_day = jsonReading.optDouble("avg_oxygen_day");
                            double avg_pulse_day = jsonReading.optDouble("avg_pulse_day");
                            int flg = jsonReading.optInt("flag");

                            //To skip a zero value from linechart and average score start
                            if (firstReading_status == 0) {
                                // The fallback for zero days is the first positive daily oxygen
                                // average.
                                firstReading = avg_oxygen_day;
                                if (firstReading > 0) {
                                    firstReading_status = 1;
                                }
                            }
                            DateValues dm = new DateValues();
                            dm.setDateValue(date);
                            dm.setDailyOxygenAverage(avg_oxygen_day);
                            dm.setDailyPulseAverage(avg_pulse_day);
                            dm.setDataFlag(flg);

                            dateReadingList.add(dm);
                            weightReadigList.put(date, readingList);

                        }

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                getResponse = "";
            }

            return getResponse;
        }
    }

    // Blood Pressure
    private class DownloadBloodPressureData extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;

        @Override
        protected void onPostExecute(String response) {
            progressDialog.dismiss();
            // Same handling as the other non-glucose tasks: auth error logs out, empty means no
            // vitals, anything else redraws in the current mode.
            if (response.equalsIgnoreCase("AuthenticationError")) {

                SharedPreferences errorMessage = getSharedPreferences("ERROR_MSG", 0);
                String msg = errorMessage.getString("msg_authentication_error_1", "-1");
                Toast.makeText(MyDataActivity.this.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                logoutClick();
            } else {
                if (response.equals(""))
                    Toast.makeText(MyDataActivity.this.getApplicationContext(), getResources().getString(R.string.noVitals), Toast.LENGTH_SHORT).show();
                else {
                    modeSelection();
                }
            }
        }

        @Override
        protected void onPreExecute() {

            try {
                progressDialog = new ProgressDialog(MyDataActivity.this, R.style.MyTheme);
                progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.cutomdialog));
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
            } catch (Exception e) {
                Log.i("Exception", "Exception in ProgressDialog.show");
            }
        }

        @Override
        protected String doInBackground(String... url) {

            // All three fallbacks are reset so a previous download cannot supply them.
            firstSysReading = 0;
            firstDiaReading = 0;
            firstPulseReading = 0;
            String getResponse = "";
            try {

                Log.e("DROID", "patient details url" + serviceUrl + "/droid_website/mob_get_tpm_blood_pressure.ashx");
                getResources().getString(R.string.version);

                HttpResponse httpResponse =
                        Util.connect(serviceUrl + "/droid_website/mob_get_tpm_blood_pressure.ashx",
                                new String[]{"authentication_token", "patient_id"},
                                new String[]{token, patientId});
                if (httpResponse != null) {
                    getResponse = Util.readStream(httpResponse.getEntity().getContent());
                    JSONObject jsonVitalData = new JSONObject(getResponse);
                    if (jsonVitalData.optString("mob_response").equals("AuthenticationError")) {
                        return jsonVitalData.optString("mob_response");
                    } else {

                        myData.setSystolicMinValue(jsonVitalData.optDouble("systolic_min_value"));
                        myData.setSystolicMaxValue(jsonVitalData.optDouble("systolic_max_value"));
                        myData.setSystolicAvgValue(jsonVitalData.optDouble("avg_systolic"));

                        myData.setDiastolicMinValue(jsonVitalData.optDouble("diastolic_min_value"));
                        myData.setDiastolicMaxValue(jsonVitalData.optDouble("diastolic_max_value"));
                        myData.setDiastolicAvgValue(jsonVitalData.optDouble("avg_diastolic"));

                        myData.setPulseMinValue(jsonVitalData.optDouble("pulse_min_value"));
                        myData.setPulseMaxValue(jsonVitalData.optDouble("pulse_max_value"));
                        myData.setPulseAvgValue(jsonVitalData.optDouble("avg_pulse"));

                        myData.setUnit(jsonVitalData.optString("unit"));

                        // The axis must hold all three series, so the upper bound uses the largest
                        // of the three highest values and the lower bound the smallest of the
                        // three lowest.
                        double max1 = jsonVitalData.optDouble("highest_systolic");
                        double max2 = jsonVitalData.optDouble("highest_diastolic");
                        double max3 = jsonVitalData.optDouble("highest_pulse");

                        double high = max1 >= max2 ? max1 : max2;
                        high = high < max3 ? max3 : high;

                        double min1 = jsonVitalData.optDouble("lowest_systolic");
                        double min2 = jsonVitalData.optDouble("lowest_diastolic");
                        double min3 = jsonVitalData.optDouble("lowest_pulse");

                        double low = min1 <= min2 ? min1 : min2;
                        low = low > min3 ? min3 : low;

                        double max4 = jsonVitalData.optDouble("systolic_max_value");
                        double max5 = jsonVitalData.optDouble("diastolic_max_value");
                        double max6 = jsonVitalData.optDouble("pulse_max_value");

                        double max = max4 >= max5 ? max4 : max5;

                        int countingvalue = max < max6 ? -1 : (max == max6 ? 0 : 1);
                        // With 0 for both configured limits, the bounds come only from high and
                        // low. Example: highs 180, 110, 95 and lows 100, 60, 55 give 180 and 55;
                        // the margin is 12.5, so the axis runs from 42 to 193.
                        int[] limit = calculateLimitRange(0, high, 0, low);

                        myData.setHighestValue(limit[0]);
                        myData.setLowestValue(limit[1]);

                        JSONArray jsonReadingValues = jsonVitalData.getJSONArray("readings");

                        //Hadling Valid first Reading
                        int firstReading_status = 0;

                        for (int i = 0; i < jsonReadingValues.length(); i++) {

                            JSONObject jsonReading = jsonReadingValues.getJSONObject(i);
                            ArrayList<DailyReadingValues> readingList = new ArrayList<DailyReadingValues>();
                            JSONArray jsonDayTime = jsonReading.getJSONArray("day_time");

                            for (int j = 0; j < jsonDayTime.length(); j++) {

                                DailyReadingValues drv = new DailyReadingValues();
                                JSONObject object = jsonDayTime.getJSONObject(j);
                                drv.setTime(object.optString("time"));
                                drv.setPulseValue(object.optInt("pulse"));
                                drv.setSystolicValue(object.optInt("systolic"));
                                drv.setDiastolicValue(object.optInt("diastolic"));
                                readingList.add(drv);

                            }

                            String date = jsonReading.optString("date");
                            double avg_systolic = jsonReading.optDouble("avg_systolic");
                            double avg_diastolic = jsonReading.optDouble("avg_diastolic");
                            double avg_pulse = jsonReading.optDouble("avg_pulse");
                            int flg = jsonReading.optInt("flag");

                            //To skip a zero value from linechart and average score start
                            if (firstReading_status == 0) {

                                firstSysReading = avg_systolic;
                                firstDiaReading = avg_diastolic;
                                firstPulseReading = avg_pulse;

                                if (firstSysReading > 0) {
                                    firstReading_status = 1;
                                }
                            }

                            DateValues dm = new DateValues();
                            dm.setDateValue(date);
                            dm.setDailySystolicAverage(avg_systolic);
                            dm.setDailyDiastolicAverage(avg_diastolic);
                            dm.setDailyPulseAverage(avg_pulse);

                            dm.setDataFlag(flg);

                            dateReadingList.add(dm);
                            weightReadigList.put(date, readingList);

                        }

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                getResponse = "";
            }

            return getResponse;

        }
    }

    // Temperature
    private class DownloadTemperatureData extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;

        @Override
        protected void onPostExecute(String response) {
            // Same handling as the other non-glucose tasks: auth error logs out, empty means no
            // vitals, anything else redraws in the current mode.
            progressDialog.dismiss();
            if (response.equalsIgnoreCase("AuthenticationError")) {

                SharedPreferences errorMessage = getSharedPreferences("ERROR_MSG", 0);
                String msg = errorMessage.getString("msg_authentication_error_1", "-1");
                Toast.makeText(MyDataActivity.this.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                logoutClick();
            } else {
                if (response.equals(""))
                    Toast.makeText(MyDataActivity.this.getApplicationContext(), getResources().getString(R.string.noVitals), Toast.LENGTH_SHORT).show();
                else {
                    modeSelection();
                }
            }
        }

        @Override
        protected void onPreExecute() {

            try {
                progressDialog = new ProgressDialog(MyDataActivity.this, R.style.MyTheme);
                progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.cutomdialog));
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
            } catch (Exception e) {
                Log.i("Exception", "Exception in ProgressDialog.show");
            }
        }

        @Override
        protected String doInBackground(String... url) {

            // firstReading is reset before parsing so a value from the previous vital cannot leak
            // in.
            firstReading = 0;
            String getResponse = "";
            try {

                Log.e("DROID", "patient details url" + serviceUrl + "/droid_website/mob_get_tpm_body_temperature.ashx");
                getResources().getString(R.string.version);

                HttpResponse httpResponse =
                        Util.connect(serviceUrl + "/droid_website/mob_get_tpm_body_temperature.ashx",
                                new String[]{"authentication_token", "patient_id"},
                                new String[]{token, patientId});
                if (httpResponse != null) {

                    // If reading the stream fails, getResponse stays empty; parsing an empty
                    // string then throws into the outer catch, which returns an empty response.
                    try {
                        getResponse = Util.readStream(httpResponse.getEntity().getContent());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    JSONObject jsonVitalData = new JSONObject(getResponse);
                    if (jsonVitalData.optString("mob_response").equals("AuthenticationError")) {
                        return jsonVitalData.optString("mob_response");
                    } else {

                        myData.setMinValue(jsonVitalData.optDouble("min_value"));
                        myData.setMaxValue(jsonVitalData.optDouble("max_value"));
                        myData.setAvgValue(jsonVitalData.optDouble("average_value"));

                        myData.setUnit(jsonVitalData.optString("unit"));

                        // Convert the limits to Celsius
                        if (myData.getUnit().equals("C")) {

                            if (myData.getMinValue() != 0) {
                                double temp = (myData.getMinValue() - 32) * 5 / 9;
                                myData.setMinValue(Util.round(temp));
                            } else {
                                myData.setMinValue(Util.round(myData.getMinValue()));
                            }

                            if (myData.getMaxValue() != 0) {
                                double temp = (myData.getMaxValue() - 32) * 5 / 9;
                                myData.setMaxValue(Util.round(temp));
                            } else {
                                myData.setMaxValue(Util.round(myData.getMaxValue()));
                            }

                        }

                        // The limit range uses the min and max just stored, which are converted
                        // for Celsius.
                        int[] limit = calculateLimitRange(myData.getMaxValue(), jsonVitalData.optDouble("highest_value"), myData.getMinValue(), jsonVitalData.optDouble("lowest_value"));

                        myData.setHighestValue(limit[0]);
                        myData.setLowestValue(limit[1]);

                        JSONArray jsonReadingValues = jsonVitalData.getJSONArray("readings");

                        //Hadling Valid first Reading
                        int firstReading_status = 0;

                        for (int i = 0; i < jsonReadingValues.length(); i++) {

                            JSONObject jsonReading = jsonReadingValues.getJSONObject(i);
                            ArrayList<DailyReadingValues> readingList = new ArrayList<DailyReadingValues>();
                            JSONArray jsonDayTime = jsonReading.getJSONArray("day_time");

                            for (int j = 0; j < jsonDayTime.length(); j++) {

                                DailyReadingValues drv = new DailyReadingValues();
                                JSONObject object = jsonDayTime.getJSONObject(j);
                                drv.setTime(object.optString("time"));
                                drv.setValue(object.optDouble("value"));
                                readingList.add(drv);

                            }
                            String date = jsonReading.optString("date");
                            double avg_day_value = jsonReading.optDouble("avg_day_value");
                            int flg = jsonReading.optInt("flag");

                            //To skip a zero value from linechart and average score start
                            if (firstReading_status == 0) {
                                firstReading = avg_day_value;
                                if (firstReading > 0) {
                                    firstReading_status = 1;
                                }
                            }

                            DateValues dm = new DateValues();
                            dm.setDateValue(date);
                            dm.setDailyAverage(avg_day_value);
                            dm.setDataFlag(flg);
                            dateReadingList.add(dm);
                            weightReadigList.put(date, readingList);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                getResponse = "";
            }
            return getResponse;
        }
    }

    // Weight
    private class DownloadWeightData extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;

        @Override
        protected void onPostExecute(String response) {
            // Same handling as the other non-glucose tasks: auth error logs out, empty means no
            // vitals, anything else redraws in the current mode.
            progressDialog.dismiss();
            if (response.equalsIgnoreCase("AuthenticationError")) {

                SharedPreferences errorMessage = getSharedPreferences("ERROR_MSG", 0);
                String msg = errorMessage.getString("msg_authentication_error_1", "-1");
                Toast.makeText(MyDataActivity.this.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                logoutClick();
            } else {
                if (response.equals(""))
                    Toast.makeText(MyDataActivity.this.getApplicationContext(), getResources().getString(R.string.noVitals), Toast.LENGTH_SHORT).show();
                else {
                    modeSelection();
                }
            }
        }

        @Override
        protected void onPreExecute() {

            try {
                progressDialog = new ProgressDialog(MyDataActivity.this, R.style.MyTheme);
                progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.cutomdialog));
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
            } catch (Exception e) {
                Log.i("Exception", "Exception in ProgressDialog.show");
            }
        }

        @Override
        protected String doInBackground(String... url) {

            String getResponse = "";
            // firstReading is reset before parsing so a value from the previous vital cannot leak
            // in.
            firstReading = 0;

            try {

                Log.e("DROID", "patient details url" + serviceUrl + "/droid_website/mob_get_tpm_body_weight.ashx");
                getResources().getString(R.string.version);

                HttpResponse httpResponse =
                        Util.connect(serviceUrl + "/droid_website/mob_get_tpm_body_weight.ashx",
                                new String[]{"authentication_token", "patient_id"},
                                new String[]{token, patientId});
                if (httpResponse != null) {
                    getResponse = Util.readStream(httpResponse.getEntity().getContent());
                    JSONObject jsonVitalData = new JSONObject(getResponse);
                    if (jsonVitalData.optString("mob_response").equals("AuthenticationError")) {
                        return jsonVitalData.optString("mob_response");
                    } else {

                        double minval = 0, maxval = 0;

                        myData.setAvgValue(jsonVitalData.optDouble("average_value"));
                        myData.setUnit(jsonVitalData.optString("unit"));

                        // For "Kg", min and max are divided by 2.2046 and rounded; for example,
                        // 150 becomes about 68.04 before Util.round. Any other unit keeps the
                        // values as sent.
                        if (myData.getUnit().equals("Kg"))      // Kg or lbs
                        {
                            minval = Util.round(jsonVitalData.optDouble("min_value") / 2.2046);
                            maxval = Util.round(jsonVitalData.optDouble("max_value") / 2.2046);

                            myData.setMinValue(minval);
                            myData.setMaxValue(maxval);
                        } else {
                            myData.setMinValue(jsonVitalData.optDouble("min_value"));
                            myData.setMaxValue(jsonVitalData.optDouble("max_value"));
                        }

                        // The bounds use the stored, possibly scaled, min and max with the highest
                        // and lowest readings sent in the reply.
                        int[] limit = calculateLimitRange(myData.getMaxValue(), jsonVitalData.optDouble("highest_value"), myData.getMinValue(), jsonVitalData.optDouble("lowest_value"));

                        myData.setHighestValue(limit[0]);
                        myData.setLowestValue(limit[1]);

                        JSONArray jsonReadingValues = jsonVitalData.getJSONArray("readings");

                        //Hadling Valid first Reading
                        int firstReading_status = 0;

                        for (int i = 0; i < jsonReadingValues.length(); i++) {

                            JSONObject jsonReading = jsonReadingValues.getJSONObject(i);
                            ArrayList<DailyReadingValues> readingList = new ArrayList<DailyReadingValues>();
                            JSONArray jsonDayTime = jsonReading.getJSONArray("day_time");

                            for (int j = 0; j < jsonDayTime.length(); j++) {

                                DailyReadingValues drv = new DailyReadingValues();
                                JSONObject object = jsonDayTime.getJSONObject(j);
                                drv.setTime(object.optString("time"));
                                drv.setValue(object.optDouble("value"));
                                readingList.add(drv);

                            }
                            String date = jsonReading.optString("date");
                            double avg_day_value = jsonReading.optDouble("avg_day_value");
                            int flg = jsonReading.optInt("flag");

                            //To skip a zero value from linechart and average score start
                            if (firstReading_status == 0) {
                                firstReading = avg_day_value;
                                if (firstReading > 0) {
                                    firstReading_status = 1;
                                }
                            }
                            DateValues dm = new DateValues();
                            dm.setDateValue(date);
                            dm.setDailyAverage(avg_day_value);
                            dm.setDataFlag(flg);
                            dateReadingList.add(dm);
                            weightReadigList.put(date, readingList);

                        }

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                getResponse = "";
            }
            return getResponse;
        }
    }

    // To calculate limit range based on the JSON output values
    private int[] calculateLimitRange(double max1, double max2, double min1, double min2) {

        // Widens the range to the larger maximum and the smaller minimum, adds a 10% margin of at
        // least 1 on each side, and rounds the upper bound up and the lower bound down. A min1 of
        // 0 counts as absent, so min2 is used alone. Example: max1 37.2, max2 37.5, min1 36.1,
        // min2 36.8 give the range 36.1 to 37.5; the margin 0.14 becomes 1, so the result is {39,
        // 35}.
        max2 = max1 > max2 ? max1 : max2;
        min2 = min1 == 0 ? min2 : (min1 < min2 ? min1 : min2);
        double val = (max2 - min2) * 0.1;
        // The margin never drops below 1, so a flat series still gets room above and below.
        val = val < 1 ? 1 : val;
        double limit1 = max2 + val;
        double limit2 = min2 - val;
        int[] limit = new int[]{(int) Math.ceil(limit1), (int) Math.floor(limit2)};
        return limit;
    }

    private void modeSelection() {
        // Redraws in the mode last chosen. An empty or unknown modeFlag, as on the first load,
        // shows the line chart.
        if (modeFlag.equals("bar")) {
            barChartButtonClick();
        } else if (modeFlag.equals("table")) {
            tableChartButtonClick();
        } else if (modeFlag.equals("avg")) {
            averageButtonClick();
        } else {
            lineChartButtonClick();
        }
    }

    // Disable back navigation
    @Override
    public void onBackPressed() {

    }

    // Vitals popup tick handling
    private void showVitalsTick() {
        // Ticks the popup row whose name matches the sensor name now on the page; if none matches,
        // no tick is shown.
        if (txt_sensorName.getText().equals(getResources().getString(R.string.weight))) {
            imgTickWeight.setVisibility(View.VISIBLE);
        } else if (txt_sensorName.getText().equals(getResources().getString(R.string.temp))) {
            imgTickTemp.setVisibility(View.VISIBLE);
        } else if (txt_sensorName.getText().equals(getResources().getString(R.string.bloodPressure))) {
            imgTickPressure.setVisibility(View.VISIBLE);
        } else if (txt_sensorName.getText().equals(getResources().getString(R.string.bloodoxygen))) {
            imgTickOxygen.setVisibility(View.VISIBLE);
        } else if (txt_sensorName.getText().equals(getResources().getString(R.string.bloodglucose))) {
            imgTickGlucose.setVisibility(View.VISIBLE);
        }

    }

    private void setMinUnitDesc(String unit) {
        // Sets the min unit's spoken description by unit, ignoring case; other units leave the
        // description unchanged.
        if (unit.equalsIgnoreCase("kg")) {
            txt_averageMinUnit.setContentDescription(getResources().getString(R.string.kg_desc));
        } else if (unit.equalsIgnoreCase("lbs")) {
            txt_averageMinUnit.setContentDescription(getResources().getString(R.string.unitweight));
        } else if (unit.equalsIgnoreCase("f")) {
            txt_averageMinUnit.setContentDescription(getResources().getString(R.string.unittemperature));
        } else if (unit.equalsIgnoreCase("c")) {
            txt_averageMinUnit.setContentDescription(getResources().getString(R.string.unittemperature_C));
        }
    }

    private void setMaxUnitDesc(String unit) {
        // Same mapping as setMinUnitDesc, applied to the max unit label.
        if (unit.equalsIgnoreCase("kg")) {
            txt_averageMaxUnit.setContentDescription(getResources().getString(R.string.kg_desc));
        } else if (unit.equalsIgnoreCase("lbs")) {
            txt_averageMaxUnit.setContentDescription(getResources().getString(R.string.unitweight));
        } else if (unit.equalsIgnoreCase("f")) {
            txt_averageMaxUnit.setContentDescription(getResources().getString(R.string.unittemperature));
        } else if (unit.equalsIgnoreCase("c")) {
            txt_averageMaxUnit.setContentDescription(getResources().getString(R.string.unittemperature_C));
        }
    }


}
