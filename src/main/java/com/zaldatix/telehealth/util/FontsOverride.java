package com.zaldatix.telehealth.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * Puts the app font (assets "fonts/...") in place of the system typefaces.
 */
public class FontsOverride {

	private static final String APP_FONT = "fonts/FrutigerLTStd-Roman.otf";

	/**
	 * Replaces one of Typeface's static defaults (DEFAULT, MONOSPACE, SERIF, SANS_SERIF), so views
	 * without their own typeface use the asset font.
	 */
	public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
		try {
			Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
			field.setAccessible(true);
			field.set(null, typeface);
		} catch (Exception e) {
			Log.e("FontsOverride", "cannot replace " + staticTypefaceFieldName + ": " + e);
		}
	}

	/**
	 * Sets the app font on every TextView (and so every Button and EditText) under the root.
	 */
	public static void overrideFonts(Context context, ViewGroup root) {
		setFont(root, Typeface.createFromAsset(context.getAssets(), APP_FONT));
	}

	private static void setFont(View view, Typeface typeface) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setFont(group.getChildAt(i), typeface);
			}
		} else if (view instanceof TextView) {
			((TextView) view).setTypeface(typeface);
		}
	}
}
