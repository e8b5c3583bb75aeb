/*
 * Implements an MPAndroidChart marker that, for each highlighted point, formats that x index's
 * date from dateReadingList and looks up the day's readings in a map keyed by the raw date string.
 * draw() then moves the position to stay within screen-based limits. When the application's
 * isMydataPopupShowing flag is set, it opens a PopupWindow over the supplied FrameLayout that
 * lists the readings through MarkerViewpopupAdapter. refreshContent must run before draw, because
 * popup reads the dailyReadingValueList, datasetIndex and date text set there. The marker's own
 * layout is hidden; only the popup shows content, and its dismissal is reported through
 * DismissListener.
 */
package com.zaldatix.telehealth;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.zaldatix.telehealth.bean.DailyReadingValues;
import com.zaldatix.telehealth.bean.DateValues;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Custom implementation of the MarkerView.
 * 
 */
public class MyMarkerView extends MarkerView {

	private Context context;
	private TextView txt_myMarkerDate;
	private LinearLayout layout_markerView;
	private RecyclerView readingView;
	public PopupWindow pwindo;
	MarkerViewpopupAdapter adapter;
	GlobalClass appClass;
	
	
	/**
	 * Notified from the popup's OnDismissListener, including when a newer popup replaces the open
	 * one.
	 */
	private DismissListener dismissListener;
	private ArrayList<DateValues> dateReadingList;
	/**
	 * Keyed by the same string that DateValues.getDateValue() returns, not by the formatted date.
	 */
	private HashMap<String, ArrayList<DailyReadingValues>> weightReadingList;
	private int graphHeight;
	/**
	 * Chooses the show method in refreshContent and is passed on to the adapter; "pressure" and
	 * "oxygen" also record the dataset index.
	 */
	private String flag="";
	/**
	 * The value "line" switches phones to a different horizontal adjustment in draw.
	 */
	private String modeFlag="";
	/**
	 * Becomes null when the map has no entry for the highlighted date.
	 */
	ArrayList<DailyReadingValues> dailyReadingValueList;
	int highlightValueIndex;
	/**
	 * Updated only for the pressure and oxygen flags; for other flags it keeps its last value,
	 * starting at 0.
	 */
	private int datasetIndex=0;
	FrameLayout layout_mydata;

	/**
	 * Constructor. Sets up the MarkerView with a custom layout resource.
	 * 
	 * @param _context
	 * @param layoutResource
	 *            the layout resource to use for the MarkerView
	 */
	public MyMarkerView(Context _context, FrameLayout _layout_mydata,
			int layoutResource,
			ArrayList<DateValues> _dateReadingList,final HashMap<String,ArrayList<DailyReadingValues>> _valueReadingList,
			String flag, int _graphHeight, String _modeFlag,DismissListener _dismissListener) {

		super(_context, layoutResource);
		dismissListener=_dismissListener;
		context = _context;
		graphHeight = _graphHeight;
		layout_mydata=_layout_mydata;
		this.flag = flag;
		modeFlag = _modeFlag;
		dateReadingList = _dateReadingList;
		weightReadingList = _valueReadingList;
		Typeface typeface = Typeface.createFromAsset(context.getAssets(),
				"fonts/FrutigerLTStd-Roman.otf");
		txt_myMarkerDate = (TextView) findViewById(R.id.txt_myMarkerDate);
		txt_myMarkerDate.setTypeface(typeface, Typeface.BOLD);
		layout_markerView = (LinearLayout) findViewById(R.id.layout_markerView);

		readingView = (RecyclerView) findViewById(R.id.recyclerView_mydataReading);
		appClass = (GlobalClass) context.getApplicationContext();
	}

