/*
 * Keeps the display units in static fields shared by all Weather objects, so one setUnits call
 * changes what every getter returns from then on. Weather stores metric values and calls the
 * convert methods on each read; the ...UnitsString methods give the matching labels from the app's
 * string resources through the Context set by setResourceContext. Until setUnits runs, the units
 * are Celsius, hPa and m/s.
 */
package lcf.weather;

import android.content.Context;

import lcf.clock.R;

/**
 * The units chosen in the settings (key_tunit, key_punit, key_sunit keep the enum's index) and the
 * conversions from the metric values the weather is kept in: Celsius, hPa, m/s.
 */
public abstract class WeatherUnits {

    public enum TemperatureUnits { Celsius, Fahrenheit }

    public enum PressureUnits { hPa, mmHg, inHg }

    public enum SpeedUnits { MetersPS, MilesPH }

    /**
     * Until setResourceContext is called every label method returns "" instead of failing.
     */
    private static Context mContext = null;
    private static TemperatureUnits mTemperatureUnits = TemperatureUnits.Celsius;
    private static PressureUnits mPressureUnits = PressureUnits.hPa;
    private static SpeedUnits mSpeedUnits = SpeedUnits.MetersPS;

    public static void setResourceContext(Context context) {
        mContext = context;
    }

    /**
     * Indexes as stored in the settings; an index out of range keeps the metric unit.
     */
    public static void setUnits(int temperature, int pressure, int speed) {
        mTemperatureUnits = valueAt(TemperatureUnits.values(), temperature, TemperatureUnits.Celsius);
        mPressureUnits = valueAt(PressureUnits.values(), pressure, PressureUnits.hPa);
        mSpeedUnits = valueAt(SpeedUnits.values(), speed, SpeedUnits.MetersPS);
    }

    /**
     * Example: pressure index 1 picks mmHg, while -1 or 3 keeps hPa.
     */
    private static <T> T valueAt(T[] values, int index, T def) {
        return index >= 0 && index < values.length ? values[index] : def;
    }

    public static PressureUnits getPressureUnits() {
        return mPressureUnits;
    }

    /**
     * Example: 20 °C gives 68 °F; with Celsius chosen the value passes through unchanged.
     */
    static float convertTemperature(float celsius) {
        if (mTemperatureUnits == TemperatureUnits.Fahrenheit)
            return celsius * 9f / 5f + 32f;
        return celsius;
    }

    /**
     * Example: 1013 hPa gives about 759.8 mmHg or 29.91 inHg.
     */
    static float convertPressure(float hPa) {
        if (mPressureUnits == PressureUnits.mmHg)
            return hPa * 0.750062f;
        if (mPressureUnits == PressureUnits.inHg)
            return hPa * 0.0295300f;
        return hPa;
    }

    /**
     * Example: 10 m/s gives about 22.37 mph.
     */
    static float convertSpeed(float metersPS) {
        if (mSpeedUnits == SpeedUnits.MilesPH)
            return metersPS * 2.236936f;
        return metersPS;
    }

    private static String getString(int resId) {
        return mContext == null ? "" : mContext.getString(resId);
    }

    public static String getTemperatureUnitsString(TemperatureUnits units) {
        return getString(units == TemperatureUnits.Fahrenheit ? R.string.Fahrenheit : R.string.Celsius);
    }

    public static String getPressureUnitsString(PressureUnits units) {
        if (units == PressureUnits.mmHg)
            return getString(R.string.mmHg);
        if (units == PressureUnits.inHg)
            return getString(R.string.inHg);
        return getString(R.string.hPa);
    }

    public static String getPressureUnitsString() {
        return getPressureUnitsString(mPressureUnits);
    }

    public static String getSpeedUnitsString(SpeedUnits units) {
        return getString(units == SpeedUnits.MilesPH ? R.string.MilesPH : R.string.MetersPS);
    }

    public static String getSpeedUnitsString() {
        return getSpeedUnitsString(mSpeedUnits);
    }

    /**
     * Cloud cover, humidity and precipitation share one percent label, and none of them has a
     * conversion here.
     */
    public static String getCloudValueUnitsString() {
        return getString(R.string.percent);
    }

    public static String getHumidityUnitsString() {
        return getString(R.string.percent);
    }

    public static String getPrecipitationUnitsString() {
        return getString(R.string.percent);
    }
}
