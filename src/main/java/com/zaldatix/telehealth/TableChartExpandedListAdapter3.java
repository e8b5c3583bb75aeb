/*
 * Lists readings by day in an ExpandableListView: each group is one date and its children are that
 * date's readings. The dates are stored newest-first by reversing the constructor's list. Each
 * position maps to its readings through the date's getDateValue() string, used as the key into
 * readingList. Group headers show the reformatted date and open their own group when drawn. Child
 * rows show the time and a value whose layout is chosen by clickFlag.
 */
package com.zaldatix.telehealth;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldatix.telehealth.bean.DailyReadingValues;
import com.zaldatix.telehealth.bean.DateValues;
import com.zaldatix.telehealth.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class TableChartExpandedListAdapter3 extends BaseExpandableListAdapter {
	private Context context;
	private  HashMap<String, ArrayList<DailyReadingValues>> readingList;
	private ArrayList<DateValues> dateList = new ArrayList<DateValues>();
	/**
	 * Replaced on every getChildView call by the reading for the row being bound, so it carries
	 * nothing from one row to the next.
	 */
	private DailyReadingValues readingValues;
    /**
     * Chooses how a child row is laid out: "pressure", "oxygen" and "glucose" have their own
     * branches, and anything else shows the rounded plain value. It is compared with equals, so it
     * must not be null.
     */
    private  String  clickFlag ="";
    public boolean isTab = false;

	public TableChartExpandedListAdapter3(
			HashMap<String, ArrayList<DailyReadingValues>> readingList, ArrayList<DateValues> dateList,
			String clickFlg, boolean isTab, Context c) {
		this.context = c;
		this.dateList.clear();

		this.clickFlag = clickFlg;
        this.isTab = isTab;

		this.readingList = readingList;
		// Store the dates in reverse order
		for (int i=dateList.size() - 1;i>=0;i--) {
			// Dates passed as A, B, C become groups C, B, A, so position 0 holds the last date
			// given.
			this.dateList.add(dateList.get(i));
		}
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// A date that has no entry in readingList makes the map return null, and the chained get
		// then throws a NullPointerException. getChildrenCount performs the same lookup.
		return this.readingList.get(
				this.dateList.get(groupPosition).getDateValue()).get(childPosition);
	}
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		readingValues = (DailyReadingValues) getChild(groupPosition, childPosition);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.tablechart_child_row, null);
		}
		LinearLayout ll =(LinearLayout) convertView.findViewById(R.id.layout_tableChartRowChild);

			// Odd group indexes get the first colour and even ones the second, so groups 0 and 2
			// look alike and group 1 differs. getGroupView applies the same rule, so each header
			// matches its readings.
			if(groupPosition % 2 != 0) ll.setBackgroundColor(Color.parseColor("#fceed3"));
			else ll.setBackgroundColor(Color.parseColor("#80FFFFFF"));

		TextView txt_time = (TextView) convertView.findViewById(R.id.txt_tableChartTime);
		TextView txt_value = (TextView) convertView.findViewById(R.id.txt_tableChartValue);
        TextView txt_pressureHeader = (TextView) convertView.findViewById(R.id.txt_pressureHeader);
		TextView txt_meal = (TextView) convertView.findViewById(R.id.txt_tableChartMeal);

        String valueSys = readingValues.getSystolicValue()+"";
        String valueDias = readingValues.getDiastolicValue()+"";
        String valuePulse = readingValues.getPulseValue()+"";

        // When the stored time does not fit H:mm:ss, parseTime returns null and the TextView shows
        // empty text.
        txt_time.setText(parseTime(readingValues.getTime()));

		if (clickFlag.equals("pressure")) {
            txt_meal.setVisibility(View.GONE);
            txt_pressureHeader.setVisibility(View.VISIBLE);
            txt_value.setGravity(Gravity.RIGHT);

            txt_value.setPadding(0, 0, 170, 0);
            // Systolic and diastolic are joined by " / ", with pulse on a second line. For
            // example, values printing as 120, 80 and 72 give "120 / 80" above "72".
            txt_value.setText(valueSys+" / "+valueDias+"\n"+valuePulse);

            txt_time.setPadding(150, 0, 0, 0);
            txt_pressureHeader.setPadding(150, 0, 0, 0);
            txt_time.setGravity(Gravity.LEFT);
            txt_pressureHeader.setGravity(Gravity.LEFT);
		} else if (clickFlag.equals("oxygen")) {
			txt_meal.setVisibility(View.GONE);
            txt_value.setText(Util.round(readingValues.getOxygenValue())+ "");
		} else if (clickFlag.equals("glucose")) {
			txt_meal.setVisibility(View.VISIBLE);
            txt_meal.setText(readingValues.getMeal());
            txt_value.setText(Util.round(readingValues.getValue())+ "");
		} else {
			txt_meal.setVisibility(View.GONE);
            txt_value.setText(Util.round(readingValues.getValue())+ "");
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this.readingList.get(this.dateList
				.get(groupPosition).getDateValue()).size();
	}
	@Override
	public Object getGroup(int groupPosition) {
		return this.dateList.get(groupPosition);
	}
	@Override
	public int getGroupCount() {
		return this.dateList.size();
	}
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	@Override
	public View getGroupView(int groupPosition, final boolean isExpanded,
			View convertView, ViewGroup parent) {
		DateValues dateValues = (DateValues) getGroup(groupPosition);
		
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.tablechart_parent_row, null);
		}
		LinearLayout ll =(LinearLayout) convertView.findViewById(R.id.layout_tableChartRow);
		// The expandGroup call that follows re-opens the group every time its header is drawn, so
		// groups stay expanded. The cast means parent must be an ExpandableListView.
		if(groupPosition % 2 != 0) ll.setBackgroundColor(Color.parseColor("#fceed3"));
        else ll.setBackgroundColor(Color.parseColor("#80FFFFFF"));

		((ExpandableListView) parent).expandGroup(groupPosition);
		
		TextView txt_date = (TextView) convertView.findViewById(R.id.txt_tableChartDate);

		txt_date.setText(parseDate(dateValues.getDateValue()));
		return convertView;
	}
	@Override
	public boolean hasStableIds() {
		return false;
	}
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	/**
	 * Converts MM/dd/yyyy into weekday, abbreviated month, day and year using the default locale.
	 * If parsing fails, it prints the stack trace and returns null.
	 */
	public String parseDate(String date) {
		SimpleDateFormat sourceSdf = new SimpleDateFormat(
				"MM/dd/yyyy");
		SimpleDateFormat targetSdf = new SimpleDateFormat(
				"EEE, MMM dd, yyyy");
		String strDate = null;
		Date convertedDate;
		try {
			convertedDate = sourceSdf.parse(date);
			strDate = targetSdf.format(convertedDate);

			// Locales that abbreviate with a trailing dot yield ".," after the weekday or month,
			// and this is collapsed to a comma.
			if(strDate.contains(".,")) strDate = strDate.replace(".,",",");

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return strDate;
	}

	/**
	 * Converts a 24-hour H:mm:ss time into hh:mm with an upper-cased marker, so "14:05:00" gives
	 * "02:05 PM" in an English locale. Input that cannot be parsed returns null.
	 */
	public String parseTime(String time) {
		SimpleDateFormat sourceSdf = new SimpleDateFormat(
				"H:mm:ss");
		SimpleDateFormat targetSdf = new SimpleDateFormat(
				"hh:mm a");
		String strTime = null;
		Date convertedTime;
		try {
			convertedTime = sourceSdf.parse(time);
			strTime = targetSdf.format(convertedTime).toUpperCase();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return strTime;
	}

}
