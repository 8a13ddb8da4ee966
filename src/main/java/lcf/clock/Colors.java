/*
 * Global, mutable ARGB colors held as static fields; each starts at one of the three defaults
 * until other code assigns it.
 */
package lcf.clock;

public abstract class Colors {

	/**
	 * The alpha byte 0xFF makes each default fully opaque.
	 */
	public static final int DEFAULT_FONT_COLOR = 0xFF00FF00;
	public static final int DEFAULT_BACKGROUND_COLOR = 0xFF000000;
	public static final int DEFAULT_PRESSURE_WARNING_COLOR = 0xFF960000;

	public static int TextColor = DEFAULT_FONT_COLOR;
	public static int BackgroundColor = DEFAULT_BACKGROUND_COLOR;
	public static int ClockColor = DEFAULT_FONT_COLOR;
	public static int DateColor = DEFAULT_FONT_COLOR;
	public static int TemperatureColor = DEFAULT_FONT_COLOR;
	public static int WeatherColor = DEFAULT_FONT_COLOR;
	public static int WeatherDescribeColor = DEFAULT_FONT_COLOR;
	public static int NegativeTemperatureColor = DEFAULT_FONT_COLOR;
	public static int PrecipitationColor = DEFAULT_FONT_COLOR;
	public static int GMI_Low_Color = DEFAULT_FONT_COLOR;
	public static int GMI_Height_Color = DEFAULT_FONT_COLOR;
	public static int BatteryIconColor = DEFAULT_FONT_COLOR;
	public static int BatteryChargeIconColor = DEFAULT_FONT_COLOR;
	
	/**
	 * Only this field and BackgroundColor start somewhere other than DEFAULT_FONT_COLOR.
	 */
	public static int PressureWarningColor = DEFAULT_PRESSURE_WARNING_COLOR;

}
