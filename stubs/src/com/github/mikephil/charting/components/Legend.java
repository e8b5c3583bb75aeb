// Stand-in for MPAndroidChart 2.2.x Legend: colour boxes with labels, from the data sets or set by hand.
package com.github.mikephil.charting.components;

import java.util.List;

public class Legend extends ComponentBase {

	private List<Integer> mCustomColors;
	private List<String> mCustomLabels;

	/** Entries shown instead of one per data set: colour i goes with label i. */
	public void setCustom(List<Integer> colors, List<String> labels) {
		mCustomColors = colors;
		mCustomLabels = labels;
	}

	/** Colours set with setCustom, or null. */
	public List<Integer> getCustomColors() { return mCustomColors; }
	public List<String> getCustomLabels() { return mCustomLabels; }
}
