/*
 * Sets a view's background drawable through one static helper that checks the device's API level
 * first.
 */
package com.lorlanix.ui.util;

import android.graphics.drawable.Drawable;
import android.view.View;

public class CompatUtils {

	public static void setBackgroundDrawable(View view, Drawable bg) {
		// SDK_INT is the API level of the device the app runs on.
		int ver = android.os.Build.VERSION.SDK_INT;
		
		if(ver < android.os.Build.VERSION_CODES.FROYO) {
			view.setBackgroundDrawable(bg);
		}
		else {
			view.setBackgroundDrawable(bg);
		}
	}

}
