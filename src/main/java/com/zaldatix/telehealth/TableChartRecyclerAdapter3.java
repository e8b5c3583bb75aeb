/*
 * Fills a table with one row per date, for every date it is given, listed in reverse of the
 * caller's order. Binding a row takes that row's date key, fetches its list of readings from the
 * shared map, and builds line-aligned time, value and meal columns. The column breaks are chosen
 * so each line position lines up across the columns. The clickFlag string decides how values are
 * formatted and whether the meal column is shown. Helper methods convert stored dates and times to
 * localized display text.
 */
package com.zaldatix.telehealth;

import android.content.Context;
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
import com.zaldatix.telehealth.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class TableChartRecyclerAdapter3 extends RecyclerView.Adapter<TableChartRecyclerAdapter3.ViewHolder> {
	/**
	 * Shared map from date string (MM/dd/yyyy, as parseDate parses it) to that day's readings; the
	 * adapter keeps the caller's reference.
	 */
	private HashMap<String, ArrayList<DailyReadingValues>> readingList;
	/**
	 * The adapter's own date list, filled by the constructor in reverse order.
	 */
	private ArrayList<DateValues> dateList = new ArrayList<DateValues>();
	/**
	 * Compared exactly against "pressure", "oxygen" and "glucose"; anything else falls through to
	 * the generic getValue formatting.
	 */
	private String clickFlag ="";
	private Context context;
	
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public TextView txt_date, txt_time, txt_value, txt_meal;
		public LinearLayout layout_tableChartRow;
		public ViewHolder(View itemView) {
			super(itemView);
			txt_date = (TextView) itemView.findViewById(R.id.txt_tableChartDate);
			txt_time = (TextView) itemView.findViewById(R.id.txt_tableChartTime);
			txt_value = (TextView) itemView.findViewById(R.id.txt_tableChartValue);
			txt_meal = (TextView) itemView.findViewById(R.id.txt_tableChartMeal);
			layout_tableChartRow = (LinearLayout) itemView.findViewById(R.id.layout_tableChartRow);
		}
	}

	public TableChartRecyclerAdapter3(HashMap<String, ArrayList<DailyReadingValues>> readingList, ArrayList<DateValues> dateList, String clickFlag,Context mContext) {
		context=mContext;
		this.dateList.clear();
		this.clickFlag=clickFlag;
		this.readingList = readingList;
		// Copies from the last index down, so passing [a, b, c] stores [c, b, a].
		for(int i=dateList.size()-1;i>=0;i--){
			this.dateList.add(dateList.get(i));	
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// inflate the row layout from xml when needed
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tablechart_row, parent, false);
		ViewHolder viewHolder = new ViewHolder(view);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		// Layout settings are applied in every branch since a recycled holder keeps whatever
		// padding and visibility it last had. Only glucose shows the meal column, and the generic
		// case pads the values 60 px.
		if (clickFlag.equals("glucose")) {
			holder.txt_value.setPadding(0, 0, 0, 0);
			holder.txt_meal.setVisibility(android.view.View.VISIBLE);
		}else if(clickFlag.equals("pressure")){
			holder.txt_value.setPadding(0, 0, 0, 0);
			holder.txt_meal.setVisibility(android.view.View.GONE);
		}else{
			holder.txt_value.setPadding(60, 0, 0, 0);
			holder.txt_meal.setVisibility(android.view.View.GONE);
		}
						
		String dateKey = dateList.get(position).getDateValue();
		// Binding expects a non-null list for each date key; an empty list yields three empty
		// columns.
		ArrayList<DailyReadingValues> dailyReadings = readingList.get(dateKey);
		
		
		String timeString = "", valueString = "", mealString="";
		// Non-last entries end with one or more line breaks and the last ends with none. For
		// example, generic values 5 and 7 produce two lines in both the value and the time column.
		for (int m = 0; m < dailyReadings.size(); m++) {
			DailyReadingValues obj = dailyReadings.get(m);
			if (m == dailyReadings.size() - 1) {
				timeString = timeString + parseTime(obj.getTime());
				if (clickFlag.equals("pressure")) {
					// For example, systolic 130, diastolic 85 and pulse 70 display as "130 / 85
					// 70".
					valueString = valueString + obj.getSystolicValue() + " / " + obj.getDiastolicValue() + "   " + obj.getPulseValue();
				} else if (clickFlag.equals("oxygen")) {
					valueString = valueString + Util.round(obj.getOxygenValue());
				} else if (clickFlag.equals("glucose")) {
					mealString = mealString + obj.getMeal();
					valueString = valueString + Util.round(obj.getValue());
				} else {
					valueString = valueString + Util.round(obj.getValue());
				}
			} else {
				if (clickFlag.equals("pressure")) {
					valueString = valueString + obj.getSystolicValue() + " / " + obj.getDiastolicValue() + "   " + obj.getPulseValue() + "\n";
					timeString = timeString + parseTime(obj.getTime()) + "\n";
				} else if (clickFlag.equals("oxygen")) {
					valueString = valueString + Util.round(obj.getOxygenValue()) + "\n";
					timeString = timeString + parseTime(obj.getTime()) + "\n";
				} else if (clickFlag.equals("glucose")) {
					
					// Read from user preferences for each non-last glucose entry; the stored
					// string must be an integer or parseInt throws.
					int langId = Integer.parseInt(context.getSharedPreferences(CommonUtilities.USER_SP, 0).getString("language_id", "0"));
					// Under language id 11, the value and time columns add one, two or three
					// breaks per entry while the meal column adds one. "Other" or "Otro" gets one,
					// labels with "Antes" get two, and the rest get two when R.bool.isTab is true
					// and three otherwise.
					if(langId==11){ //Spanish
						if(obj.getMeal().equals("Other") || obj.getMeal().equals("Otro")){
							mealString = mealString + obj.getMeal() + "\n";
							valueString = valueString + Util.round(obj.getValue()) + "\n";
							timeString = timeString + parseTime(obj.getTime()) + "\n";
						}else if(obj.getMeal().contains("Antes")){
							mealString = mealString + obj.getMeal() + "\n";
							valueString = valueString + Util.round(obj.getValue()) + "\n\n";
							timeString = timeString + parseTime(obj.getTime()) + "\n\n";
						}else{
							if(context.getResources().getBoolean(R.bool.isTab)){
								mealString = mealString + obj.getMeal() + "\n";
								valueString = valueString + Util.round(obj.getValue()) + "\n\n";
								timeString = timeString + parseTime(obj.getTime()) + "\n\n";
							}else{
								mealString = mealString + obj.getMeal() + "\n";
								valueString = valueString + Util.round(obj.getValue()) + "\n\n\n";
								timeString = timeString + parseTime(obj.getTime()) + "\n\n\n";
							}
						}
					}else{
						mealString = mealString + obj.getMeal() + "\n";
						valueString = valueString + Util.round(obj.getValue()) + "\n";
						timeString = timeString + parseTime(obj.getTime()) + "\n";
					}
				} else {
					valueString = valueString + Util.round(obj.getValue()) + "\n";
					timeString = timeString + parseTime(obj.getTime()) + "\n";
				}
			}
		}
		// Odd positions and even positions get different backgrounds, reassigned on each bind for
		// recycled views.
		if(position%2 !=0){
			holder.layout_tableChartRow.setBackgroundColor(Color.parseColor("#fceed3"));
		}
		else{
			holder.layout_tableChartRow.setBackgroundColor(Color.parseColor("#80FFFFFF"));
		}
		holder.txt_date.setText(parseDate(dateKey));
		holder.txt_time.setText(timeString);
		holder.txt_value.setText(valueString);
		holder.txt_meal.setText(mealString);
		
	}

	@Override
	public int getItemCount() {
		// Every stored date becomes a row, so the row count equals the size of the caller's list.
		return dateList.size();
		
	}
	
	
	/**
	 * Parses with MM/dd/yyyy and formats with the default locale, so "01/05/2016" gives "Tue, Jan
	 * 05, 2016" in English. A parse failure logs the stack trace and returns null.
	 */
	public String parseDate(String date) {
		String inputDatePattern = "MM/dd/yyyy";
		String outputDatePattern = "EEE, MMM dd, yyyy";
		String finalDate = null;

		SimpleDateFormat inputSdf = new SimpleDateFormat(inputDatePattern);
		SimpleDateFormat outputSdf = new SimpleDateFormat(outputDatePattern);

		try {
			Date dateValue = inputSdf.parse(date);
			finalDate = outputSdf.format(dateValue);
			// for some language to remove "." after day name like "Mie., Jul 29, 2015"
			if(finalDate.contains(".,")){
				finalDate = finalDate.replace(".,", ",");
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return finalDate;
	}
	
	/**
	 * Converts "H:mm:ss" to "hh:mm a" and upper-cases the result, so "9:30:00" becomes "09:30 AM".
	 * It returns null if the input does not parse.
	 */
	public String parseTime(String time){
		String inputPattern = "H:mm:ss";
		String outputPattern = "hh:mm a";
		String finalTime = null;

		SimpleDateFormat inputSDF = new SimpleDateFormat(inputPattern);
		SimpleDateFormat outputSDF = new SimpleDateFormat(outputPattern);

		try {
			Date dateValue = inputSDF.parse(time);			
			finalTime = outputSDF.format(dateValue);
			finalTime = finalTime.toUpperCase();	
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return finalTime;
	}

}
