// Stand-in for MPAndroidChart 2.2.x Chart and BarLineChartBase: a ViewGroup that holds its data, axes,
// limit lines, legend, description and marker and draws them plainly in onDraw.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BaseDataSet;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T extends ChartData<? extends BaseDataSet<? extends Entry>>> extends ViewGroup {

	protected T mData;
	protected Highlight mHighlight;
	protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
	private final XAxis mXAxis = new XAxis();
	private final YAxis mAxisLeft = new YAxis();
	private final YAxis mAxisRight = new YAxis();
	private final Legend mLegend = new Legend();
	private final DecimalFormat mFormat = new DecimalFormat("###,###,##0.#");
	private final float mDensity;
	private String mDescription = "Description";
	private float mExtraTopOffset;
	private float mExtraRightOffset;
	private MarkerView mMarkerView;
	private OnChartValueSelectedListener mSelectionListener;
	private float mVisibleXRangeMax;
	private float mVisibleYRangeMax;
	// The x window drawn is mXSpan wide from mXMin + mXScroll, within mXMin..mXMax; y runs mYMin..mYMax.
	private float mXMin, mXMax, mXSpan, mXScroll, mYMin, mYMax;
	private float mDownX, mDownScroll;
	private boolean mDragged;

	public Chart(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		mDensity = getResources().getDisplayMetrics().density;
	}

	/** Room kept before the first and after the last x index, in x units. */
	protected abstract float getXPadding();

	/** Draws the data sets; the canvas is clipped to the content area. */
	protected abstract void drawData(Canvas canvas);

	/** The data set touched at pixel (px, py) within x index xIndex, or -1. */
	protected abstract int getDataSetIndexAt(int xIndex, float px, float py);

	/** Pixel x of the value of a data set at xIndex. */
	protected abstract float getEntryPixelX(int xIndex, int dataSetIndex);

	public void setData(T data) {
		mData = data;
		mHighlight = null;
		invalidate();
	}

	public void clear() {
		mData = null;
		mHighlight = null;
		invalidate();
	}

	/** Drops the visible range limit and scrolls back to the start. */
	public void fitScreen() {
		mVisibleXRangeMax = 0;
		mXScroll = 0;
		invalidate();
	}

	public T getData() { return mData; }

	/** Where entry e of the chart's data is drawn, in pixels of this view; null for no entry. */
	public PointF getPosition(Entry e, YAxis.AxisDependency axis) {
		if (e == null || mData == null) {
			return null;
		}
		computeRanges();
		computeContentRect();
		for (int k = 0; k < mData.getDataSets().size(); k++) {
			if (mData.getDataSets().get(k).getEntries().contains(e)) {
				return new PointF(getEntryPixelX(e.getXIndex(), k), getPixelY(e.getVal()));
			}
		}
		return null;
	}

	public XAxis getXAxis() { return mXAxis; }
	public YAxis getAxisLeft() { return mAxisLeft; }
	public YAxis getAxisRight() { return mAxisRight; }
	public Legend getLegend() { return mLegend; }
	public void setDescription(String description) { mDescription = description; }
	/** dp added above the content. */
	public void setExtraTopOffset(float offset) { mExtraTopOffset = offset; }
	/** dp added right of the content. */
	public void setExtraRightOffset(float offset) { mExtraRightOffset = offset; }
	public void setMarkerView(MarkerView markerView) { mMarkerView = markerView; }
	public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { mSelectionListener = l; }
	// This stand-in has no pinch zoom, so scaling is always off.
	public void setScaleEnabled(boolean enabled) { }
	public void setScaleXEnabled(boolean enabled) { }
	/** At most this many x units are shown at once; the rest is reached by dragging sideways. */
	public void setVisibleXRangeMaximum(float maxXRange) { mVisibleXRangeMax = maxXRange; }

	/** At most this much of the y range is shown, from its minimum up. The data is drawn against the left axis. */
	public void setVisibleYRangeMaximum(float maxYRange, YAxis.AxisDependency axis) {
		if (axis == YAxis.AxisDependency.LEFT) {
			mVisibleYRangeMax = maxYRange;
		}
	}

	/** Selects the first of highs without telling the listener; null or empty clears the selection. */
	public void highlightValues(Highlight[] highs) {
		mHighlight = highs == null || highs.length == 0 ? null : highs[0];
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	protected float dp(float value) { return value * mDensity; }

	protected float getPixelX(float x) {
		RectF c = mViewPortHandler.getContentRect();
		return c.left + (x - mXMin - mXScroll) / mXSpan * c.width();
	}

	protected float getPixelY(float y) {
		RectF c = mViewPortHandler.getContentRect();
		return c.bottom - (y - mYMin) / (mYMax - mYMin) * c.height();
	}

	/** Sets the paint for text of color, sizeDp and align, or for lines when align is null. */
	protected void setPaint(int color, float sizeDp, Paint.Align align) {
		mPaint.setColor(color);
		mPaint.setPathEffect(null);
		mPaint.setStyle(align == null ? Paint.Style.STROKE : Paint.Style.FILL);
		mPaint.setStrokeWidth(dp(sizeDp));
		mPaint.setTextSize(dp(sizeDp));
		mPaint.setTextAlign(align == null ? Paint.Align.LEFT : align);
	}

	/** Draws entry e's value above (x, y) in the set's text colour, through its formatter if it has one. */
	protected void drawValue(Canvas canvas, BaseDataSet<?> set, int dataSetIndex, int entryIndex, float x, float y) {
		Entry e = set.getEntries().get(entryIndex);
		String text = set.getValueFormatter() == null ? mFormat.format(e.getVal())
				: set.getValueFormatter().getFormattedValue(e.getVal(), e, dataSetIndex, mViewPortHandler);
		setPaint(set.getValueTextColor(entryIndex), set.getValueTextSize(), Paint.Align.CENTER);
		canvas.drawText(text, x, y - dp(4), mPaint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mData == null) {
			return;
		}
		computeRanges();
		RectF c = computeContentRect();
		canvas.save();
		canvas.clipRect(c);
		drawData(canvas);
		canvas.restore();
		for (LimitLine line : mAxisLeft.getLimitLines()) {
			drawLimitLine(canvas, c, line);
		}
		drawXLabels(canvas, c);
		drawYLabels(canvas, mAxisLeft, c, c.left - dp(5), Paint.Align.RIGHT);
		drawYLabels(canvas, mAxisRight, c, c.right + dp(5), Paint.Align.LEFT);
		drawLegend(canvas);
		if (mDescription != null && mDescription.length() > 0) {
			setPaint(Color.BLACK, 8f, Paint.Align.RIGHT);
			canvas.drawText(mDescription, getWidth() - dp(10), getHeight() - dp(10), mPaint);
		}
		drawMarker(canvas, c);
	}

	private void computeRanges() {
		mXMin = mXAxis.getAxisMin(-getXPadding());
		mXMax = Math.max(mXAxis.getAxisMax(mData.getXVals().size() - 1 + getXPadding()), mXMin + 1);
		float full = mXMax - mXMin;
		mXSpan = mVisibleXRangeMax > 0 && mVisibleXRangeMax < full ? mVisibleXRangeMax : full;
		mXScroll = Math.max(0, Math.min(mXScroll, full - mXSpan));

		float dataMin = Float.MAX_VALUE, dataMax = -Float.MAX_VALUE;
		for (BaseDataSet<? extends Entry> set : mData.getDataSets()) {
			for (Entry e : set.getEntries()) {
				dataMin = Math.min(dataMin, e.getVal());
				dataMax = Math.max(dataMax, e.getVal());
			}
		}
		mYMin = mAxisLeft.getAxisMin(dataMin > dataMax ? 0 : dataMin);
		mYMax = mAxisLeft.getAxisMax(dataMin > dataMax ? 1 : dataMax);
		if (mVisibleYRangeMax > 0 && mYMax - mYMin > mVisibleYRangeMax) {
			mYMax = mYMin + mVisibleYRangeMax;
		}
		if (mYMax <= mYMin) {
			mYMax = mYMin + 1;
		}
	}

	private RectF computeContentRect() {
		float left = dp(5), right = dp(5 + mExtraRightOffset), top = dp(5 + mExtraTopOffset), bottom = dp(5);
		left += mAxisLeft.isEnabled() ? widestLabel(mAxisLeft) + dp(10) : 0;
		right += mAxisRight.isEnabled() ? widestLabel(mAxisRight) + dp(10) : 0;
		if (mXAxis.isEnabled() && mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
			bottom += dp(mXAxis.getTextSize() + 5);
		} else if (mXAxis.isEnabled()) {
			top += dp(mXAxis.getTextSize() + 5);
		}
		bottom += mLegend.isEnabled() ? dp(mLegend.getTextSize() + 10) : 0;
		RectF c = mViewPortHandler.getContentRect();
		c.set(left, top, getWidth() - right, getHeight() - bottom);
		return c;
	}

	/** Label values of an axis, evenly from its minimum to its maximum; the right axis falls back to the left's range. */
	private float[] axisValues(YAxis axis) {
		float min = axis.getAxisMin(mYMin), max = axis.getAxisMax(mYMax);
		float[] values = new float[axis.getLabelCount()];
		for (int i = 0; i < values.length; i++) {
			values[i] = min + (max - min) * i / (values.length - 1);
		}
		return values;
	}

	private float widestLabel(YAxis axis) {
		setPaint(axis.getTextColor(), axis.getTextSize(), Paint.Align.LEFT);
		float widest = 0;
		for (float v : axisValues(axis)) {
			widest = Math.max(widest, mPaint.measureText(mFormat.format(v)));
		}
		return widest;
	}

	private void drawLimitLine(Canvas canvas, RectF c, LimitLine line) {
		if (line.getLimit() < mYMin || line.getLimit() > mYMax) {
			return;
		}
		float y = getPixelY(line.getLimit());
		setPaint(line.getLineColor(), 0, null);
		mPaint.setStrokeWidth(line.getLineWidth());
		mPaint.setPathEffect(line.getDashPathEffect());
		canvas.drawLine(c.left, y, c.right, y, mPaint);
		if (line.getLabel() != null && line.getLabel().length() > 0) {
			boolean left = line.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_TOP;
			setPaint(line.getTextColor(), line.getTextSize(), left ? Paint.Align.LEFT : Paint.Align.RIGHT);
			canvas.drawText(line.getLabel(), left ? c.left + dp(4) : c.right - dp(4), y - line.getLineWidth() - dp(4), mPaint);
		}
	}

	private void drawXLabels(Canvas canvas, RectF c) {
		List<String> labels = mData.getXVals();
		if (!mXAxis.isEnabled() || labels.isEmpty()) {
			return;
		}
		setPaint(mXAxis.getTextColor(), mXAxis.getTextSize(), Paint.Align.CENTER);
		int step = mXAxis.getLabelsToSkip() + 1;
		boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
		float y = bottom ? c.bottom + dp(4) + mPaint.getTextSize() : c.top - dp(4);
		for (int i = 0; i < labels.size(); i += step) {
			float x = getPixelX(i);
			if (x >= c.left - 1 && x <= c.right + 1) {
				canvas.drawText(labels.get(i), x, y, mPaint);
			}
		}
	}

	private void drawYLabels(Canvas canvas, YAxis axis, RectF c, float x, Paint.Align align) {
		if (!axis.isEnabled()) {
			return;
		}
		float[] values = axisValues(axis);
		setPaint(axis.getTextColor(), axis.getTextSize(), align);
		for (int i = 0; i < values.length; i++) {
			float y = c.bottom - c.height() * i / (values.length - 1) + mPaint.getTextSize() / 3;
			canvas.drawText(mFormat.format(values[i]), x, y, mPaint);
		}
	}

	private void drawLegend(Canvas canvas) {
		if (!mLegend.isEnabled()) {
			return;
		}
		List<Integer> colors = mLegend.getCustomColors();
		List<String> labels = mLegend.getCustomLabels();
		if (colors == null) {
			colors = new ArrayList<Integer>();
			labels = new ArrayList<String>();
			for (BaseDataSet<? extends Entry> set : mData.getDataSets()) {
				colors.add(set.getColor(0));
				labels.add(set.getLabel());
			}
		}
		setPaint(mLegend.getTextColor(), mLegend.getTextSize(), Paint.Align.LEFT);
		float box = dp(8), x = dp(5), y = getHeight() - dp(5) - mPaint.getTextSize();
		for (int i = 0; i < colors.size(); i++) {
			mPaint.setColor(colors.get(i));
			canvas.drawRect(x, y, x + box, y + box, mPaint);
			mPaint.setColor(mLegend.getTextColor());
			canvas.drawText(labels.get(i), x + box + dp(3), y + box, mPaint);
			x += box + dp(13) + mPaint.measureText(labels.get(i));
		}
	}

	private void drawMarker(Canvas canvas, RectF c) {
		if (mMarkerView == null || mHighlight == null || mHighlight.getDataSetIndex() >= mData.getDataSets().size()) {
			return;
		}
		Entry e = mData.getDataSets().get(mHighlight.getDataSetIndex()).getEntryForXIndex(mHighlight.getXIndex());
		float x = getEntryPixelX(mHighlight.getXIndex(), mHighlight.getDataSetIndex());
		if (e == null || x < c.left || x > c.right) {
			return;
		}
		mMarkerView.refreshContent(e, mHighlight);
		mMarkerView.measureAndLayout();
		// Kept below the top edge of the chart.
		mMarkerView.draw(canvas, x, Math.max(getPixelY(e.getVal()), mMarkerView.getHeight()));
	}

	/** A tap selects the value under it; a sideways drag scrolls when not all x values fit. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mData == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownScroll = mXScroll;
			mDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - mDownX;
			mDragged |= Math.abs(dx) > dp(8);
			if (mDragged && mXSpan < mXMax - mXMin) {
				mXScroll = mDownScroll - dx / mViewPortHandler.getContentRect().width() * mXSpan;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!mDragged) {
				performClick();
				selectAt(event.getX(), event.getY());
			}
			break;
		}
		return true;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	/** Selects the value under a tap, or clears the selection when there is none or it is tapped again. */
	private void selectAt(float px, float py) {
		RectF c = mViewPortHandler.getContentRect();
		int xIndex = Math.round(mXMin + mXScroll + (px - c.left) / c.width() * mXSpan);
		int set = xIndex < 0 || xIndex >= mData.getXVals().size() ? -1 : getDataSetIndexAt(xIndex, px, py);
		if (set < 0 || (mHighlight != null && mHighlight.getXIndex() == xIndex && mHighlight.getDataSetIndex() == set)) {
			mHighlight = null;
			if (mSelectionListener != null) {
				mSelectionListener.onNothingSelected();
			}
		} else {
			mHighlight = new Highlight(xIndex, set);
			if (mSelectionListener != null) {
				mSelectionListener.onValueSelected(mData.getDataSets().get(set).getEntryForXIndex(xIndex), set, mHighlight);
			}
		}
		invalidate();
	}
}
