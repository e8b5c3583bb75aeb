// Stand-in for MPAndroidChart 2.2.x ComponentBase: whether a chart part is shown, and its text colour and size (dp).
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {

	private boolean mEnabled = true;
	private int mTextColor = Color.BLACK;
	private float mTextSize = 10f;

	public void setEnabled(boolean enabled) { mEnabled = enabled; }
	public void setTextColor(int color) { mTextColor = color; }
	public void setTextSize(float size) { mTextSize = size; }

	public boolean isEnabled() { return mEnabled; }
	public int getTextColor() { return mTextColor; }
	public float getTextSize() { return mTextSize; }
}
