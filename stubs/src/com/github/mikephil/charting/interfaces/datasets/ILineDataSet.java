// Stand-in for MPAndroidChart 2.2.x ILineDataSet; LineDataSet is its only kind here.
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}
