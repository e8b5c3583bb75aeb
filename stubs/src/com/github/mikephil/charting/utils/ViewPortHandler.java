// Stand-in for MPAndroidChart 2.2.x ViewPortHandler: the area of a chart the data is drawn in.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {

	private final RectF mContentRect = new RectF();

	public RectF getContentRect() { return mContentRect; }
}
