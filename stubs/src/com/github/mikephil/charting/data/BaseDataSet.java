// Stand-in for MPAndroidChart 2.2.x BaseDataSet/DataSet: a labelled list of entries with its colours
// and value text settings.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.Collections;
import java.util.List;

public abstract class BaseDataSet<T extends Entry> {

	private final List<T> mEntries;
	private final String mLabel;
	private List<Integer> mColors = Collections.singletonList(Color.rgb(140, 234, 255));
	private List<Integer> mValueTextColors = Collections.singletonList(Color.BLACK);
	private float mValueTextSize = 17f;
	private boolean mDrawValues = true;
	private ValueFormatter mValueFormatter;
	private int mHighLightColor = Color.rgb(255, 187, 115);

	public BaseDataSet(List<T> entries, String label) {
		mEntries = entries;
		mLabel = label;
	}

	public void setColor(int color) { mColors = Collections.singletonList(color); }
	/** Colours repeat over the entries: entry i takes colour i modulo their number. */
	public void setColors(List<Integer> colors) { mColors = colors; }
	public void setValueTextColors(List<Integer> colors) { mValueTextColors = colors; }
	/** Size in dp. */
	public void setValueTextSize(float size) { mValueTextSize = size; }
	public void setDrawValues(boolean enabled) { mDrawValues = enabled; }
	public void setValueFormatter(ValueFormatter formatter) { mValueFormatter = formatter; }
	public void setHighLightColor(int color) { mHighLightColor = color; }

	public List<T> getEntries() { return mEntries; }
	public String getLabel() { return mLabel; }
	public int getColor(int index) { return mColors.get(index % mColors.size()); }
	public int getValueTextColor(int index) { return mValueTextColors.get(index % mValueTextColors.size()); }
	public float getValueTextSize() { return mValueTextSize; }
	public boolean isDrawValuesEnabled() { return mDrawValues; }
	/** The formatter set, or null. */
	public ValueFormatter getValueFormatter() { return mValueFormatter; }
	public int getHighLightColor() { return mHighLightColor; }

	/** The entry at x index xIndex, or null. */
	public T getEntryForXIndex(int xIndex) {
		for (T e : mEntries) {
			if (e.getXIndex() == xIndex) {
				return e;
			}
		}
		return null;
	}
}
