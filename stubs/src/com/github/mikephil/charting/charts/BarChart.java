// Stand-in for MPAndroidChart 2.2.x BarChart: one bar per data set in each x slot, side by side.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends Chart<BarData> {

	public BarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected float getXPadding() { return 0.5f; }

	/** Left edge, in x units, of the bar of set k at xIndex: the slot is shared evenly by the sets. */
	private float barLeft(int xIndex, int k) {
		float share = 1f / mData.getDataSets().size();
		return xIndex - 0.5f + share * (k + mData.getDataSets().get(k).getBarSpacePercent() / 200f);
	}

	private float barWidth(int k) {
		return (1f - mData.getDataSets().get(k).getBarSpacePercent() / 100f) / mData.getDataSets().size();
	}

	@Override
	protected float getEntryPixelX(int xIndex, int dataSetIndex) {
		return getPixelX(barLeft(xIndex, dataSetIndex) + barWidth(dataSetIndex) / 2);
	}

	@Override
	protected void drawData(Canvas canvas) {
		for (int k = 0; k < mData.getDataSets().size(); k++) {
			BarDataSet set = mData.getDataSets().get(k);
			for (int j = 0; j < set.getEntries().size(); j++) {
				BarEntry e = set.getEntries().get(j);
				float left = getPixelX(barLeft(e.getXIndex(), k)), right = getPixelX(barLeft(e.getXIndex(), k) + barWidth(k));
				float top = getPixelY(Math.max(e.getVal(), 0)), bottom = getPixelY(Math.min(e.getVal(), 0));
				setPaint(set.getColor(j), 0, Paint.Align.CENTER);
				canvas.drawRect(left, top, right, bottom, mPaint);
				if (mHighlight != null && mHighlight.getDataSetIndex() == k && mHighlight.getXIndex() == e.getXIndex()) {
					mPaint.setColor(set.getHighLightColor());
					mPaint.setAlpha(120);
					canvas.drawRect(left, top, right, bottom, mPaint);
				}
				if (set.isDrawValuesEnabled()) {
					drawValue(canvas, set, k, j, (left + right) / 2, top);
				}
			}
		}
	}

	/** The set whose share of the x slot holds the tap. */
	@Override
	protected int getDataSetIndexAt(int xIndex, float px, float py) {
		int n = mData.getDataSets().size();
		float slotLeft = getPixelX(xIndex - 0.5f), slotWidth = getPixelX(xIndex + 0.5f) - slotLeft;
		int k = Math.max(0, Math.min(n - 1, (int) ((px - slotLeft) / slotWidth * n)));
		return mData.getDataSets().get(k).getEntryForXIndex(xIndex) == null ? -1 : k;
	}
}
