// Stand-in for MPAndroidChart 2.2.x XAxis: where the x labels go and how many are skipped.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

	public enum XAxisPosition { TOP, BOTTOM }

	private XAxisPosition mPosition = XAxisPosition.TOP;
	private int mLabelsToSkip;

	public void setPosition(XAxisPosition position) { mPosition = position; }
	/** Labels left out after each one drawn. */
	public void setLabelsToSkip(int count) { mLabelsToSkip = Math.max(0, count); }
	// The library uses this space only while it picks the labels to skip itself, which the app turns
	// off with setLabelsToSkip; this stand-in never picks them, so the space has no effect.
	public void setSpaceBetweenLabels(int characters) { }

	public XAxisPosition getPosition() { return mPosition; }
	public int getLabelsToSkip() { return mLabelsToSkip; }
}
