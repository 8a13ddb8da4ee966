/*
 * Builds and drives a weather panel for one forecast slot. The left column holds a time label
 * above a frame of stacked icon layers, and the right column holds a hint line and five text rows.
 * setWeather stores the slot type and the bar values, styles and fills the texts, and picks the
 * icon for each layer into paired id and file-name fields. setSize and recalcSize then compute
 * pixel sizes from the stored height and width, and only after that apply the icon images and
 * visibility through setIcons and setVisibleOfType. setExpired swaps the rows for an outdated
 * message, and clear empties the panel and disables it. mWeatherType is shared state read by
 * nearly every method. setWeather or setExpired must run before setSize, because a disabled view
 * is sized to zero.
 */
package lcf.clock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import lcf.weather.City;
import lcf.weather.Moon;
import lcf.weather.Weather;
import lcf.weather.WeatherUnits;
import lcf.weather.WeatherUnits.PressureUnits;

public class WeatherView extends LinearLayout {
	
	/**
	 * Picks the layout, colors, fonts and icon rules for the slot. setWeather and setExpired
	 * overwrite it, and setColor, setTypeface, setVisibleOfType and recalcSize each branch on it.
	 */
	private WeatherType mWeatherType = WeatherType.Now; 
	/**
	 * Target height and width in pixels, stored by setSize. Both are forced to 0 while mEnabled is
	 * false, so recalcSize then sizes every child to zero.
	 */
	private int mHeight = 120; 
	private int mWidth = 120; 
	/**
	 * When true, slots other than Now show only the temperature row, with no row icon, and rows 2
	 * to 5 are cleared.
	 */
	private boolean mShowOnliTemp = false; 
	/**
	 * Each icon layer keeps a drawable id and a file name looked up under WeatherParam.IconFolder.
	 * An id of 0 hides the layer in setIcon, even when a file name is set.
	 */
	private int mIconStarResId = 0;
	private String mIconStarFileName = "";
	private int mIconMoonSunResId = 0;
	private String mIconMoonSunFileName = "";
	private int mIconPrecipitationResId = 0;
	private String mIconPrecipitationFileName = "";
	private int mIconThunderstormResId = 0;
	private String mIconThunderstormFileName = "";
	private int mIconCloudResId = 0;
	private String mIconCloudFileName = "";
	/**
	 * Used only by the cloud layer. When the cloud-with-precipitation picture is not in the icon
	 * folder, the plain cloud picture of the same level is tried before the built-in drawable.
	 */
	private String mIconCloudFallbackFileName = "";
	private int mIconAtmosphereResId = 0;
	private String mIconAtmosphereFileName = "";
	
	/**
	 * Date of the shown weather. The moon phase is computed from it, so setWeather assigns it
	 * before picking icons.
	 */
	private Date mDateWeather = new Date();
	
	/**
	 * Set by setWeather and setExpired and cleared by clear. setSize reads it to decide whether to
	 * keep the requested size.
	 */
	private boolean mEnabled = false;
	
	/**
	 * When true, the pressure row leaves out its unit text.
	 */
	private boolean mShowPressureGraph = false; 
	
	/**
	 * Precipitation fraction and GMI value from the last setWeather. recalcSize multiplies the
	 * icon frame height by them to size the vertical bar.
	 */
	private float mPop = 0.0f;
 	private float mGMI = 0.0f;
	
	private final FrameLayout mWeatherIconLayout;
	private final ImageView mStarView;
	private final ImageView mMoonSunView;
	private final ImageView mPrecipitationView;
	private final ImageView mThunderstormView;
	private final ImageView mCloudView;
	private final ImageView mAtmosphereView;
	/**
	 * A plain View that setBrightness fills with translucent black. It is stacked over the weather
	 * layers to dim them.
	 */
	private final View mIconBrightnessView;
	/**
	 * The bar that shows either the precipitation or the GMI level. mIconBackgroundGmi is its
	 * full-height backdrop in GMI mode.
	 */
	private final ImageView mIconPop;
	private final ImageView mIconBackgroundGmi;
	private final MainTextView mWhenView;
	
	private final MainTextView mHintView;
	private final MainTextView mDescrView1;
	private final MainTextView mDescrView2;
	private final MainTextView mDescrView3;
	private final MainTextView mDescrView4;
	private final MainTextView mDescrView5;
	
	/**
	 * Height-to-width ratio of the built-in sun drawable. The first constructor computes it once,
	 * and all instances share it. recalcSize divides the icon height by it to get the icon width.
	 */
	private static float ICON_ASPECT_RATIO = 0.0f;
	private static final int ICON_PADDING = 10;
	/**
	 * Number of bundled moon drawables. It is also the phase count returned when the icon folder
	 * has no moon1.png.
	 */
	public static final int INTERNAL_MOON_PHASES_COUNT = 8;
	
	/**
	 * Extra spacing and multiplier passed to setLineSpacing for the text rows.
	 */
	private static final float FONT_LINE_SPACING_ADD = 0.0f;
	private static final float FONT_LINE_SPACING_MLT = 1.4f;
	
	public WeatherView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		WeatherUnits.setResourceContext(context.getApplicationContext());
		
		// Zero means the ratio is not yet measured, so later instances skip reloading the
		// drawable.
		if (ICON_ASPECT_RATIO == 0.0f) {
			Drawable d = getResources().getDrawable(R.drawable.sun);
			ICON_ASPECT_RATIO = (float) d.getIntrinsicHeight() / d.getIntrinsicWidth();
		}
		
