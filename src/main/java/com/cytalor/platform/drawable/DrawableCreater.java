/*
 * Creates the rounded background for SDK dialogs, filled with the frame colour stored in
 * preferences.
 */
package com.cytalor.platform.drawable;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;

import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;

public class DrawableCreater {

	private DrawableCreater() {
	}

	public static Drawable createDialogBackground(Context context) {
		GradientDrawable gd = new GradientDrawable();
		String color = PreferenceHelper.getWebViewFrameColor(context);
		// An empty stored colour falls back to white, and so does an unparsable one, because
		// Color.parseColor throws on bad input.
		if (!TextUtils.isEmpty(color)) {
			try {
				gd.setColor(Color.parseColor(color));
			} catch (Exception e) {
				gd.setColor(Color.WHITE);
			}
		} else {
			gd.setColor(Color.WHITE);
		}
		gd.setCornerRadius(Tools.dip2px(context, 8));
		return gd;
	}

}
