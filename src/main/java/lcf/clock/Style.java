/*
 * Shared helpers for the clock's views: the display size saved once and read back by the layouts,
 * colour arithmetic on packed ARGB ints, and time text built with the default Calendar. Every
 * member is static and the class is never instantiated. The size fields hold whatever
 * setDisplaySize last stored, so every caller sees the same values. Both time formatters follow
 * the system's 12 or 24 hour setting through is24Hour.
 */
package lcf.clock;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

/**
 * Screen size, shared colours and time formatting used across the clock's views.
 */
public abstract class Style {

	public static final int ERROR_COLOR = 0xFFFF0000;
	/**
	 * The platform's own line break, so text joined with it matches the device.
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * True while a size panel is shown; the layouts then draw the border of what it sizes.
	 */
	public static boolean mShowBorder = false;

	/**
	 * Both stay 0 until setDisplaySize is first called, so a layout that reads them earlier gets
	 * zero.
	 */
	private static int mDisplayWidth = 0;
	private static int mDisplayHeight = 0;

	public static void setDisplaySize(int width, int height) {
		mDisplayWidth = width;
		mDisplayHeight = height;
	}

	public static int getDisplayWidth() {
		return mDisplayWidth;
	}

	public static int getDisplayHeight() {
		return mDisplayHeight;
	}

	/**
	 * Multiplies each colour channel by factor (0..1), keeping the alpha: 0.2 gives a dark shade.
	 */
	public static int darkenColor(int color, float factor) {
		return Color.argb(Color.alpha(color), Math.round(Color.red(color) * factor),
				Math.round(Color.green(color) * factor), Math.round(Color.blue(color) * factor));
	}

	/**
	 * The colour with its alpha replaced by alpha (0..255).
	 */
	public static int alphaColor(int color, int alpha) {
		// Keeps the low 24 bits and puts the new alpha on top. For example 0xFF112233 with alpha
		// 0x80 gives 0x80112233. Masking alpha with 0xFF keeps an out-of-range value from spilling
		// over.
		return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
	}

	/**
	 * The colour at position f (0..1) on the line from color1 to color2.
	 */
	public static int gradientColor(int color1, int color2, float f) {
		// Clamping first means an f outside 0..1 gives one of the end colours rather than a
		// channel outside 0..255.
		f = Math.max(0.0f, Math.min(1.0f, f));
		return Color.argb(Math.round(Color.alpha(color1) + (Color.alpha(color2) - Color.alpha(color1)) * f),
				Math.round(Color.red(color1) + (Color.red(color2) - Color.red(color1)) * f),
				Math.round(Color.green(color1) + (Color.green(color2) - Color.green(color1)) * f),
				Math.round(Color.blue(color1) + (Color.blue(color2) - Color.blue(color1)) * f));
	}

	/**
	 * Minutes since midnight of the given time.
	 */
	public static int getMinsForTime(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Uses the default time zone. For example 13:45 gives 13 * 60 + 45 = 825.
		return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
	}

	public static boolean is24Hour(Context context) {
		return DateFormat.is24HourFormat(context);
	}

	/**
	 * Hours and minutes of the date joined by delimiter, in 24 or 12 hour form as the system is set.
	 */
	public static String getTime(Context context, Date date, String delimiter) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int h = c.get(Calendar.HOUR_OF_DAY);
		if (!is24Hour(context)) {
			// Maps 0..23 to 1..12: 13 gives 1, and both 0 and 12 give 12.
			h = h % 12;
			if (h == 0)
				h = 12;
		}
		return h + delimiter + String.format("%02d", c.get(Calendar.MINUTE));
	}

	/**
	 * Minutes of the day as HH:MM; a negative value (not known) gives "--:--".
	 */
	public static String getTimeFromInt(int minutes) {
		if (minutes < 0)
			return "--:--";
		// For example 605 gives "10:05". Values of 1440 or more give an hour above 23, because
		// nothing wraps them.
		return String.format("%02d:%02d", minutes / 60, minutes % 60);
	}

	public static boolean isToday(Date date) {
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		c2.setTime(date);
		// Compares both year and day of year in the default time zone, so the same date in another
		// year is not today.
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}
}
