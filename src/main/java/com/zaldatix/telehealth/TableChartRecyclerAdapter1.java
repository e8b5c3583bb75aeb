/*
 * Binds one RecyclerView row per date and stacks all of that date's readings into multi-line time,
 * value and meal columns inside the single row. The constructor stores the dates in reverse order.
 * onBindViewHolder looks up each date's readings in readingList by its date string and builds the
 * three column strings in one pass, with line breaks keeping entries level across columns.
 * clickFlag decides column padding, meal visibility and what each line holds. getItemCount caps
 * the list at seven dates when isTab is set.
 */
package com.zaldatix.telehealth;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zaldatix.telehealth.bean.DailyReadingValues;
import com.zaldatix.telehealth.bean.DateValues;
import com.zaldatix.telehealth.util.CommonUtilities;
import android.util.Log;
import com.zaldatix.telehealth.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class TableChartRecyclerAdapter1 extends RecyclerView.Adapter<TableChartRecyclerAdapter1.ViewHolder> {
	private Context context;
	private  HashMap<String, ArrayList<DailyReadingValues>> readingList;
	private ArrayList<DateValues> dateList = new ArrayList<DateValues>();
	private DailyReadingValues readingValues;
    private  String  clickFlag ="";
    /**
     * The field is read only by getItemCount. The glucose layout in onBindViewHolder checks the
     * R.bool.isTab resource instead.
     */
    public boolean isTab = false;
	
	public TableChartRecyclerAdapter1(
			HashMap<String, ArrayList<DailyReadingValues>> readingList, ArrayList<DateValues> dateList,
			String clickFlg, boolean isTab, Context c) {
		this.context = c;
		this.dateList.clear();

		this.clickFlag = clickFlg;
        this.isTab = isTab;

		this.readingList = readingList;
		// Store the dates in reverse order
		for (int i=dateList.size() - 1;i>=0;i--) {
			// Dates given as A, B, C are stored as C, B, A, so row 0 shows the last date passed
			// in.
			this.dateList.add(dateList.get(i));
		} 
	}

	@Override
	public TableChartRecyclerAdapter1.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflates against parent to get layout params but with attachToRoot false, because
		// RecyclerView attaches the item view itself.
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tablechart_row, parent, false);
		// Return a new holder instance
		ViewHolder viewHolder = new ViewHolder(v);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {
		// Glucose and pressure keep the value column flush, while other kinds get 60 px of left
		// padding. Holders are recycled, so both padding and meal visibility are set on every
		// bind.
		if (clickFlag.equals("glucose")) {
            holder.txt_value.setPadding(0, 0, 0, 0);
			holder.txt_meal.setVisibility(View.VISIBLE);

        } else if (clickFlag.equals("pressure")) {
			holder.txt_value.setPadding(0, 0, 0, 0);
			holder.txt_meal.setVisibility(View.GONE);
		} else {
			holder.txt_value.setPadding(60, 0, 0, 0);
			holder.txt_meal.setVisibility(View.GONE);
		}

		final String dt = dateList.get(position).getDateValue();
		// If readingList has no entry for this date, reading is null and reading.size() throws
		// inside the try. The catch below then runs, and none of the row's texts are set.
		final ArrayList<DailyReadingValues> reading = readingList.get(dt);
		
		// Each column string gains one entry per reading and is written to its TextView only after
		// the loop. This keeps the time, value and meal lines in step.
		String value = "";
		String time = "";
		String meal = "";

		try {
			for (int i=0; i<reading.size(); i++) {

				readingValues = reading.get(i);
                String valueSys = readingValues.getSystolicValue()+"";
                String valueDias = readingValues.getDiastolicValue()+"";
                String valuePulse = readingValues.getPulseValue()+"";

                // Pad values to three characters so the columns line up
                if (valueSys.trim().length() == 1) {
                    // For example, "7" becomes "  7" and "85" becomes " 85", while a value already
                    // three characters long is left as it is.
                    valueSys = "  " + valueSys;
                } else if (valueSys.trim().length() == 2) {
                    valueSys = " " + valueSys;
                }
                if (valueDias.trim().length() == 1) {
                    valueDias = "  " + valueDias;
                } else if (valueDias.trim().length() == 2) {
                    valueDias = " " + valueDias;
                }
                if (valuePulse.trim().length() == 1) {
                    valuePulse = "  " + valuePulse;
                } else if (valuePulse.trim().length() == 2) {
                    valuePulse = " " + valuePulse;
                }

                // The final reading is appended without a trailing newline, so the columns end on
                // their last entry. Every earlier reading ends its lines with one or more
                // newlines.
                if (i == reading.size()-1) {
                    time = time + parseTime(readingValues.getTime());

                    if (clickFlag.equals("pressure")) {
                        // Pressure puts systolic, diastolic and pulse on one line. For example,
                        // values printing as 120, 80 and 72 give "120 /  80    72" after padding.
                        value = value + valueSys+" / "+valueDias+"   "+valuePulse;
                    } else if (clickFlag.equals("oxygen")) {
                        value = value + Util.round(readingValues.getOxygenValue());
                    } else if (clickFlag.equals("glucose")) {
                        // Only glucose fills the meal column, and the last meal also gets no line
                        // break.
                        meal = meal + readingValues.getMeal();
                        value = value + Util.round(readingValues.getValue());
                    } else {
                        value = value + Util.round(readingValues.getValue());
                    }
                } else {
                    if (clickFlag.equals("pressure")) {
                        value = value + valueSys + " / " + valueDias + "   " + valuePulse + "\n";
                        time = time + parseTime(readingValues.getTime()) + "\n";
                    } else if (clickFlag.equals("oxygen")) {
                        value = value + Util.round(readingValues.getOxygenValue()) + "\n";
                        time = time + parseTime(readingValues.getTime()) + "\n";
                    } else if (clickFlag.equals("glucose")) {

                        // The language setting is read from the user preferences for each
                        // non-final glucose reading, falling back to "0" when the key is missing.
                        SharedPreferences pref = context.getSharedPreferences(
                                CommonUtilities.USER_SP, 0);
                        int language_id = Integer.parseInt(pref.getString(
                                "language_id", "0"));

                        // Longer meal labels wrap, so extra line breaks keep rows aligned
                        if (language_id == 11) {
                            holder.txt_meal.setText(Util.round(readingValues.getValue())+"");
                            holder.txt_meal.measure(0, 0);
                            holder.txt_meal.getMeasuredHeight();

                            holder.txt_meal.setText(readingValues.getMeal());
                            holder.txt_meal.measure(0, 0);
                            holder.txt_meal.getMeasuredHeight();

                            // With language 11, the meal column advances one line per reading, but
                            // the value and time columns vary by label. "Other" or "Otro" adds one
                            // line, a label containing "Antes" adds two, and any other label adds
                            // two on tablets or three on phones. For example, a phone row with
                            // such a label moves value and time three lines while meal moves one.
                            if (readingValues.getMeal().equals("Other") || readingValues.getMeal().equals("Otro")) {
                                meal = meal + readingValues.getMeal() + "\n";
                                value = value + Util.round(readingValues.getValue()) + "\n";
                                time = time + parseTime(readingValues.getTime()) + "\n";
                            } else if (readingValues.getMeal().contains("Antes")) {
                                meal = meal + readingValues.getMeal() + "\n";
                                value = value + Util.round(readingValues.getValue()) + "\n\n";
                                time = time + parseTime(readingValues.getTime()) + "\n\n";
                            } else {
                                // Reads the isTab boolean resource rather than the isTab field set
                                // by the constructor.
                                if (context.getResources().getBoolean(R.bool.isTab)) {
                                    meal = meal + readingValues.getMeal() + "\n";
                                    value = value + Util.round(readingValues.getValue()) + "\n\n";
                                    time = time + parseTime(readingValues.getTime()) + "\n\n";
                                }
                                else {
                                    meal = meal + readingValues.getMeal() + "\n";
                                    value = value + Util.round(readingValues.getValue()) + "\n\n\n";
                                    time = time + parseTime(readingValues.getTime()) + "\n\n\n";
                                }
                            }
                        } else {

                            meal = meal + readingValues.getMeal() + "\n";
                            value = value + Util.round(readingValues.getValue()) + "\n";
                            time = time + parseTime(readingValues.getTime()) + "\n";
                        }

                    } else {
                        // Kinds other than pressure, oxygen and glucose show the rounded plain
                        // value with no meal text.
                        value = value + Util.round(readingValues.getValue()) + "\n";
                        time = time + parseTime(readingValues.getTime()) + "\n";
                    }
                }

			}

				LinearLayout ll =holder.layout_tableChartRow;

				// Rows at odd positions take the first colour and rows at even positions the
				// second, so rows 0 and 2 match and row 1 differs.
				if(position % 2 != 0) ll.setBackgroundColor(Color.parseColor("#fceed3"));
				else ll.setBackgroundColor(Color.parseColor("#80FFFFFF"));

			// The date is shown reformatted from MM/dd/yyyy. A date that fails to parse gives
			// null, which the TextView shows as empty text.
			holder.txt_date.setText(parseDate(dt));
			holder.txt_time.setText(time);
			holder.txt_value.setText(value);
			holder.txt_meal.setText(meal);
			
			
		} catch (Exception e) {
			Log.i("Exception", "Exception");
		}
		
		

	}

	@Override
	public int getItemCount() {
		// With isTab set, at most seven rows are shown. After the reversal in the constructor,
		// these are the last seven dates passed in: 10 dates give 7 rows, while 5 give 5.
		if(isTab){
			if(dateList.size() >7){
				return 7;
			}else{
				return dateList.size();
			}

		}else {
			return dateList.size();
		}
	}

	/**
	 * Caches the four text columns and the background layout of a row, so binding does not repeat
	 * the findViewById lookups.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView txt_date;
		public TextView txt_time;
		public TextView txt_value;
		public TextView txt_meal;

		public LinearLayout layout_tableChartRow;

		public ViewHolder(View itemView) {
			super(itemView);

			txt_date = (TextView) itemView.findViewById(R.id.txt_tableChartDate);
			txt_time= (TextView) itemView.findViewById(R.id.txt_tableChartTime);
			txt_value = (TextView) itemView.findViewById(R.id.txt_tableChartValue);
			txt_meal = (TextView) itemView.findViewById(R.id.txt_tableChartMeal);

			layout_tableChartRow = (LinearLayout) itemView.findViewById(R.id.layout_tableChartRow);
		}
	}

	/**
	 * Converts MM/dd/yyyy into weekday, abbreviated month, day and year in the default locale. If
	 * parsing fails, it prints the stack trace and returns null.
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
			// In locales whose abbreviations end in a dot, the ".," that follows is reduced to a
			// plain comma.
			if(strDate.contains(".,")) strDate = strDate.replace(".,",",");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return strDate;
	}

	/**
	 * Converts a 24-hour H:mm:ss time to hh:mm with an upper-cased marker, so "14:05:00" gives
	 * "02:05 PM" in an English locale. Unparsable input returns null.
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
