/*
 * Feeds an ExpandableListView with readings grouped by date. Each group is a DateValues, and
 * groups appear in the reverse order of the array passed in. A group's children are the
 * DailyReadingValues stored in readingList under that group's date string. clickFlag picks which
 * reading fields a child row shows. Each group expands itself when it is drawn, and rows alternate
 * background color by group index.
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

/**
 * Adapter class for Chart page nested ExpandedList.
 */
public class TableChartExpandedListAdapter1 extends BaseExpandableListAdapter {
    /**
     * Keyed by DateValues.getDateValue(); every date in dateList needs an entry here, or getChild
     * and getChildrenCount throw on the null list.
     */
    private HashMap<String, ArrayList<DailyReadingValues>> readingList;
    private ArrayList<DateValues> dateList = new ArrayList<>();

    private Context context;
    private String clickFlag = "";
    public boolean isTab = false;

    public TableChartExpandedListAdapter1(HashMap<String, ArrayList<DailyReadingValues>> readingHash, ArrayList<DateValues> dateArray,
                                          String click, boolean tabFlag, Context context) {
        this.context = context;
        int j;
        dateList.clear();
        clickFlag = click;
        isTab = tabFlag;
        readingList = readingHash;
        // Copies the dates in reverse, so [d1, d2, d3] is shown as d3, d2, d1.
        for (j = dateArray.size() - 1; j >= 0; j--) {
            dateList.add(dateArray.get(j));
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return readingList.get(dateList.get(groupPosition).getDateValue()).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final DailyReadingValues child = (DailyReadingValues) getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.tablechart_child_row, null);
        }
        LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.layout_tableChartRowChild);
        // Child rows use their group's parity, so all readings of one date share a color: odd
        // groups get the tint, even groups get white at alpha 0x80.
        if (groupPosition % 2 != 0) {
            layout.setBackgroundColor(Color.parseColor("#fceed3"));
        } else {
            layout.setBackgroundColor(Color.parseColor("#80FFFFFF"));
        }

        TextView timeText = (TextView) convertView.findViewById(R.id.txt_tableChartTime);
        TextView valueText = (TextView) convertView.findViewById(R.id.txt_tableChartValue);
        TextView mealText = (TextView) convertView.findViewById(R.id.txt_tableChartMeal);
        TextView pressureText = (TextView) convertView.findViewById(R.id.txt_pressureHeader);

        // Concatenating with "" turns the numeric readings into text.
        String bloodPressure = child.getSystolicValue() + "" ;
        String diastolicPressure = child.getDiastolicValue() + "";
        String pulse = child.getPulseValue() + "";

        timeText.setText(parseTime(child.getTime()));


        // For "pressure" the value shows systolic / diastolic on one line and pulse on the next,
        // e.g. 120 / 80 then 72. The padding values are in pixels.
        if (clickFlag.equals("pressure")) {
            mealText.setVisibility(View.GONE);
            pressureText.setVisibility(View.VISIBLE);
            valueText.setGravity(Gravity.RIGHT);
            valueText.setPadding(0,0,170,0);
            valueText.setText(bloodPressure+" / "+diastolicPressure.trim()+ "\n"+pulse.trim());
            timeText.setPadding(150,0,0,0);
            pressureText.setPadding(150,0,0,0);
            timeText.setGravity(Gravity.LEFT);
            pressureText.setGravity(Gravity.LEFT);
        } else if (clickFlag.equals("oxygen")) {
            mealText.setVisibility(View.GONE);
            valueText.setText(Util.round(child.getOxygenValue()) + "");
        } else if (clickFlag.equals("glucose")) {
            mealText.setVisibility(View.VISIBLE);
            mealText.setText(child.getMeal());
            valueText.setText(Util.round(child.getValue()) + "");
        } else {
            mealText.setVisibility(View.GONE);
            valueText.setText(Util.round(child.getValue()) + "");
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return readingList.get(dateList.get(groupPosition).getDateValue()).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return dateList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return dateList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        DateValues child = (DateValues) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.tablechart_parent_row, null);
        }
        LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.layout_tableChartRow);
        if (groupPosition % 2 != 0) {
            layout.setBackgroundColor(Color.parseColor("#fceed3"));
        } else {
            layout.setBackgroundColor(Color.parseColor("#80FFFFFF"));
        }
        // Expanding the group each time its view is built keeps every date open, and
        // isChildSelectable returning false leaves the readings display-only.
        ExpandableListView mExpandableListView = (ExpandableListView) parent;
        mExpandableListView.expandGroup(groupPosition);
        TextView dateText = (TextView) convertView.findViewById(R.id.txt_tableChartDate);
        dateText.setText(parseDate(child.getDateValue()));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    public String parseDate(String inputDate) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("MM/dd/yyyy");
        SimpleDateFormat outputFormat = new SimpleDateFormat("EEE, MMM dd, yyyy");
        Date date = null;
        String output = null;
        try {
            date = inputFormat.parse(inputDate);
            output = outputFormat.format(date);
            // Some locales add a period to abbreviated day or month names, which yields ".,"; this
            // turns it back into ",". A date that cannot be parsed returns null.
            if (output.contains(".,")) {
                output = output.replace(".,", ",");
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return output;
    }

    public String parseTime(String inputTime) {
        // Turns 24-hour "H:mm:ss" into 12-hour "hh:mm a" in upper case, so "14:05:00" becomes
        // "02:05 PM". Text that cannot be parsed returns null.
        SimpleDateFormat inputFormat = new SimpleDateFormat("H:mm:ss");
        SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm a");
        Date date = null;
        String output = null;
        try {
            date = inputFormat.parse(inputTime);
            output = outputFormat.format(date);
            output = output.toUpperCase();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return output;
    }
}
