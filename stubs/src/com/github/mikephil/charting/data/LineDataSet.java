// Stand-in for MPAndroidChart 2.2.x LineDataSet: line, circle and highlight settings of one line.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.Collections;
import java.util.List;

public class LineDataSet extends BaseDataSet<Entry> implements ILineDataSet {

	public enum Mode { LINEAR, CUBIC_BEZIER }

	private Mode mMode = Mode.LINEAR;
	private float mLineWidth = 2.5f;
	private float mCircleRadius = 8f;
	private List<Integer> mCircleColors = Collections.singletonList(getColor(0));
	private boolean mDrawCircles = true;
	private boolean mDrawCircleHole = true;
	private boolean mDrawHighlightIndicators = true;

	public LineDataSet(List<Entry> entries, String label) {
		super(entries, label);
	}

	public void setMode(Mode mode) { mMode = mode; }
	/** Width in dp. */
	public void setLineWidth(float width) { mLineWidth = width; }
	/** Radius in dp. */
	public void setCircleRadius(float radius) { mCircleRadius = radius; }
	/** Circle i takes colour i modulo their number. */
	public void setCircleColors(List<Integer> colors) { mCircleColors = colors; }
	public void setDrawCircles(boolean enabled) { mDrawCircles = enabled; }
	public void setDrawCircleHole(boolean enabled) { mDrawCircleHole = enabled; }
	/** A line across the chart at the selected value. */
	public void setDrawHighlightIndicators(boolean enabled) { mDrawHighlightIndicators = enabled; }

	public Mode getMode() { return mMode; }
	public float getLineWidth() { return mLineWidth; }
	public float getCircleRadius() { return mCircleRadius; }
	public int getCircleColor(int index) { return mCircleColors.get(index % mCircleColors.size()); }
	public boolean isDrawCirclesEnabled() { return mDrawCircles; }
	public boolean isDrawCircleHoleEnabled() { return mDrawCircleHole; }
	public boolean isDrawHighlightIndicatorsEnabled() { return mDrawHighlightIndicators; }
}
