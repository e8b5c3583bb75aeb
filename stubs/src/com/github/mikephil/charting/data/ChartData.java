// Stand-in for MPAndroidChart 2.2.x ChartData: the x labels and the data sets of one chart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<S extends BaseDataSet<? extends Entry>> {

	private final List<String> mXVals;
	private final List<S> mDataSets = new ArrayList<S>();

	/** dataSets hold the interface type the callers use; each is an S here. */
	@SuppressWarnings("unchecked")
	protected ChartData(List<String> xVals, List<?> dataSets) {
		mXVals = xVals;
		for (Object set : dataSets) {
			mDataSets.add((S) set);
		}
	}

	public List<String> getXVals() { return mXVals; }
	public List<S> getDataSets() { return mDataSets; }
}
