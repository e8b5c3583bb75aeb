// Stand-in for MPAndroidChart 2.2.x BarDataSet: bars of one series and the space around them.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends BaseDataSet<BarEntry> implements IBarDataSet {

	private float mBarSpacePercent = 15f;

	public BarDataSet(List<BarEntry> entries, String label) {
		super(entries, label);
	}

	/** Space left free beside the bar, in percent of its share of the x slot. */
	public void setBarSpacePercent(float percent) { mBarSpacePercent = percent; }
	public float getBarSpacePercent() { return mBarSpacePercent; }
}
