// Stand-in for MPAndroidChart 2.2.x LineData.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.Collections;
import java.util.List;

/**
 * Data sets with more entries than x labels are accepted here; the library throws.
 */
public class LineData extends ChartData<LineDataSet> {

	public LineData(List<String> xVals, ILineDataSet dataSet) {
		super(xVals, Collections.singletonList(dataSet));
	}

	public LineData(List<String> xVals, List<ILineDataSet> dataSets) {
		super(xVals, dataSets);
	}
}
