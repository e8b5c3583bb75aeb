// Stand-in for MPAndroidChart 2.2.x YAxis: a value axis and its number of labels.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

	public enum AxisDependency { LEFT, RIGHT }

	private int mLabelCount = 6;

	/** Labels are spread evenly from the axis minimum to its maximum, as force asks; count is kept in 2..25 as in the library. */
	public void setLabelCount(int count, boolean force) { mLabelCount = Math.max(2, Math.min(25, count)); }
	// No zero line is drawn (see AxisBase); the app turns it off.
	public void setDrawZeroLine(boolean enabled) { }
	public void setZeroLineColor(int color) { }

	public int getLabelCount() { return mLabelCount; }
}
