/*
 * Sets up the reminder flow, forwards to HFPMainActivity in a new task and closes itself at once.
 */
package com.zaldatix.telehealth;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import com.zaldatix.telehealth.util.CommonUtilities;
import android.util.Log;

public class CallActivity extends Titlewindow{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call);
		Log.e("CallActivity","onCreate");
		getActionBar().setTitle(getResources().getString(R.string.actionbar_name));
		SharedPreferences cluster = getSharedPreferences(CommonUtilities.CLUSTER_SP, 0);
		String clustervalue = cluster.getString("clustorNo","-1");
		
		SharedPreferences prf = getSharedPreferences(CommonUtilities.USER_FLOW_SP, 0);
		SharedPreferences.Editor editor = prf.edit();
		// With flow set to 0, BLECheckActivity.save does not stamp a new section date.
		// reminder_path and is_reminder_flow are both set to 1 in the same commit.
		editor.putInt("flow", 0);
		editor.putInt("reminder_path", 1);
		editor.putInt("is_reminder_flow", 1);
		editor.commit();
		
		Intent i = new Intent(this,HFPMainActivity.class); 
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		// Finishing right after startActivity keeps this screen out of the back stack.
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
