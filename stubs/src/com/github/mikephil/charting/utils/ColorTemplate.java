// Stand-in for MPAndroidChart 2.2.x ColorTemplate: colour from a hex string.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

	/** "#rrggbb" (the "#" optional) as an opaque colour. */
	public static int rgb(String hex) {
		int color = (int) Long.parseLong(hex.replace("#", ""), 16);
		return Color.rgb((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
	}
}
