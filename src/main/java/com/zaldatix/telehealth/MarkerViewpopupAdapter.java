/*
 * Adapter that fills one chart-marker popup row per reading with a formatted time, the value and a
 * meal label. The flag passed in picks which reading field supplies the value and whether the meal
 * label is shown. Within a pressure or oxygen chart, dataSetIndex picks the series. Holders are
 * inflated from the mymarkerview_popup_row layout and bound by position from readingList.
 */
package com.zaldatix.telehealth;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zaldatix.telehealth.bean.DailyReadingValues;
import com.zaldatix.telehealth.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * <h1>MarkerViewpopupAdapter</h1>
 * <p>Lists the readings shown in the chart marker popup.</p>
 */
public class MarkerViewpopupAdapter extends RecyclerView.Adapter<MarkerViewpopupAdapter.ReviewViewHolder> {
    private Context context;
    private ArrayList<DailyReadingValues> readingList;
    /**
     * Compared with "pressure", "oxygen" and "glucose" through flag.equals, so it must not be
     * null; any other value shows the rounded plain value.
     */
    String flag;
    /**
     * For "pressure", 0, 1 and 2 select systolic, diastolic and pulse; for "oxygen", 0 and 1
     * select oxygen and pulse; any other index leaves the value as an empty string.
     */
    int dataSetIndex;

    /**
     * Constructor
     *
     * @param context Context
     * @param readingList     readings to display
     */
    public MarkerViewpopupAdapter(Context context, ArrayList<DailyReadingValues> readingList, String flag, int dataSetIndex) {
        this.context = context;
        this.readingList = readingList;
        this.flag = flag;
        this.dataSetIndex = dataSetIndex;
    }


    @Override
    public int getItemCount() {
        return readingList.size();
    }

    @Override
    public ReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mymarkerview_popup_row, parent, false);
        return new ReviewViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ReviewViewHolder holder, int position) {

        DailyReadingValues readings = readingList.get(position);
        String value = "";

        if(flag.equals("pressure")) {
            if(dataSetIndex == 0)
                value = "" + readings.getSystolicValue();
            else if (dataSetIndex == 1)
                value =  "" + readings.getDiastolicValue();
            else if (dataSetIndex == 2)
                value = "" + readings.getPulseValue();

        }
        else if(flag.equals("oxygen")){
            if(dataSetIndex == 0)
                value = "" + readings.getOxygenValue();
            else if (dataSetIndex == 1)
                value =  "" + readings.getPulseValue();
        }
        else {
            // Charts other than pressure and oxygen, glucose included, show getValue passed
            // through Util.round.
            value = "" + Util.round(readings.getValue());
        }
        holder.txt_time.setText(parseTime(readings.getTime()));
        holder.txt_value.setText(value);
        holder.txt_indicator.setText(readings.getMeal());

    }

    /**
     * Turns a 24-hour time into a 12-hour one with an upper-cased day-half marker. In an English
     * locale, "9:30:00" becomes "09:30 AM" and "14:05:00" becomes "02:05 PM". A string that fails
     * to parse returns null.
     */
    public String parseTime(String serverDate) {
        SimpleDateFormat inFormat = new SimpleDateFormat("H:mm:ss");
        SimpleDateFormat outFormat = new SimpleDateFormat("hh:mm a");
        // time component of date/time
        String output = null;
        try {
            output = outFormat.format(inFormat.parse(serverDate)).toUpperCase();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return output;
    }

    public class ReviewViewHolder extends RecyclerView.ViewHolder {

        TextView txt_time, txt_value, txt_indicator;

        public ReviewViewHolder(View view) {
            super(view);

            txt_time = (TextView) view.findViewById(R.id.txt_myMarkerTime);
            txt_value = (TextView) view.findViewById(R.id.txt_myMarkerValue);
            txt_indicator = (TextView) view.findViewById(R.id.txt_myMarkerMealIndicator);
            // Visibility is set once when the holder is created, not on each bind; this works
            // because flag is the same for every row of this adapter.
            if(flag.equals("glucose")){
                txt_indicator.setVisibility(View.VISIBLE);
            }
            else {
                txt_indicator.setVisibility(View.GONE);
            }

        }
    }
}
