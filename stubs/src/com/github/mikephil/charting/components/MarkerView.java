// Stand-in for MPAndroidChart 2.2.x MarkerView: a layout drawn over the chart at the selected value.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public abstract class MarkerView extends RelativeLayout {

	public MarkerView(Context context, int layoutResource) {
		super(context);
		LayoutInflater.from(context).inflate(layoutResource, this);
		setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		measureAndLayout();
	}

	/** Sizes the marker to its content; the chart calls it after refreshContent. */
	public void measureAndLayout() {
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		measure(unspecified, unspecified);
		layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
	}

	/** Called before each draw with the selected entry. */
	public abstract void refreshContent(Entry e, Highlight highlight);

	/** Shifts of the marker from the value's position, in pixels. */
	public abstract int getXOffset(float xpos);
	public abstract int getYOffset(float ypos);

	/** Draws the marker with its offsets applied to the value's position (posx, posy). */
	public void draw(Canvas canvas, float posx, float posy) {
		posx += getXOffset(posx);
		posy += getYOffset(posy);
		canvas.translate(posx, posy);
		draw(canvas);
		canvas.translate(-posx, -posy);
	}
}
