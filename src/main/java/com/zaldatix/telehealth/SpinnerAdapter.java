/*
 * Adapts a list of State beans to a spinner, so that the closed spinner and its drop-down both use
 * the same spinner_row layout. The first entry is drawn in gray3 and every other entry in black,
 * with the state name as the text.
 */
package com.zaldatix.telehealth;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaldatix.telehealth.bean.State;

import java.util.List;

/**
 * Adapter for the state spinner
 */
public class SpinnerAdapter extends ArrayAdapter<State> {

    LayoutInflater flater;
    private Activity activity;
    /**
     * This is the same list passed to the ArrayAdapter constructor, so positions in both refer to
     * the same items.
     */
    private List<State> stateList;

    public SpinnerAdapter(Activity context, int resouceId, List<State> stateList) {
        super(context, resouceId, stateList);
        this.activity = context;
        this.stateList = stateList;
        flater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is never reused, so each call builds
        // a fresh view.
        View rowView = flater.inflate(R.layout.spinner_row, parent, false);

        State spinnerItem = stateList.get(position);

        TextView speciName = (TextView) rowView.findViewById(R.id.txt_stateName);

        if (position == 0) {
            speciName.setTextColor(activity.getResources().getColor(R.color.gray3));
        } else {
            speciName.setTextColor(Color.BLACK);
        }
        speciName.setText(spinnerItem.getStateName());

        return rowView;
    }
}
