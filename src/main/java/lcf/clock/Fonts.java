/*
 * Holds the typefaces for clock, temperature, date, weather and weather description text, each
 * chosen by a stored type code. Init sets FONT_PATH under the app's files directory and loads the
 * bundled asset font used as the fallback. Each setFont method stores a code and refreshes the
 * matching public field through getFont. A refreshFont method can be called again to re-read a
 * font file without changing the code.
 */
package lcf.clock;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import java.io.File;

public abstract class Fonts {

	private static Typeface FontDefault = Typeface.DEFAULT;
    private static Typeface FontSystem = Typeface.DEFAULT;
	public static Typeface FontClock = Typeface.DEFAULT;
	public static Typeface FontTemperature = Typeface.DEFAULT;
	public static Typeface FontWeather = Typeface.DEFAULT;
	public static Typeface FontWeatherDescribe = Typeface.DEFAULT;
	public static Typeface FontDate = Typeface.DEFAULT;
	
	public final static String FONT_NAME_CLOCK = "clock.ttf";
	public final static String FONT_NAME_TEMPERATURE = "temperature.ttf";
	public final static String FONT_NAME_WEATHER = "weather.ttf";
	public final static String FONT_NAME_WEATHER_DESCRIBE = "weather_descr.ttf";
	public final static String FONT_NAME_DATE = "date.ttf";
	
	/**
	 * Empty until Init runs; after that it ends with a slash, so file names are appended directly.
	 */
	public static String FONT_PATH = "";
	private static final String FONT_DIR = "FONT";
	private static final String FONT_NAME = "S7.ttf";
	
	/**
	 * All five codes start at 0, which getFont maps to the bundled default. The public fields stay
	 * Typeface.DEFAULT until a setter or refresh runs.
	 */
	private static int mTypeFontClock = 0;
	private static int mTypeFontTemperature;
	private static int mTypeFontWeather;
	private static int mTypeFontWeatherDescribe;
	private static int mTypeFontDate;

	protected static void Init(Context context) {		
		// mkdirs runs on the path before the trailing slash is added.
		FONT_PATH = context.getFilesDir().getAbsolutePath() + "/" + FONT_DIR;
		File dir = new File(FONT_PATH);
		if (!dir.exists())
			dir.mkdirs();
		FONT_PATH = FONT_PATH + "/";
		FontDefault = Typeface.createFromAsset(context.getAssets(), FONT_NAME);
	}

	// typeF: 1 = system font, 2 = font file from FONT_PATH, otherwise the bundled default
	private static Typeface getFont(int typeF, String name) {
		Typeface ttf;
		if (typeF == 1) {
            // FontSystem is private and never reassigned here, so code 1 always gives
            // Typeface.DEFAULT.
            ttf = FontSystem;
		} else if (typeF == 2) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
			    try {
				    // Any exception from loading the file falls back to the bundled font, as do
				    // devices before Donut.
				    ttf = Typeface.createFromFile(FONT_PATH + name);
			    } catch (Exception e) {
				    ttf = FontDefault;
			    }
            } else ttf = FontDefault;
		} else ttf = FontDefault;
		return ttf;
	}
	
	public static void refreshFontClock(){
		FontClock = getFont(mTypeFontClock, FONT_NAME_CLOCK);
	}
	
	public static void refreshFontTemperature(){
		FontTemperature = getFont(mTypeFontTemperature, FONT_NAME_TEMPERATURE);
	}
	
	public static void refreshFontDate(){
		FontDate = getFont(mTypeFontDate, FONT_NAME_DATE);
	}

	public static void refreshFontWeather(){
		FontWeather = getFont(mTypeFontWeather, FONT_NAME_WEATHER);
	}

	public static void refreshFontWeatherDescribe(){
		FontWeatherDescribe = getFont(mTypeFontWeatherDescribe, FONT_NAME_WEATHER_DESCRIBE);
	}
	
	public static void setFontClock(int typeF){
		mTypeFontClock = typeF;
		refreshFontClock();
	}
	
	public static void setFontTemperature(int typeF){
		mTypeFontTemperature = typeF;
		refreshFontTemperature();
	}

	public static void setFontDate(int typeF){
		mTypeFontDate = typeF;
		refreshFontDate();
	}
	
	public static void setFontWeather(int typeF){
		mTypeFontWeather = typeF;
		refreshFontWeather();
	}
	
	public static void setFontWeatherDescribe(int typeF){
		mTypeFontWeatherDescribe = typeF;
		refreshFontWeatherDescribe();
	}
}
