// Stand-in for MPAndroidChart 2.2.x LineChart: each data set as a line through its values, with circles.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends Chart<LineData> {

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected float getXPadding() { return 0f; }

	@Override
	protected float getEntryPixelX(int xIndex, int dataSetIndex) { return getPixelX(xIndex); }

	@Override
	protected void drawData(Canvas canvas) {
		for (int k = 0; k < mData.getDataSets().size(); k++) {
			LineDataSet set = mData.getDataSets().get(k);
			List<Entry> entries = set.getEntries();
			Path path = new Path();
			for (int j = 0; j < entries.size(); j++) {
				float x = getPixelX(entries.get(j).getXIndex()), y = getPixelY(entries.get(j).getVal());
				if (j == 0) {
					path.moveTo(x, y);
				} else if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
					// Control points halfway across keep the curve level at each value.
					float x0 = getPixelX(entries.get(j - 1).getXIndex()), y0 = getPixelY(entries.get(j - 1).getVal());
					path.cubicTo((x0 + x) / 2, y0, (x0 + x) / 2, y, x, y);
				} else {
					path.lineTo(x, y);
				}
			}
			setPaint(set.getColor(0), set.getLineWidth(), null);
			canvas.drawPath(path, mPaint);

			for (int j = 0; j < entries.size(); j++) {
				float x = getPixelX(entries.get(j).getXIndex()), y = getPixelY(entries.get(j).getVal());
				float radius = set.isDrawCirclesEnabled() ? dp(set.getCircleRadius()) : 0;
				if (radius > 0) {
					setPaint(set.getCircleColor(j), 0, Paint.Align.CENTER);
					canvas.drawCircle(x, y, radius, mPaint);
					if (set.isDrawCircleHoleEnabled()) {
						// The hole is always white here, while the library uses the set's circle
						// hole colour, which is white by default.
						mPaint.setColor(Color.WHITE);
						canvas.drawCircle(x, y, radius / 2, mPaint);
					}
				}
				if (set.isDrawValuesEnabled()) {
					drawValue(canvas, set, k, j, x, y - radius);
				}
			}

			// Only a vertical line is drawn here, through the selected x index; the library also
			// draws a horizontal highlight line through the selected value when highlight
			// indicators are on.
			if (mHighlight != null && mHighlight.getDataSetIndex() == k && set.isDrawHighlightIndicatorsEnabled()) {
				float x = getPixelX(mHighlight.getXIndex());
				setPaint(set.getHighLightColor(), 1, null);
				canvas.drawLine(x, 0, x, getHeight(), mPaint);
			}
		}
	}

	/** The set whose value at xIndex is nearest the tap in height. */
	@Override
	protected int getDataSetIndexAt(int xIndex, float px, float py) {
		int nearest = -1;
		float distance = Float.MAX_VALUE;
		for (int k = 0; k < mData.getDataSets().size(); k++) {
			Entry e = mData.getDataSets().get(k).getEntryForXIndex(xIndex);
			if (e != null && Math.abs(getPixelY(e.getVal()) - py) < distance) {
				distance = Math.abs(getPixelY(e.getVal()) - py);
				nearest = k;
			}
		}
		return nearest;
	}
}
