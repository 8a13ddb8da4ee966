/*
 * Loads a fixed set of icon drawables once and keeps alpha-only copies in static fields, which
 * getBitmap hands out by enum value. Init must run before getBitmap, or every lookup returns null.
 */
package lcf.clock;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapCollection {

	private static Resources mResource;
	private static Bitmap bm_source;
	private static Bitmap mBmAlarm;
	private static Bitmap mBmTemperature;
	private static Bitmap mBmWind;
	private static Bitmap mBmPressure;
	private static Bitmap mBmCloud;
	private static Bitmap mBmHumidity;
	private static Bitmap mBmPointDew;
	private static Bitmap mBmRain;

	/**
	 * Each icon is decoded and reduced to its alpha mask; bm_source holds only the latest decode,
	 * so the recycle at the end acts on the rain icon's source bitmap.
	 */
	protected static void Init(Resources resources) {
		mResource = resources;
		mBmAlarm = getBitmapAlpha(R.drawable.icon_alarm);
		mBmTemperature = getBitmapAlpha(R.drawable.icon_temperature);
		mBmWind = getBitmapAlpha(R.drawable.icon_wind);
		mBmPressure = getBitmapAlpha(R.drawable.icon_pressure);
		mBmCloud = getBitmapAlpha(R.drawable.icon_cloud);
		mBmHumidity = getBitmapAlpha(R.drawable.icon_humidity);
		mBmPointDew = getBitmapAlpha(R.drawable.icon_point_dew);
		mBmRain = getBitmapAlpha(R.drawable.icon_rain);
		bm_source.recycle();
	}

	/**
	 * Decodes through the mResource set by Init, keeps the decoded bitmap in bm_source and returns
	 * its extracted alpha channel as a new bitmap.
	 */
	private static Bitmap getBitmapAlpha(int resourceId) {
		bm_source = BitmapFactory.decodeResource(mResource, resourceId);
		return bm_source.extractAlpha();
	}

	public static Bitmap getBitmap(BitmapNames type) {
		switch (type) {
		case Alarm: return mBmAlarm;
		case Temperature: return mBmTemperature;
		case Wind: return mBmWind;
		case Pressure: return mBmPressure;
		case Cloud: return mBmCloud;
		case Humidity: return mBmHumidity;
		case PointDew: return mBmPointDew;
		case Rain: return mBmRain;
		// None gives null, as does any value without a case.
		default: return null;
		}
	}
}
