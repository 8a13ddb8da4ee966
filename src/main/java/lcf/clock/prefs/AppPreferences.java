/*
 * Wraps SharedPreferences so settings can be read either by a literal key or by the string
 * resource that names the key. On top of that it gives formatted values for display and writes the
 * settings that belong together in one edit. The list of points is spread over numbered keys that
 * share one prefix: getForecaListPoint reads them in order, and setForecaListPoint rewrites them
 * all.
 */
package lcf.clock.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import lcf.clock.R;

/**
 * Typed reads of the stored settings by key or by the key's string resource, and the settings
 * that are stored together: the Foreca land, city, point and the list of points found.
 */
public class AppPreferences
{
    public static final int DEFAULT_CLOCK_WIDTH = 100;              // % of the screen width
    public static final int DEFAULT_INTERVAL_HOUR_WEATHER = 3;      // hours between hourly slots
    public static final int DEFAULT_BATTERY_BAR_WIDTH = 100;        // % of the screen width
    public static final int DEFAULT_BATTERY_BAR_HEIGHT = 2;         // % of the screen height

    private final Context mContext;
    private final SharedPreferences mPrefs;

    public AppPreferences(Context context)
    {
        // Uses the app's default preferences file, the same one the settings dialogs write to.
        this(context, PreferenceManager.getDefaultSharedPreferences(context));
    }

    public AppPreferences(Context context, SharedPreferences prefs)
    {
        mContext = context;
        mPrefs = prefs;
    }

    private String key(int key_res)
    {
        // The key string is looked up from resources on every call rather than cached.
        return mContext.getString(key_res);
    }

    public int getInt(String key, int def)
    {
        return mPrefs.getInt(key, def);
    }

    public int getInt(int key_res, int def)
    {
        return getInt(key(key_res), def);
    }

    public float getFloat(String key, float def)
    {
        return mPrefs.getFloat(key, def);
    }

    public float getFloat(int key_res, float def)
    {
        return getFloat(key(key_res), def);
    }

    public String getString(String key, String def)
    {
        return mPrefs.getString(key, def);
    }

    public String getString(int key_res, String def)
    {
        return getString(key(key_res), def);
    }

    public boolean getBoolean(String key, boolean def)
    {
        return mPrefs.getBoolean(key, def);
    }

    public boolean getBoolean(int key_res, boolean def)
    {
        return getBoolean(key(key_res), def);
    }

    public String getBatteryBarWidth()
    {
        // Adds a percent sign for display, so the default gives "100%".
        return getInt(R.string.key_progressbar_width, DEFAULT_BATTERY_BAR_WIDTH) + "%";
    }

    public String getBatteryBarHeight()
    {
        return getInt(R.string.key_progressbar_height, DEFAULT_BATTERY_BAR_HEIGHT) + "%";
    }

    public int getMaxClockWidth()
    {
        return getInt(R.string.key_clock_width, DEFAULT_CLOCK_WIDTH);
    }

    public String getMaxIntervalHourWeather()
    {
        // The hour count is followed by the localized hour abbreviation, for example "3 h".
        return getInt(R.string.key_interval_hour_weather, DEFAULT_INTERVAL_HOUR_WEATHER) + " " + mContext.getString(R.string.h);
    }

    public boolean isApiKeySet()
    {
        // A key made only of spaces counts as not set.
        return getString(R.string.key_api_key, "").trim().length() > 0;
    }

    public String getCityName()
    {
        final String name = getString(R.string.key_city, "");
        // An empty stored name is shown as the localized "not set" text.
        return name.length() > 0 ? name : mContext.getString(R.string.not_set);
    }

    public String getForecaLand()
    {
        return getString(R.string.key_foreca_land, "");
    }

    public String getForecaCity()
    {
        return getString(R.string.key_foreca_city, "");
    }

    public String getForecaPoint()
    {
        return getString(R.string.key_foreca_point, "");
    }

    /**
     * The points are kept one a key: key_foreca_list_point + index, up to the first missing one.
     */
    public List<String> getForecaListPoint()
    {
        final List<String> list = new ArrayList<String>();
        final String prefix = key(R.string.key_foreca_list_point);
        String point;
        // Reads prefix0, prefix1 and so on until a key is missing. If only prefix0, prefix1 and
        // prefix3 exist, the result has two items, because the gap ends the loop.
        while ((point = mPrefs.getString(prefix + list.size(), null)) != null)
        {
            list.add(point);
        }
        return list;
    }

    public void setForecaListPoint(List<String> list)
    {
        final String prefix = key(R.string.key_foreca_list_point);
        final SharedPreferences.Editor editor = mPrefs.edit();
        // Every old key with the prefix is removed first, so a shorter new list leaves no old
        // numbered entries that the reader would pick up. Any other key that happens to start with
        // the same prefix is removed too.
        for (String k : mPrefs.getAll().keySet())
        {
            if (k.startsWith(prefix))
            {
                editor.remove(k);
            }
        }
        for (int i = 0; i < list.size(); i++)
        {
            editor.putString(prefix + i, list.get(i));
        }
        // apply writes asynchronously, but a later read on this preferences object sees the new
        // values at once.
        editor.apply();
    }

    public void setForecaCity(String land, String city, String point)
    {
        // All three values go in one edit, so a reader never sees a land from one choice with a
        // city from another.
        mPrefs.edit()
                .putString(key(R.string.key_foreca_land), land)
                .putString(key(R.string.key_foreca_city), city)
                .putString(key(R.string.key_foreca_point), point)
                .apply();
    }
}
