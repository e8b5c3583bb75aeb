// Stand-in for MPAndroidChart 2.2.x IBarDataSet; BarDataSet is its only kind here.
package com.github.mikephil.charting.interfaces.datasets;

public interface IBarDataSet {
}
