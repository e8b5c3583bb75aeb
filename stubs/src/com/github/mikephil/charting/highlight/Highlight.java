// Stand-in for MPAndroidChart 2.2.x Highlight: the x index and data set of a selected value.
package com.github.mikephil.charting.highlight;

public class Highlight {

	private final int mXIndex;
	private final int mDataSetIndex;

	public Highlight(int xIndex, int dataSetIndex) {
		mXIndex = xIndex;
		mDataSetIndex = dataSetIndex;
	}

	public int getXIndex() { return mXIndex; }
	public int getDataSetIndex() { return mDataSetIndex; }
}
