/*
 * Supplies fallback values for color and on/off preferences by matching a key against preference
 * key strings from resources. Each method walks an if-else chain in which the first equal key wins
 * and any unknown key gets a catch-all default. Adding a preference therefore means adding a
 * branch with its key resource.
 */
package lcf.clock;

import android.content.Context;

public class DefaultColorPrefs {
	
	/**
	 * pKey must not be null, since equals is called on it. For example, the negative-temperature
	 * key yields 0xFF00D0FF, while a key absent from the chain falls to DEFAULT_FONT_COLOR.
	 */
	static public int getInt(Context context, String pKey) {

		int result;

		// Each branch resolves its resource string again on every call.
		if (pKey.equals(context.getString(R.string.key_background_color))) {
			result = Colors.DEFAULT_BACKGROUND_COLOR;
		} else if (pKey.equals(context.getString(R.string.key_color))) {
			result = Colors.DEFAULT_FONT_COLOR;
		} else if (pKey.equals(context.getString(R.string.key_color_indicator_probability_precipitation))) {
			result = 0xFF003080;
		} else if (pKey.equals(context.getString(R.string.key_color_indicator_gmi_height))) {
			result = 0xFFFF0000;
		} else if (pKey.equals(context.getString(R.string.key_color_indicator_gmi_low))) {
			result = Colors.DEFAULT_FONT_COLOR;
		} else if (pKey.equals(context.getString(R.string.key_temperature_color))) {
			result = Colors.DEFAULT_FONT_COLOR;
		} else if (pKey.equals(context.getString(R.string.key_color_negative_temperature))) {	
			result = 0xFF00D0FF;
		} else if (pKey.equals(context.getString(R.string.key_clock_color))) {
			result = Colors.DEFAULT_FONT_COLOR;
		} else if (pKey.equals(context.getString(R.string.key_date_color))) {
			result = Colors.DEFAULT_FONT_COLOR;
		} else if (pKey.equals(context.getString(R.string.key_weather_color))) {
			result = Colors.DEFAULT_FONT_COLOR;
		} else if (pKey.equals(context.getString(R.string.key_weather_describe_color))) {
			result = Colors.DEFAULT_FONT_COLOR;
		} else if (pKey.equals(context.getString(R.string.key_pressure_warning_color))) {
			result = Colors.DEFAULT_PRESSURE_WARNING_COLOR;
		} else {
			result = Colors.DEFAULT_FONT_COLOR;
		}
		return result;
	}
	
	/**
	 * Only the negative-temperature and pressure-warning switches default to true; every other
	 * key, known or not, gives false.
	 */
	static public boolean getBool(Context context, String pKey) {

		boolean result;

		if (pKey.equals(context.getString(R.string.key_use_temperature_color))) {
			result = false;
		} else if (pKey.equals(context.getString(R.string.key_use_color_negative_temperature))) {
			result = true;
		} else if (pKey.equals(context.getString(R.string.key_use_clock_color))) {
			result = false;
		} else if (pKey.equals(context.getString(R.string.key_use_date_color))) {
			result = false;
		} else if (pKey.equals(context.getString(R.string.key_use_weather_color))) {
			result = false;
		} else if (pKey.equals(context.getString(R.string.key_use_weather_describe_color))) {
			result = false;
		} else if (pKey.equals(context.getString(R.string.key_use_pressure_warning_color))) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}
}
