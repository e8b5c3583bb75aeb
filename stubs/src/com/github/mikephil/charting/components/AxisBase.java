// Stand-in for MPAndroidChart 2.2.x AxisBase: an axis's limit lines and its range when fixed by the caller.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {

	private final List<LimitLine> mLimitLines = new ArrayList<LimitLine>();
	private Float mAxisMin;
	private Float mAxisMax;

	public void addLimitLine(LimitLine line) { mLimitLines.add(line); }
	public void removeAllLimitLines() { mLimitLines.clear(); }
	public void setAxisMinValue(float min) { mAxisMin = min; }
	public void setAxisMaxValue(float max) { mAxisMax = max; }

	// This stand-in draws no grid or axis lines, which the app turns off on every axis; their
	// settings are accepted and have no effect, as in the library while the lines are off.
	public void setDrawGridLines(boolean enabled) { }
	public void setDrawAxisLine(boolean enabled) { }
	public void setGridColor(int color) { }
	public void setGridLineWidth(float width) { }
	public void enableGridDashedLine(float lineLength, float spaceLength, float phase) { }

	public List<LimitLine> getLimitLines() { return mLimitLines; }
	/** The minimum set with setAxisMinValue, else dataMin. */
	public float getAxisMin(float dataMin) { return mAxisMin != null ? mAxisMin : dataMin; }
	/** The maximum set with setAxisMaxValue, else dataMax. */
	public float getAxisMax(float dataMax) { return mAxisMax != null ? mAxisMax : dataMax; }
}