	// callbacks every time the MarkerView is redrawn, can be used to update the
	// content (user-interface)
	@Override
	public void refreshContent(Entry e, Highlight highlight) {

		highlightValueIndex = highlight.getXIndex();
		if (flag.equals("pressure")) {
			showPressureValues(highlight);
		} else if (flag.equals("oxygen")) {
			showOxygenValues(highlight);
		} else if (flag.equals("glucose")) {
			// Both "glucose" and any other flag use showValues, which leaves datasetIndex
			// unchanged.
			showValues(highlight);
		} else {
			showValues(highlight);
		}

	}

	@Override
	public int getXOffset(float xpos) {
		// Centres the marker on the point: a 300 px wide marker gets an offset of -150.
		return -(getWidth() / 2);
	}

	@Override
	public int getYOffset(float ypos) {
		// A negative full height places the marker above the touched point.
		return -getHeight();
	}

	@Override
	public void draw(Canvas canvas, float posX, float posY) {
		// take offsets into consideration
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenWidth = size.x;
		int screenHeight = size.y;
		int viewWidth = layout_markerView.getWidth();
		int viewHeight = layout_markerView.getHeight();

		// densityDpi is an integer dpi, widened to float for the comparison below.
		float density = getResources().getDisplayMetrics().densityDpi;

		// Tablets pin the right edge to the screen: screenWidth 1200, posX 1000, viewWidth 300
		// gives 200 < 300, so posX becomes 900.
		if (getResources().getBoolean(R.bool.isTab)) {

			if (screenWidth - posX < viewWidth) {
				posX = screenWidth - viewWidth;
			}

		} else {
			// In line mode, phones compare posX against multiples of the screen width, and on
			// overflow shift the marker a full width to the left of the point instead of pinning
			// it.
			if (modeFlag.equals("line")) {
				if (screenWidth == 1440 && density == 560) {

					if (screenWidth * 2.4 - posX < viewWidth) {
						posX = posX - viewWidth;
					}
				} else {
					if (screenWidth * 2.8 - posX < viewWidth) {
						posX = posX - viewWidth;
					} else if (screenWidth * 2.6 - posX < viewWidth) {
						posX = posX - viewWidth;
					}
				}

			} else {
				if (screenWidth - posX < viewWidth) {
					posX = screenWidth - viewWidth;
				}
			}
		}

		// Vertical limit is a fraction of screen height; for a phone with height 1920, 1920 / 1.9
		// ≈ 1010.5, so posY 800 with viewHeight 400 gives 210.5 < 400 and posY becomes 610.5.
		if (getResources().getBoolean(R.bool.isTab)) {
			if (screenHeight < 1200) {
				if (screenHeight / 2.2 - posY < viewHeight) {
					posY = (float) (screenHeight / 2.2) - viewHeight;
				}
			} else {
				if (screenHeight / 1.9 - posY < viewHeight) {
					posY = (float) (screenHeight / 1.9) - viewHeight;
				}
			}
		} else {
			if (screenHeight / 1.9 - posY < viewHeight) {
				posY = (float) (screenHeight / 1.9) - viewHeight;
			}
		}

		// keep the popup below the top edge
		if (posY < 0) {
			posY = 0;
		}

		// Without the app-wide flag, draw only computes the position and shows nothing.
		if (appClass.isMydataPopupShowing) {
			popup(posX, posY);
		}

	}

