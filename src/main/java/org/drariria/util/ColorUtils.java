/*
 * Reads the color scale setting from default shared preferences; only the exact value
 * "HIGH_CONTRAST" turns high contrast on, and a missing setting counts as "NORMAL".
 */
package org.drariria.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ColorUtils {

	public static boolean shouldUseHighContrastColors(Context context)
	{
		boolean useHighContrastColors = false;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String colorScaleSVal = sharedPreferences.getString("alarmapp_color_scale", "NORMAL");
		if(colorScaleSVal.equals("HIGH_CONTRAST")) useHighContrastColors = true;

		return useHighContrastColors;
	}
}
