// Stand-in for MPAndroidChart 2.2.x BarData.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.Collections;
import java.util.List;

/**
 * Data sets with more entries than x labels are accepted here; the library throws.
 */
public class BarData extends ChartData<BarDataSet> {

	public BarData(List<String> xVals, IBarDataSet dataSet) {
		super(xVals, Collections.singletonList(dataSet));
	}

	public BarData(List<String> xVals, List<IBarDataSet> dataSets) {
		super(xVals, dataSets);
	}
}
