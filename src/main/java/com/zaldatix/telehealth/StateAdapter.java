/*
 * Fills a spinner with State items. The closed view and each drop-down row are made by the same
 * method: it inflates the given layout, shows the state name, and sets the full name as the
 * content description that accessibility services read.
 */
package com.zaldatix.telehealth;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zaldatix.telehealth.bean.State;

import java.util.List;

public class StateAdapter extends ArrayAdapter{

    private List<State> stateList;
    private Context context;
    private LayoutInflater mInflater;
    private int resource;

    public StateAdapter(@NonNull Context context, int resource, List<State> stateList) {
        super(context, resource, 0, stateList);
        this.context = context;
        this.stateList = stateList;
        mInflater = LayoutInflater.from(context);
        this.resource = resource;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    private View createItemView(int position, View convertView, ViewGroup parent) {

        // A new view is inflated on every call and convertView is not reused, so each row always
        // shows its own state.
        final View view = mInflater.inflate(resource, parent, false);
        TextView stateName = (TextView) view.findViewById(R.id.txt_spinnerItem);

        State state = stateList.get(position);
        stateName.setText(state.getStateName());
        stateName.setContentDescription(state.getFullName());
        return view;
    }
}
