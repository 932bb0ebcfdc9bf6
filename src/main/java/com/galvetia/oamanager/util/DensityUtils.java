/*
 * Converts between density-independent and physical units using the display metrics of the given
 * context.
 */
package com.galvetia.oamanager.util;

import android.content.Context;

/**
 * dp、px、sp 换算
 */
public class DensityUtils {

	public static int dp2px(Context context, int dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
		// 0.5 = 5px.
		return (int) (dp * scale + 0.5f);
	}

	public static float px2sp(Context context, float px) {
		float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		// scaledDensity includes the user's font scale; the result is not rounded.
		return px / fontScale;
	}

}