	/**
	 * Converts "MM/dd/yyyy" to "EEE, MMM dd, yyyy" in the default locale; returns null if the
	 * input cannot be parsed.
	 */
	public String parseDate(String inputDate) {
		SimpleDateFormat fromServer = null;
		SimpleDateFormat bookingDate = null;

		fromServer = new SimpleDateFormat("MM/dd/yyyy");
		bookingDate = new SimpleDateFormat("EEE, MMM dd, yyyy");
		String parsedDate = null;
		try {
			parsedDate = bookingDate.format(fromServer.parse(inputDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return parsedDate;
	}

	private void showValues(Highlight highlight) {
		// The highlight's x index must fall within dateReadingList, otherwise get throws
		// IndexOutOfBoundsException.
		DateValues dateValues = dateReadingList.get(highlight.getXIndex());
		layout_markerView.setVisibility(View.GONE);

		txt_myMarkerDate.setText(parseDate(dateValues.getDateValue()));
		dailyReadingValueList = weightReadingList.get(dateValues
				.getDateValue());

	}

	private void showPressureValues(Highlight highlight) {

		DateValues dateValues = dateReadingList.get(highlight.getXIndex());
		layout_markerView.setVisibility(View.GONE);
		txt_myMarkerDate.setText(parseDate(dateValues.getDateValue()));

		dailyReadingValueList = weightReadingList.get(dateValues
				.getDateValue());

		datasetIndex = highlight.getDataSetIndex();

	}

	private void showOxygenValues(Highlight highlight) {

		DateValues dateValues = dateReadingList.get(highlight.getXIndex());
		layout_markerView.setVisibility(View.GONE);
		txt_myMarkerDate.setText(parseDate(dateValues.getDateValue()));

		dailyReadingValueList = weightReadingList.get(dateValues
				.getDateValue());

		datasetIndex = highlight.getDataSetIndex();

	}

	/**
	 * Converts a 24-hour "H:mm:ss" time to upper-cased 12-hour "hh:mm a", e.g. "14:05:00" to
	 * "02:05 PM"; returns null on a parse failure.
	 */
	public String parseTime(String inputTime) {
		SimpleDateFormat fromServer = null;
		SimpleDateFormat cstTime = null;

		fromServer = new SimpleDateFormat("H:mm:ss");
		cstTime = new SimpleDateFormat("hh:mm a");
		String parsedTime = null;
		try {
			parsedTime = cstTime.format(fromServer.parse(inputTime))
					.toUpperCase();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return parsedTime;
	}

	private void popup(final float posX, final float posY) {

		// Only one popup stays open; dismissing the old one also fires its dismiss callback.
		if (pwindo != null && pwindo.isShowing()) {
			pwindo.dismiss();
		}

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new view is inflated for every popup, and readingView is repointed to that view's
		// RecyclerView.
		View popupView = layoutInflater.inflate(R.layout.marker, null);

		// -2 is WRAP_CONTENT; near the top edge the height is fixed at 550 px instead. The final
		// true makes the window focusable.
		if (posY < 10) {
			pwindo = new PopupWindow(popupView, -2, 550, true);
		} else {
			pwindo = new PopupWindow(popupView, -2, -2, true);
		}
		pwindo.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				dismissListener.dismissCallback();
			}
		});
		Typeface typeface = Typeface.createFromAsset(context.getAssets(),
				"fonts/FrutigerLTStd-Roman.otf");
		TextView popupDate = (TextView) popupView
				.findViewById(R.id.txt_myMarkerDate);
		popupDate.setTypeface(typeface, Typeface.BOLD);
		readingView = (RecyclerView) popupView
				.findViewById(R.id.recyclerView_mydataReading);
		adapter = new MarkerViewpopupAdapter(context, dailyReadingValueList,
				flag, datasetIndex);
		LinearLayoutManager llm = new LinearLayoutManager(context);
		readingView.setLayoutManager(llm);
		readingView.setAdapter(adapter);
		// Copies the date text that refreshContent set on the hidden marker.
		popupDate.setText(this.txt_myMarkerDate.getText().toString());

		// Setting a background drawable lets outside touches dismiss the window.
		pwindo.setBackgroundDrawable(getResources().getDrawable(
				R.color.transparent));
		pwindo.setOutsideTouchable(true);
		// The popup is shown only when the first reading has a non-empty time; the list must be
		// non-null and non-empty here.
		if (!dailyReadingValueList.get(0).getTime().equals("")) {

			// The window is placed at the left gravity of layout_mydata's window, lifted 200 px
			// above the computed posY.
			pwindo.showAtLocation(layout_mydata, Gravity.LEFT,
					(int) posX, (int) posY - 200);

		}

	}

}