		setPadding(0, 0, 0, 0);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.TOP);
		
		LinearLayout leftLayout = new LinearLayout(getContext());
		leftLayout.setPadding(0, 0, 0, 0);
		leftLayout.setOrientation(VERTICAL);
		leftLayout.setGravity(Gravity.TOP);
		
		LinearLayout rightLayout = new LinearLayout(getContext());
		rightLayout.setPadding(0, 0, 0, 0);
		rightLayout.setOrientation(VERTICAL);
		rightLayout.setGravity(Gravity.TOP);
		
		// Children of this frame overlap, and each later addView draws above the earlier ones. The
		// order below fixes the stacking: star and sun or moon at the bottom, then precipitation,
		// thunder, clouds and mist, then the dimming overlay, and the bar with its backdrop on
		// top.
		mWeatherIconLayout = new FrameLayout(getContext());
		
		mStarView = new ImageView(getContext());
		mStarView.setPadding(ICON_PADDING, ICON_PADDING, ICON_PADDING, ICON_PADDING);
		mStarView.setScaleType(ScaleType.CENTER_INSIDE);
		
		mMoonSunView = new ImageView(getContext());
		mMoonSunView.setPadding(ICON_PADDING, ICON_PADDING, ICON_PADDING, ICON_PADDING);
		mMoonSunView.setScaleType(ScaleType.CENTER_INSIDE);
		
		mPrecipitationView = new ImageView(getContext());
		mPrecipitationView.setPadding(ICON_PADDING, ICON_PADDING, ICON_PADDING, ICON_PADDING);
		mPrecipitationView.setScaleType(ScaleType.CENTER_INSIDE);
		
		mThunderstormView = new ImageView(getContext());
		mThunderstormView.setPadding(ICON_PADDING, ICON_PADDING, ICON_PADDING, ICON_PADDING);
		mThunderstormView.setScaleType(ScaleType.CENTER_INSIDE);
		
		mCloudView = new ImageView(getContext());
		mCloudView.setPadding(ICON_PADDING, ICON_PADDING, ICON_PADDING, ICON_PADDING);
		mCloudView.setScaleType(ScaleType.CENTER_INSIDE);
		
		mAtmosphereView = new ImageView(getContext());
		mAtmosphereView.setPadding(ICON_PADDING, ICON_PADDING, ICON_PADDING, ICON_PADDING);
		mAtmosphereView.setScaleType(ScaleType.CENTER_INSIDE);
		
		mIconBrightnessView = new View(getContext());
		mIconBrightnessView.setPadding(ICON_PADDING, ICON_PADDING, ICON_PADDING, ICON_PADDING);
		
		mIconPop = new ImageView(getContext());
		mIconPop.setPadding(ICON_PADDING, 0, ICON_PADDING, 0);
		mIconPop.setScaleType(ScaleType.FIT_XY);
		
		mIconBackgroundGmi = new ImageView(getContext());
		mIconBackgroundGmi.setPadding(ICON_PADDING, 0, ICON_PADDING, 0);
		mIconBackgroundGmi.setScaleType(ScaleType.FIT_XY);
		
		mWeatherIconLayout.addView(mStarView);
		mWeatherIconLayout.addView(mMoonSunView);
		mWeatherIconLayout.addView(mPrecipitationView);
		mWeatherIconLayout.addView(mThunderstormView);
		mWeatherIconLayout.addView(mCloudView);
		mWeatherIconLayout.addView(mAtmosphereView);
		mWeatherIconLayout.addView(mIconBrightnessView);
		
		mWeatherIconLayout.addView(mIconBackgroundGmi);
		mWeatherIconLayout.addView(mIconPop);
		
		mWhenView = new MainTextView(getContext());
		mWhenView.setTextAlign(VerticalTextAlign.Center, HorizontalTextAlign.Center);
		mWhenView.setLineSpacing(FONT_LINE_SPACING_ADD, FONT_LINE_SPACING_MLT);
		mWhenView.setExtText("0");

		// Row order on the right is temperature, wind, pressure, then cloud with humidity and dew
		// point, then precipitation.
		leftLayout.addView(mWhenView);
		leftLayout.addView(mWeatherIconLayout);
		
		mHintView = new MainTextView(getContext());
		mHintView.setTextAlign(VerticalTextAlign.Center, HorizontalTextAlign.Left);
		mHintView.setLineSpacing(FONT_LINE_SPACING_ADD, 1.0f);
		
		mDescrView1 = new MainTextView(getContext());
		mDescrView1.setTextAlign(VerticalTextAlign.Bottom, HorizontalTextAlign.Left);
		mDescrView1.setLineSpacing(FONT_LINE_SPACING_ADD, FONT_LINE_SPACING_MLT);
		mDescrView1.setExtText("|");
		mDescrView1.setNameBitmap1(BitmapNames.Temperature);
		
		mDescrView2 = new MainTextView(getContext());
		mDescrView2.setTextAlign(VerticalTextAlign.Bottom, HorizontalTextAlign.Left);
		mDescrView2.setLineSpacing(FONT_LINE_SPACING_ADD, FONT_LINE_SPACING_MLT);
		mDescrView2.setExtText("|");
		mDescrView2.setNameBitmap1(BitmapNames.Wind);
		
		mDescrView3 = new MainTextView(getContext());
		mDescrView3.setTextAlign(VerticalTextAlign.Bottom, HorizontalTextAlign.Left);
		mDescrView3.setLineSpacing(FONT_LINE_SPACING_ADD, FONT_LINE_SPACING_MLT);
		mDescrView3.setExtText("|");
		mDescrView3.setNameBitmap1(BitmapNames.Pressure);
		
		mDescrView4 = new MainTextView(getContext());
		mDescrView4.setTextAlign(VerticalTextAlign.Bottom, HorizontalTextAlign.Left);
		mDescrView4.setLineSpacing(FONT_LINE_SPACING_ADD, FONT_LINE_SPACING_MLT);
		mDescrView4.setExtText("|");
		mDescrView4.setNameBitmap1(BitmapNames.Cloud);
		mDescrView4.setNameBitmap2(BitmapNames.Humidity);
		mDescrView4.setNameBitmap3(BitmapNames.PointDew);
		
		mDescrView5 = new MainTextView(getContext());
		mDescrView5.setTextAlign(VerticalTextAlign.Bottom, HorizontalTextAlign.Left);
		mDescrView5.setLineSpacing(FONT_LINE_SPACING_ADD, FONT_LINE_SPACING_MLT);
		mDescrView5.setExtText("|");
		mDescrView5.setNameBitmap1(BitmapNames.Rain);
		
		rightLayout.addView(mHintView);
		rightLayout.addView(mDescrView1);
		rightLayout.addView(mDescrView2);
		rightLayout.addView(mDescrView3);
		rightLayout.addView(mDescrView4);
		rightLayout.addView(mDescrView5);
		
		addView(leftLayout);
		addView(rightLayout);
		 
	}
	
	/**
	 * The overlay alpha is 255 minus the brightest channel, and the alpha byte of WeatherColor is
	 * masked out. Example: 0xFF808080 gives r, g and b of 128 and an overlay of 0x7F000000, black
	 * at about half opacity. Pure white gives a fully transparent overlay.
	 */
	private void setBrightness() {
		// the brighter the weather color, the more transparent the dark overlay
		int c = Colors.WeatherColor;
		int r = (c & 0x00FF0000) / 0x00010000; 
		int g = (c & 0x0000FF00) / 0x00000100; 
		int b = (c & 0x000000FF);
		int colorBrightness = 0x01000000 * (0x000000FF - Math.max(Math.max(r, g), b));
		
		mIconBrightnessView.setBackgroundColor(colorBrightness);
	}

	/**
	 * For Expired, rows 1 to 3 take one color because they hold the outdated message. Other types
	 * set three colors, one per text segment of a row, and setDesribeWeather later recolors the
	 * temperature ends by sign.
	 */
	public void setColor() {
		mWhenView.setTextColor(Colors.WeatherColor); 
		mWhenView.setIconColor(Colors.WeatherColor);
		
		mHintView.setTextColor(Colors.WeatherDescribeColor); 
		mHintView.setIconColor(Colors.WeatherDescribeColor);

		mDescrView4.setTextColor(Colors.WeatherColor); 
		mDescrView4.setIconColor(Colors.WeatherColor);
		
		mDescrView5.setTextColor(Colors.WeatherColor); 
		mDescrView5.setIconColor(Colors.WeatherColor); 
		
		if (mWeatherType == WeatherType.Expired) { 
			mDescrView1.setTextColor(Colors.WeatherColor); 
			
			mDescrView2.setTextColor(Colors.WeatherColor); 
			
			mDescrView3.setTextColor(Colors.WeatherColor);
			
		} else { 
			mDescrView1.setTextColor(Colors.TemperatureColor, Colors.WeatherColor, Colors.TemperatureColor); 
			mDescrView1.setIconColor(Colors.WeatherColor);
			
			mDescrView2.setTextColor(Colors.WeatherColor, Colors.WeatherColor, Colors.WeatherColor); 
			mDescrView2.setIconColor(Colors.WeatherColor);
			
			mDescrView3.setTextColor(Colors.WeatherColor, Colors.WeatherColor, Colors.WeatherColor); 
			mDescrView3.setIconColor(Colors.WeatherColor);
		}
		
	}

	/**
	 * Expired rows 1 to 3 use the date font for the outdated message. Otherwise row 1 uses the
	 * temperature font.
	 */
	public void setTypeface() {
		mWhenView.setTypeface(Fonts.FontWeather);
		mHintView.setTypeface(Fonts.FontWeatherDescribe);
		mDescrView4.setTypeface(Fonts.FontWeather);
		mDescrView5.setTypeface(Fonts.FontWeather);
		if (mWeatherType == WeatherType.Expired) { 
			mDescrView1.setTypeface(Fonts.FontDate); 
			mDescrView2.setTypeface(Fonts.FontDate);
			mDescrView3.setTypeface(Fonts.FontDate);
		} else { 
			mDescrView1.setTypeface(Fonts.FontTemperature); 
			mDescrView2.setTypeface(Fonts.FontWeather);
			mDescrView3.setTypeface(Fonts.FontWeather);
		}
	}

	/**
	 * Fills the slot from one Weather record: it stores the type and bar values, restyles the
	 * views, writes the label and hint, fills the rows, selects the icon layers, enables the view
	 * and updates visibility. Icon images and pixel sizes are applied only in recalcSize, so new
	 * icons appear after the next setSize.
	 */
	public void setWeather(Weather weather, City city, WeatherType weatherType, boolean error) {
		// The type must be stored before the color and typeface calls, which branch on it.
		mWeatherType = weatherType;
		
		mPop = weather.getPrecipitation();
		mGMI = weather.getGMI();
		
		setBrightness();
		setColor();
		setTypeface();
		
		
		// Runs after setColor, so the error color replaces the label color that setColor just set.
		if (error) {
			mWhenView.setTextColor(Style.ERROR_COLOR);
		} else
			mWhenView.setTextColor(Colors.WeatherColor);
		
		String value;
		// With ShowWeatherTime on, every type except Day shows the clock time. Otherwise Now shows
		// the "now" string, Day shows "today" or the short weekday, and other types show the day
		// of the month with a period of day. Upper-casing with a Locale is guarded by SDK level.
		if (WeatherParam.ShowWeatherTime && mWeatherType != WeatherType.Day) {
			value = Style.getTime(getContext(), weather.getDate(), ":");
		} else {
			if (mWeatherType == WeatherType.Now) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
					value = getContext().getText(R.string.now).toString().toUpperCase(Locale.getDefault()); 
				else
					value = getContext().getText(R.string.now).toString();
			} else if (mWeatherType == WeatherType.Day) {
				if (Style.isToday(weather.getDate())) {
					value = getResources().getString(R.string.today); 
				} else {
					// The "EE" pattern gives the abbreviated weekday name in the default locale.
					SimpleDateFormat dateFormat = new SimpleDateFormat("EE", Locale.getDefault());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
						value = dateFormat.format(weather.getDate()).toUpperCase(Locale.getDefault());
					else
						value = dateFormat.format(weather.getDate());
				}
			} else {
				// Example: 14:30 on the 5th gives hour 14, which fails the 6 and 12 tests and
				// passes the 18 test. The label becomes "5, " plus the upper-cased day string.
				// Hours from 18 use the evening string.
				Calendar c = Calendar.getInstance();
				c.setTime(weather.getDate());
				int h = c.get(Calendar.HOUR_OF_DAY);
				value = c.get(Calendar.DATE)+", "; 
				if (h < 6) { 
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
						value += getContext().getText(R.string.night).toString().toUpperCase(Locale.getDefault());
					else
						value += getContext().getText(R.string.night).toString();
				} else if (h < 12) { 
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
						value += getContext().getText(R.string.morning).toString().toUpperCase(Locale.getDefault());
					else
						value += getContext().getText(R.string.morning).toString();
				}
				else if (h < 18) { 
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
						value += getContext().getText(R.string.day).toString().toUpperCase(Locale.getDefault());
					else
						value += getContext().getText(R.string.day).toString();
				} 
				if (h >= 18)
					value += getContext().getText(R.string.evening); 
			} 
		} 
		
		mWhenView.setText1(value); 

		// Only Now shows the description hint. Other types blank it, and setVisibleOfType hides
		// the hint view for them.
		if (mWeatherType == WeatherType.Now) { 
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				mHintView.setText1(weather.getWeatherDescription().toLowerCase(Locale.getDefault()));
			else
				mHintView.setText1(weather.getWeatherDescription());
		}
		else 
			mHintView.setText1("");
			
		setDesribeWeather(weather);
		
		// Must come before getWeatherIconResId, whose moon phase reads this field.
		mDateWeather = weather.getDate();
		
		getWeatherIconResId(weather, city);
		
		// Sets visibility only; sizes wait for recalcSize.
		mEnabled = true;
		setVisibleOfType(); 
	}
	/**
	 * Counts as day when the minute value of weatherDate lies strictly between the city's sunrise
	 * and sunset minutes. The exact sunrise or sunset minute counts as night.
	 */
	private boolean isDay(Date weatherDate, City city) {
		int mins = Style.getMinsForTime(weatherDate);
		if (city.getSunRiseMins() < mins && mins < city.getSunSetMins())
			return true;
		else
			return false;
	}
	/**
	 * An icon code ending in "d" counts as day. Any other ending, including an empty code, counts
	 * as night.
	 */
	private boolean isDay(String weatherIcon) {
		return weatherIcon.endsWith("d");
	}
	/**
	 * Counts moon1.png, moon2.png and so on consecutively in iconFolder and stops at the first
	 * missing file. With moon1 to moon12 present, the loop stops at i = 13 and returns 12. A gap
	 * after moon3 returns 3 even if later files exist. iconFolder is joined directly, so it must
	 * end with a separator.
	 */
	public static int calcMoonPhaseCount(String iconFolder) {
		int i = 1;
		while(true) {
			String fileName = iconFolder+"moon"+i+".png";
			File file = new File(fileName);
			if (!file.exists()) 
				return (i > 1 ? i-1 : INTERNAL_MOON_PHASES_COUNT);
			i++;
		}
	}
	
	
	/**
	 * Resets every layer, then chooses each layer on its own from the weather id and cloud value.
	 * Ids 200 to 202 and 230 to 232 set both the precipitation and thunderstorm layers, and mist
	 * ids replace the cloud layer.
	 */
	private void getWeatherIconResId(Weather weather, City city) {
		mIconStarResId = 0;
		mIconStarFileName = "";
		mIconMoonSunResId = 0;
		mIconMoonSunFileName = "";
		mIconPrecipitationResId = 0;
		mIconPrecipitationFileName = "";
		mIconThunderstormResId = 0;
		mIconThunderstormFileName = "";
		mIconCloudResId = 0;
		mIconCloudFileName = "";
		mIconCloudFallbackFileName = "";
		mIconAtmosphereResId = 0;
		mIconAtmosphereFileName = "";
		
		int id = weather.getWeatherId();
		if (weather.getCloudValue() < 85) { 
			Date sunCoordDate = new Date();
			if (mWeatherType == WeatherType.Hourly)
				sunCoordDate = weather.getDate(); 
			// The sun or moon is drawn only below 85 cloud. Now is tested against the city's sun
			// times at the current clock and Hourly at the forecast time. Other types use the day
			// or night suffix of the icon code.
			if (mWeatherType == WeatherType.Now || mWeatherType == WeatherType.Hourly ? 
					isDay(sunCoordDate, city) : isDay(weather.getWeatherIcon())) {
				mIconMoonSunResId = R.drawable.sun;
				mIconMoonSunFileName = "sun.png";
			}
			else {
				// In southern latitudes, phases above 1 are mirrored as count + 2 - phase. With 8
				// phases, 2 becomes 8, 3 becomes 7 and 5 stays 5. Phase 1 is left as it is.
				int moon_phase = Moon.moon_phase(mDateWeather, WeatherParam.MoonPhasesCount); 
				if (city.getLatitude() < 0){
					if (moon_phase > 1) {
						moon_phase = WeatherParam.MoonPhasesCount + 2 - moon_phase; 
					}
				}
				// Scales the phase from MoonPhasesCount to the 8 built-in drawables: with 16
				// phases, phase 9 gives 8*8/16+1 = 5, so "moon5". The file name keeps the unscaled
				// phase to match the folder count. getIdentifier returns 0 for an unknown name,
				// which hides the layer in setIcon.
				String resName = "moon"+((moon_phase-1) * INTERNAL_MOON_PHASES_COUNT / WeatherParam.MoonPhasesCount + 1); 
				mIconMoonSunResId = getResources().getIdentifier(resName, "drawable", getContext().getPackageName()); 
				
				mIconMoonSunFileName = "moon"+moon_phase+".png"; 
				
				// The star layer is drawn only together with the moon.
				mIconStarResId = R.drawable.star;
				mIconStarFileName = "star.png";
			} 
		} 
		
		// Rain levels 1 to 3 come from these id groups, with separate pictures for freezing rain,
		// three snow levels and mixed rain and snow. Ids not listed leave the precipitation layer
		// empty.
		if (id == 200 || id == 230 || id == 300 || id == 310 || id == 500 || id == 520 ) { 
			mIconPrecipitationResId = R.drawable.rain1; 
			mIconPrecipitationFileName = "rain1.png";
		} 
		else if (id == 201 || id == 231 || id == 301 || id == 311 || id == 321 || id == 501 || id == 521 || id == 531) { 
			mIconPrecipitationResId = R.drawable.rain2;
			mIconPrecipitationFileName = "rain2.png";
		}
		else if (id == 202 || id == 232 || id == 302 || id == 312 || id == 313 || id == 314 || id == 502 || id == 503 || id == 504 || id == 522) { 
			mIconPrecipitationResId = R.drawable.rain3;
			mIconPrecipitationFileName = "rain3.png";
		}
		else if (id == 511 ) { 
			mIconPrecipitationResId = R.drawable.freezing_rain;
			mIconPrecipitationFileName = "freezing_rain.png";
		}
		else if (id == 600 || id == 620) { 
			mIconPrecipitationResId = R.drawable.snow1;
			mIconPrecipitationFileName = "snow1.png";
		}
		else if (id == 601 || id == 621) { 
			mIconPrecipitationResId = R.drawable.snow2;
			mIconPrecipitationFileName = "snow2.png";
		}
		else if (id == 602 || id == 622) { 
			mIconPrecipitationResId = R.drawable.snow3;
			mIconPrecipitationFileName = "snow3.png";
		}
		else if (id == 611 || id == 612 || id == 613 || id == 615 || id == 616) { 
			mIconPrecipitationResId = R.drawable.rain_snow;
			mIconPrecipitationFileName = "rain_snow.png";
		}
		
		// Thunder level is chosen independently of precipitation. Ids 210 to 212 and 220 to 222
		// give lightning with no precipitation layer.
		if (id == 200 || id == 210 || id == 220 || id == 230) { 
			mIconThunderstormResId = R.drawable.thunderstorm1;
			mIconThunderstormFileName = "thunderstorm1.png";
		} 
		else if (id == 201 || id == 211 || id == 221 || id == 231) { 
			mIconThunderstormResId = R.drawable.thunderstorm2;
			mIconThunderstormFileName = "thunderstorm2.png";
		}
		else if (id == 202 || id == 212 || id == 222 || id == 232 ) { 
			mIconThunderstormResId = R.drawable.thunderstorm3;
			mIconThunderstormFileName = "thunderstorm3.png";
		}
		
		// Cloud above 50 gives level 3, above 25 level 2, above 10 level 1, and 10 or less no
		// cloud layer. With precipitation the cloud_precipitation variant is used, with the plain
		// cloud file as its fallback. Example: cloud 60 with id 500 draws cloud_precipitation3 and
		// rain1 over the sun or moon.
		if (id == 701 || id == 711 || id == 721 || id == 741 ) { 
			mIconAtmosphereResId = R.drawable.mist;
			mIconAtmosphereFileName = "mist.png";
		}
		else if (weather.getCloudValue() > 50) {
			if (mIconPrecipitationResId != 0) { 
				mIconCloudResId = R.drawable.cloud_precipitation3;
				mIconCloudFileName = "cloud_precipitation3.png";
				mIconCloudFallbackFileName = "cloud3.png";
			} else {
				mIconCloudResId = R.drawable.cloud3;
				mIconCloudFileName = "cloud3.png";
			}
		}
		else if (weather.getCloudValue() > 25) {
			if (mIconPrecipitationResId != 0) { 
				mIconCloudResId = R.drawable.cloud_precipitation2;
				mIconCloudFileName = "cloud_precipitation2.png";
				mIconCloudFallbackFileName = "cloud2.png";
			} else {
				mIconCloudResId = R.drawable.cloud2;
				mIconCloudFileName = "cloud2.png";
			}
		}
		else if (weather.getCloudValue() > 10) {
			if (mIconPrecipitationResId != 0) { 
				mIconCloudResId = R.drawable.cloud_precipitation1;
				mIconCloudFileName = "cloud_precipitation1.png";
				mIconCloudFallbackFileName = "cloud1.png";
			} else {
				mIconCloudResId = R.drawable.cloud1;
				mIconCloudFileName = "cloud1.png";
			}
		}
	}
	
	/**
	 * Tries the custom file first, then the fallback file, then the built-in drawable. decodeFile
	 * returns null for an unreadable file, which falls through to the next source. The layer is
	 * hidden when it has no id, when the slot is expired, or when useWeather is false.
	 */
	private void setIcon(ImageView iconView, int iconResId, String iconFileName, String fallbackFileName) {
		if (iconResId != 0 && 	mWeatherType != WeatherType.Expired && WeatherParam.useWeather()) { 
			iconView.setVisibility(View.VISIBLE);
			boolean iconSet = false;
			if (iconFileName.length() > 0) {
				if (new File(WeatherParam.IconFolder+iconFileName).exists()) { 
					Bitmap weatherIconBitmap = BitmapFactory.decodeFile(WeatherParam.IconFolder+iconFileName);
					if (weatherIconBitmap != null) {
						iconView.setImageBitmap(weatherIconBitmap); 
						iconSet = true;
					}
				}
			}
			if (!iconSet && fallbackFileName.length() > 0 && new File(WeatherParam.IconFolder+fallbackFileName).exists()) { 
				Bitmap weatherIconBitmap = BitmapFactory.decodeFile(WeatherParam.IconFolder+fallbackFileName);
				if (weatherIconBitmap != null) {
					iconView.setImageBitmap(weatherIconBitmap); 
					iconSet = true;
				}
			}
			if (!iconSet) 
				iconView.setImageResource(iconResId); 
		} else { 
			iconView.setVisibility(View.GONE);
		} 
	}
	
	/**
	 * Colors the bar: the precipitation column for types other than Now, or a GMI gradient driven
	 * by mGMI over a darkened backdrop for Now. Then each layer goes through setIcon, and the
	 * overlay follows the same show rule as the layers.
	 */
	private void setIcons() {
		if(WeatherParam.ShowProbabilityPrecipitationColumn && mWeatherType != WeatherType.Now) {
			mIconPop.setBackgroundColor(Colors.PrecipitationColor);
		}
		else if(WeatherParam.ShowGMI && mWeatherType == WeatherType.Now) {
			mIconBackgroundGmi.setBackgroundColor(
						Style.alphaColor(
								Style.darkenColor(Colors.GMI_Low_Color, 0.1f), 50));
			
			mIconPop.setBackgroundColor(
						Style.gradientColor(Colors.GMI_Low_Color, Colors.GMI_Height_Color, mGMI));
		}
			

		
		
		setIcon(mStarView, mIconStarResId, mIconStarFileName, "");
		
		setIcon(mMoonSunView, mIconMoonSunResId, mIconMoonSunFileName, "");
		
		setIcon(mPrecipitationView, mIconPrecipitationResId, mIconPrecipitationFileName, "");
		
		setIcon(mThunderstormView, mIconThunderstormResId, mIconThunderstormFileName, "");
		
		setIcon(mCloudView, mIconCloudResId, mIconCloudFileName, mIconCloudFallbackFileName);
		
		setIcon(mAtmosphereView, mIconAtmosphereResId, mIconAtmosphereFileName, ""); 
		
		if (mWeatherType != WeatherType.Expired && WeatherParam.useWeather()) //Show Brightness
			mIconBrightnessView.setVisibility(View.VISIBLE);
		else
			mIconBrightnessView.setVisibility(View.GONE);
	}
	
	/**
	 * Row 1's icon is reset to None and restored below only when not in temperature-only mode.
	 */
	private void setDesribeWeather(Weather weather) {
		mDescrView1.setNameBitmap1(BitmapNames.None); 
		mDescrView2.setNameBitmap1(BitmapNames.Wind); 
		mDescrView3.setNameBitmap1(BitmapNames.Pressure); 
		
		if (mWeatherType != WeatherType.Now) { 
			String txt;
			// Example: min -2.4 and max 3.6 round to -2 and 4, which differ, so the row reads
			// min..max with each end colored by its sign. Min 1.2 and max 1.4 both round to 1 and
			// take the single-temperature branch. Only Day uses the range.
			if (Math.round(weather.getTemperatureMin()) != Math.round(weather.getTemperatureMax()) && mWeatherType == WeatherType.Day) { 
				txt = weather.getTemperatureMinString()+'\u00B0'; 
				mDescrView1.setText1(txt); 
				txt = "..";
				mDescrView1.setText2(txt); 
				txt = weather.getTemperatureMaxString()+'\u00B0'; 
				mDescrView1.setText3(txt); 
				if (weather.getTemperatureMin() < 0)
					mDescrView1.setText1Color(Colors.NegativeTemperatureColor); 
				else
					mDescrView1.setText1Color(Colors.TemperatureColor); 
				if (weather.getTemperatureMax() < 0)
					mDescrView1.setText3Color(Colors.NegativeTemperatureColor); 
				else
					mDescrView1.setText3Color(Colors.TemperatureColor); 
				mDescrView1.setText2Color(Colors.WeatherColor);
			} else { 
				txt = weather.getTemperatureString()+'\u00B0'; 
				mDescrView1.setText1(txt); 
				if (weather.getTemperature() < 0)
					mDescrView1.setText1Color(Colors.NegativeTemperatureColor); 
				else
					mDescrView1.setText1Color(Colors.TemperatureColor); 
				// "temp/feels-like" is shown only for Hourly, when the setting is on and the value
				// is actual. Otherwise parts 2 and 3 are blanked so earlier values do not linger.
				if (WeatherParam.ShowFeelsLikeHours && weather.getFeelsLikeActual() && mWeatherType == WeatherType.Hourly) { 
					mDescrView1.setText2("/"); 
					mDescrView1.setText2Color(Colors.WeatherColor);
					txt = weather.getFeelsLikeString()+'\u00B0'; 
					mDescrView1.setText3(txt); 
					if (weather.getFeelsLike() < 0)
						mDescrView1.setText3Color(Colors.NegativeTemperatureColor); 
					else
						mDescrView1.setText3Color(Colors.TemperatureColor); 
				} else {
					mDescrView1.setText2("");
					mDescrView1.setText3("");
				}
			}
			if (!mShowOnliTemp)
				mDescrView1.setNameBitmap1(BitmapNames.Temperature); 
		} else
			mDescrView1.Clear(); 
		
		if (!mShowOnliTemp) {
			String rowText;
			String txt = Math.round(weather.getWindSpeed()) + " " +
					WeatherUnits.getSpeedUnitsString() + " " +
					describeWindDirection(weather.getWindDirection()); 
			mDescrView2.setText1(txt);
			mDescrView2.setNameBitmap1(BitmapNames.Wind);
			
			mDescrView2.setAngleRotateBitmap1(weather.getWindDirection());
			// inHg goes through DoubleToString and keeps up to two decimals. Other units are
			// rounded to an integer.
			if (WeatherUnits.getPressureUnits() == PressureUnits.inHg)
				txt = DoubleToString(weather.getPressure());
			else
				txt = String.valueOf(Math.round(weather.getPressure()));
			if (!mShowPressureGraph) { 
				txt += " "+WeatherUnits.getPressureUnitsString(); 
			}
			mDescrView3.setText1(txt); 
			mDescrView3.setNameBitmap1(BitmapNames.Pressure); 
			// In Now with NarodMon pressure on, the pressure is shown in ERROR_COLOR when the
			// weather reports that it is not actual user pressure.
			if (mWeatherType == WeatherType.Now && 
					WeatherParam.UseNarodMonPressure && !weather.getActualUserPressure())
				mDescrView3.setTextColor(Style.ERROR_COLOR);
			else
				mDescrView3.setTextColor(Colors.WeatherColor); 
			
			
			rowText = Math.round(weather.getCloudValue()) + " " +
					WeatherUnits.getCloudValueUnitsString(); 
			mDescrView4.setText1(rowText); 
			mDescrView4.setNameBitmap1(BitmapNames.Cloud); 

			rowText = Math.round(weather.getHumidity()) + " " +
					WeatherUnits.getHumidityUnitsString(); 
			mDescrView4.setText2(rowText); 
			mDescrView4.setNameBitmap2(BitmapNames.Humidity);
			
			if (WeatherParam.ShowDewPoint && weather.getDewPointActual()) {
				rowText = weather.getDewPointString() + '\u00B0'; 
				mDescrView4.setText3(rowText); 
				mDescrView4.setNameBitmap3(BitmapNames.PointDew); 
				// A dew point of exactly 0 takes the negative color, whereas the temperature tests
				// use less than 0.
				if (weather.getDewPoint()>0)
					mDescrView4.setText3Color(Colors.TemperatureColor);
				else
					mDescrView4.setText3Color(Colors.NegativeTemperatureColor);
			}
			else {
				mDescrView4.setNameBitmap3(BitmapNames.None);
				mDescrView4.setText3("");
			}

			if (mWeatherType != WeatherType.Now) { 
				// The precipitation fraction is multiplied by 100 and rounded: 0.35 gives "35"
				// plus the unit text. Zero or below shows the "no" string.
				rowText = weather.getPrecipitation() > 0 ? Math.round(weather.getPrecipitation() * 100) + " " +
						WeatherUnits.getPrecipitationUnitsString() : getContext().getString(R.string.no); 
				mDescrView5.setText1(rowText); 
				mDescrView5.setNameBitmap1(BitmapNames.Rain); 
			} else
				mDescrView5.Clear();

		} else {
			mDescrView2.Clear();
			mDescrView3.Clear();
			mDescrView4.Clear();
			mDescrView5.Clear();
		}
	}
	/**
	 * Eight 45-degree sectors centered on the compass points. 100 gives E, 30 gives the N and E
	 * strings joined, and 350 gives N. Negative values fall into N, and NaN fails every comparison
	 * and returns Unknown.
	 */
	private String describeWindDirection(float direction) {
		if ((direction < 22.5f) || (direction >= 337.5f)) {
			return getResources().getString(R.string.N); 
		} else if (direction < 67.5f) {
			return getResources().getString(R.string.N)+getResources().getString(R.string.E); 
		} else if (direction < 112.5f) {
			return getResources().getString(R.string.E); 
		} else if (direction < 157.5f) {
			return getResources().getString(R.string.S)+getResources().getString(R.string.E); 
		} else if (direction < 202.5f) {
			return getResources().getString(R.string.S); 
		} else if (direction < 247.5f) {
			return getResources().getString(R.string.S)+getResources().getString(R.string.W); 
		} else if (direction < 292.5f) {
			return getResources().getString(R.string.W); 
		} else if (direction < 337.5f) {
			return getResources().getString(R.string.N)+getResources().getString(R.string.W); 
		} else {
			return getResources().getString(R.string.Unknown); 
		} 
	}
	
	/**
	 * Rounds to two decimals and drops a zero fraction. 29.921 gives 2992/100f = 29.92, shown as
	 * "29.92". 30.004 gives 30.0, shown as "30".
	 */
	private String DoubleToString(double d) {
		float f = Math.round(d*100) / 100f;
		int i = (int) f;
		if (f - i > 0)
			return String.valueOf(f);
		else
			return String.valueOf(i);
	}
	
	/**
	 * Bar: slots other than Now and Expired show it without a backdrop when either setting is on,
	 * Now with GMI shows both, and all other cases hide both. Row alignment is reapplied on every
	 * call, because Expired centers rows 1 to 3 while other types left-align them.
	 */
	private void setVisibleOfType() {
		if( (WeatherParam.ShowProbabilityPrecipitationColumn || WeatherParam.ShowGMI) &&
				mWeatherType != WeatherType.Now && mWeatherType != WeatherType.Expired) {
			mIconPop.setVisibility(View.VISIBLE);
			mIconBackgroundGmi.setVisibility(View.GONE);
		}
		else if (WeatherParam.ShowGMI && mWeatherType == WeatherType.Now) {
			mIconBackgroundGmi.setVisibility(View.VISIBLE);
			mIconPop.setVisibility(View.VISIBLE);
		}
		else {
			mIconBackgroundGmi.setVisibility(View.GONE);
			mIconPop.setVisibility(View.GONE);
		}
		
		if (mWeatherType == WeatherType.Expired) { 
			mWhenView.setVisibility(View.GONE);
			mHintView.setVisibility(View.GONE);
			mDescrView1.setVisibility(View.VISIBLE);
			mDescrView1.setTextAlign(VerticalTextAlign.Bottom, HorizontalTextAlign.Center);
			mDescrView1.setLineSpacing(FONT_LINE_SPACING_ADD, FONT_LINE_SPACING_MLT);
			mDescrView2.setVisibility(View.VISIBLE); 
			mDescrView2.setTextAlign(VerticalTextAlign.Bottom, HorizontalTextAlign.Center);
			mDescrView2.setLineSpacing(FONT_LINE_SPACING_ADD, FONT_LINE_SPACING_MLT);
			mDescrView3.setVisibility(View.VISIBLE); 
			mDescrView3.setTextAlign(VerticalTextAlign.Bottom, HorizontalTextAlign.Center);
			mDescrView3.setLineSpacing(FONT_LINE_SPACING_ADD, FONT_LINE_SPACING_MLT);
			mDescrView4.setVisibility(View.GONE);
			mDescrView5.setVisibility(View.GONE);
		} 
		else if (mWeatherType == WeatherType.Now) { 
			mWhenView.setVisibility(View.VISIBLE);
			mHintView.setVisibility(View.VISIBLE);
			mDescrView1.setVisibility(View.GONE);
			mDescrView2.setVisibility(View.VISIBLE); 
			mDescrView2.setTextAlign(VerticalTextAlign.Bottom, HorizontalTextAlign.Left);
			mDescrView2.setLineSpacing(FONT_LINE_SPACING_ADD, FONT_LINE_SPACING_MLT);
			
			// In Now, the pressure row stays visible when either the weather source or NarodMon
			// pressure is on.
			if (!WeatherParam.useWeather() && !WeatherParam.UseNarodMonPressure) {
				mDescrView3.setVisibility(View.GONE); 
			} else {
				mDescrView3.setVisibility(View.VISIBLE); 
				mDescrView3.setTextAlign(VerticalTextAlign.Bottom, HorizontalTextAlign.Left);
				mDescrView3.setLineSpacing(FONT_LINE_SPACING_ADD, FONT_LINE_SPACING_MLT);
			}
			
			mDescrView4.setVisibility(View.VISIBLE);
			mDescrView4.setTextAlign(VerticalTextAlign.Bottom, HorizontalTextAlign.Left);
			mDescrView4.setLineSpacing(FONT_LINE_SPACING_ADD, FONT_LINE_SPACING_MLT);
			mDescrView5.setVisibility(View.GONE);  
		} else { 
			// Temperature-only mode keeps one centered temperature row with line spacing 1.0.
			if (mShowOnliTemp) {
				mWhenView.setVisibility(View.VISIBLE);
				mHintView.setVisibility(View.GONE);
				mDescrView1.setVisibility(View.VISIBLE);
				mDescrView1.setTextAlign(VerticalTextAlign.Center, HorizontalTextAlign.Center);
				mDescrView1.setLineSpacing(FONT_LINE_SPACING_ADD, 1.0f);
				mDescrView2.setVisibility(View.GONE);
				mDescrView3.setVisibility(View.GONE);
				mDescrView4.setVisibility(View.GONE);
				mDescrView5.setVisibility(View.GONE);
			} else {
				mWhenView.setVisibility(View.VISIBLE);
				mHintView.setVisibility(View.GONE);
				mDescrView1.setVisibility(View.VISIBLE);
				mDescrView1.setTextAlign(VerticalTextAlign.Bottom, HorizontalTextAlign.Left);
				mDescrView1.setLineSpacing(FONT_LINE_SPACING_ADD, FONT_LINE_SPACING_MLT);
				mDescrView2.setVisibility(View.VISIBLE);
				mDescrView2.setTextAlign(VerticalTextAlign.Bottom, HorizontalTextAlign.Left);
				mDescrView2.setLineSpacing(FONT_LINE_SPACING_ADD, FONT_LINE_SPACING_MLT);
				mDescrView3.setVisibility(View.VISIBLE); 
				mDescrView3.setTextAlign(VerticalTextAlign.Bottom, HorizontalTextAlign.Left);
				mDescrView3.setLineSpacing(FONT_LINE_SPACING_ADD, FONT_LINE_SPACING_MLT);
				mDescrView4.setVisibility(View.VISIBLE);
				mDescrView4.setTextAlign(VerticalTextAlign.Bottom, HorizontalTextAlign.Left);
				mDescrView4.setLineSpacing(FONT_LINE_SPACING_ADD, FONT_LINE_SPACING_MLT);
				mDescrView5.setVisibility(View.VISIBLE);
				mDescrView5.setTextAlign(VerticalTextAlign.Bottom, HorizontalTextAlign.Left);
				mDescrView5.setLineSpacing(FONT_LINE_SPACING_ADD, FONT_LINE_SPACING_MLT);
			}
		} 
	}

	/**
	 * Returns the height from recalcSize. A disabled view gets zero dimensions and so a zero-sized
	 * layout.
	 */
	public int setSize(final int neededHeight, final int width) {
		
		if (mEnabled) {
			mHeight = neededHeight; 
			mWidth = width; 
		} else {
			mHeight = 0;
			mWidth = 0;
		}
		
		
		return recalcSize();
	}
	private int recalcSize() {
		
		// Example: height 120 and width 300 give minHeight = min(120, 100) = 100 and iconHeight
		// 80. With an aspect ratio of 1, iconWidth is 80 and textWidth is 220. The width/3 cap
		// keeps the icon to about a third of the width.
		int minHeight = Math.min(mHeight, mWidth / 3); 
		int iconHeight = minHeight * 4 / 5; 
		
		
		// With weather off, all text is cleared, except the pressure row when NarodMon pressure
		// feeds it.
		if (!WeatherParam.useWeather() && mWeatherType != WeatherType.Expired) {
			mWhenView.Clear(); 
			
			mHintView.Clear();
			mDescrView1.Clear();
			mDescrView2.Clear();
			if (!WeatherParam.UseNarodMonPressure) {
				mDescrView3.Clear();
			}
			mDescrView4.Clear();
			mDescrView5.Clear();
		}

		
		// An expired slot has no icon, so iconWidth is 0 and the text gets the whole width.
		if (mWeatherType == WeatherType.Expired) { 
			iconHeight = 0; 
		}
		int iconWidth = (int) (iconHeight / ICON_ASPECT_RATIO); 
		int textWidth = mWidth - iconWidth; 

		mDescrView1.setMinWidth(textWidth);
		mDescrView2.setMinWidth(textWidth);
		
		int rightLayoutHeight;
		// One row is sized first and its height is applied to the others, and rightLayoutHeight is
		// their sum. Expired sizes row 2 against mHeight/4 for three rows. Now uses a ten-digit
		// sample for four rows. Temperature-only sizes row 1 against a widest-temperature sample,
		// wider with feels-like. The full layout uses mHeight/5 for five rows.
		if (mWeatherType == WeatherType.Expired) {
			int h_descr = mDescrView2.setSizeAndMinHeight(null, textWidth, mHeight / 4, 0); 
			mDescrView1.setMinWidthMinHeightAndSize(null, textWidth, h_descr); 
			mDescrView3.setMinWidthMinHeightAndSize(null, textWidth, h_descr); 
			rightLayoutHeight = h_descr * 3;
		} else if (mWeatherType == WeatherType.Now) {
			int h_descr = mDescrView2.setSizeAndMinHeight("0000000000", textWidth, mHeight / 4, minHeight / 4);
			rightLayoutHeight = mHintView.setMinWidthMinHeightAndSize(null, textWidth, h_descr) +
								mDescrView2.setMinWidthMinHeightAndSize(null, textWidth, h_descr) +
								mDescrView3.setMinWidthMinHeightAndSize(null, textWidth, h_descr); 
			rightLayoutHeight += mDescrView4.setMinWidthMinHeightAndSize(null, textWidth, h_descr); 
		} else if (mShowOnliTemp) {
			if (WeatherParam.ShowFeelsLikeHours && mWeatherType == WeatherType.Hourly)
				rightLayoutHeight = mDescrView1.setMinWidthMinHeightAndSize("+99/+991", textWidth, minHeight); 
			else
				rightLayoutHeight = mDescrView1.setMinWidthMinHeightAndSize("+991", textWidth, minHeight); 
		} else {
			int h_descr = mDescrView1.setSizeAndMinHeight("0000000000", textWidth, mHeight / 5, minHeight / 5);
			rightLayoutHeight = mDescrView1.setMinWidthMinHeightAndSize(null, textWidth, h_descr) +
								mDescrView2.setMinWidthMinHeightAndSize(null, textWidth, h_descr) +
								mDescrView3.setMinWidthMinHeightAndSize(null, textWidth, h_descr) +
								mDescrView4.setMinWidthMinHeightAndSize(null, textWidth, h_descr);
			rightLayoutHeight += mDescrView5.setMinWidthMinHeightAndSize(null, textWidth, h_descr); 
		} 
		
        // Keeps at least 5/4 of the icon height so the label fits above the icon. Example:
        // iconHeight 80 and a right column of 90 give realHeight max(90, 100) = 100, and the label
        // gets min(100 - 80, 40) = 20.
        int realHeight = Math.max(rightLayoutHeight, iconHeight * 5 / 4);  
        
        int realWhenHeight;
	    realWhenHeight = Math.min(realHeight - iconHeight, iconHeight / 2); 
	    
	    int whenViewHeight = mWhenView.setMinWidthMinHeightAndSize(null, iconWidth, realWhenHeight);
	    
	    // The icon frame takes the right column height minus the label height.
	    int iconLayoutHeight = rightLayoutHeight - whenViewHeight;
		mWeatherIconLayout.setMinimumHeight(iconLayoutHeight); 
		FrameLayout.LayoutParams p;
		
		// One LayoutParams object, taken from mStarView, is passed to all seven layers, so each
		// gets the same centered iconWidth by iconHeight box.
		p = (FrameLayout.LayoutParams) mStarView.getLayoutParams();
		p.gravity = Gravity.CENTER;
		p.height = iconHeight;
		p.width = iconWidth;
		mWeatherIconLayout.updateViewLayout(mStarView, p);

		mWeatherIconLayout.updateViewLayout(mMoonSunView, p);

		mWeatherIconLayout.updateViewLayout(mPrecipitationView, p);

		mWeatherIconLayout.updateViewLayout(mThunderstormView, p);

		mWeatherIconLayout.updateViewLayout(mCloudView, p);

		mWeatherIconLayout.updateViewLayout(mAtmosphereView, p);

		mWeatherIconLayout.updateViewLayout(mIconBrightnessView, p);

		// The precipitation bar is iconWidth/15 wide, and its height is mPop times the frame
		// height: a frame of 60 with mPop 0.35 gives 21 px. It is anchored at the bottom, on the
		// right for side 0 and otherwise on the left, with an ICON_PADDING margin.
		if (WeatherParam.ShowProbabilityPrecipitationColumn) {
			p = (FrameLayout.LayoutParams) mIconPop.getLayoutParams();
			if (WeatherParam.SideProbabilityPrecipitationColumn == 0){
				p.gravity = Gravity.BOTTOM|Gravity.RIGHT;
				p.rightMargin = ICON_PADDING;
				p.leftMargin = 0;
			}
			else{
				p.gravity = Gravity.BOTTOM|Gravity.LEFT;
				p.rightMargin = 0;
				p.leftMargin = ICON_PADDING;
			}
			p.height = (int) (iconLayoutHeight*mPop);
			p.width = iconWidth/15;
			mWeatherIconLayout.updateViewLayout(mIconPop, p);
		}
		
		// Runs after the precipitation block, so in Now with GMI on, mIconPop's params are
		// replaced. The backdrop spans the full frame height at iconWidth/20 wide, and the bar
		// height is frame times mGMI, for example 60 * 0.5 = 30.
		if(WeatherParam.ShowGMI && mWeatherType == WeatherType.Now) {
		
			p = (FrameLayout.LayoutParams) mIconBackgroundGmi.getLayoutParams();

			if (WeatherParam.SideGMI == 0){
				p.gravity = Gravity.BOTTOM|Gravity.RIGHT;
				p.rightMargin = ICON_PADDING;
				p.leftMargin = 0;
			}
			else{
				p.gravity = Gravity.BOTTOM|Gravity.LEFT;
				p.rightMargin = 0;
				p.leftMargin = ICON_PADDING;
			}
			int prog_width = iconWidth/20;
			p.width = prog_width;
			p.height = iconLayoutHeight;
			mWeatherIconLayout.updateViewLayout(mIconBackgroundGmi, p);

			p = (FrameLayout.LayoutParams) mIconPop.getLayoutParams();
		
			if (WeatherParam.SideGMI == 0){
				p.gravity = Gravity.BOTTOM|Gravity.RIGHT;
				p.rightMargin = ICON_PADDING;
				p.leftMargin = 0;
			}
			else{
				p.gravity = Gravity.BOTTOM|Gravity.LEFT;
				p.rightMargin = 0;
				p.leftMargin = ICON_PADDING;
			}
			
			p.width = prog_width;

			p.height = (int) (iconLayoutHeight*mGMI);
			
			mWeatherIconLayout.updateViewLayout(mIconPop, p);
		}

		// Images and visibility are applied after sizing. setMinimumHeight makes the parent
		// reserve realHeight.
		setIcons(); 
		setVisibleOfType(); 
		setMinimumHeight(realHeight); 
		return realHeight; 
	}
	/**
	 * Empties the texts and zeros every layer id so that setIcons hides each layer. It then
	 * disables the view, so the next setSize collapses it to zero.
	 */
	public void clear() {
		mWhenView.setText1("");
		
		mIconStarResId = 0;    
		mIconStarFileName = "";
		mIconMoonSunResId = 0; 
		mIconMoonSunFileName = "";
		mIconPrecipitationResId = 0; 
		mIconPrecipitationFileName = "";
		mIconThunderstormResId = 0; 
		mIconThunderstormFileName = "";
		mIconCloudResId = 0; 
		mIconCloudFileName = "";
		mIconAtmosphereResId = 0; 
		mIconAtmosphereFileName = "";
		setIcons();
		
		mHintView.setText1("");
		mDescrView1.setText1("");
		mDescrView2.setText1("");
		mDescrView3.setText1("");
		mDescrView4.setText1("");
		mDescrView4.setText2("");
		mDescrView4.setText3("");
		mDescrView5.setText1("");
		
		mEnabled = false; 
	}
	/**
	 * Takes effect on the next setWeather and recalcSize.
	 */
	public void setShowOnliTemp(boolean showOnliTemp) {
		mShowOnliTemp = showOnliTemp; 
	}
	/**
	 * Also passes the flag to the pressure row. The unit suffix changes only when setWeather next
	 * fills the row.
	 */
	public void setShowPressureGraph(boolean showPressureGraph) {
		mShowPressureGraph = showPressureGraph;
		mDescrView3.setShowGraph(showPressureGraph); 
	}
	/**
	 * Turns the graph off first so row 3 shows plain text. The type is assigned before setTypeface
	 * and setColor, which branch on it. recalcSize uses the stored mHeight and mWidth, which are 0
	 * if the view was disabled at the last setSize.
	 */
	public void setExpired() {
		setShowPressureGraph(false); 
		mDescrView1.Clear();
		mDescrView2.Clear();
		mDescrView3.Clear();
		mDescrView1.setText1(getResources().getText(R.string.outdated1).toString());
		mDescrView2.setText1(getResources().getText(R.string.outdated2).toString());
		mDescrView3.setText1(getResources().getText(R.string.outdated3).toString());
		mWeatherType = WeatherType.Expired; 
		setTypeface(); 
		setColor(); 
		mEnabled = true; 
		recalcSize(); 
	}

}
