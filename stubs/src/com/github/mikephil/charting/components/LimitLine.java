// Stand-in for the MPAndroidChart 2.2.x LimitLine of the copy the app was built with, whose
// constructor also takes a Context (used here to turn dp sizes into pixels).
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;

public class LimitLine extends ComponentBase {

	public enum LimitLabelPosition { LEFT_TOP, RIGHT_TOP }

	private final float mLimit;
	private final float mDensity;
	private String mLabel;
	private int mLineColor = Color.rgb(237, 91, 91);
	private float mLineWidth;
	private DashPathEffect mDashPathEffect;
	private LimitLabelPosition mLabelPosition = LimitLabelPosition.RIGHT_TOP;

	public LimitLine(float limit, String label, Context context) {
		mLimit = limit;
		mLabel = label;
		mDensity = context.getResources().getDisplayMetrics().density;
		mLineWidth = 2f * mDensity;
	}

	public void setLabel(String label) { mLabel = label; }
	public void setLineColor(int color) { mLineColor = color; }
	public void setLabelPosition(LimitLabelPosition position) { mLabelPosition = position; }
	/** Width in dp, kept in 0.2..12 as in the library. */
	public void setLineWidth(float width) { mLineWidth = Math.max(0.2f, Math.min(12f, width)) * mDensity; }

	/** Dashes of lineLength and spaceLength dp, starting phase dp in. */
	public void enableDashedLine(float lineLength, float spaceLength, float phase) {
		mDashPathEffect = new DashPathEffect(new float[] { lineLength * mDensity, spaceLength * mDensity }, phase * mDensity);
	}

	public float getLimit() { return mLimit; }
	public String getLabel() { return mLabel; }
	public int getLineColor() { return mLineColor; }
	/** Width in pixels. */
	public float getLineWidth() { return mLineWidth; }
	public DashPathEffect getDashPathEffect() { return mDashPathEffect; }
	public LimitLabelPosition getLabelPosition() { return mLabelPosition; }
}
