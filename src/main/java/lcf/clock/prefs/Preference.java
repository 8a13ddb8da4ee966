/*
 * A settings activity that loads its preferences from XML, builds the entries of several list
 * preferences in code, and keeps each preference's summary in step with its stored value. onCreate
 * fills the lists and then calls onSharedPreferenceChanged by hand for each key, so summaries are
 * right before the user changes anything. Later the same method runs as the registered listener.
 * Picking a brightness mode removes or re-adds sub-preferences on the brightness screen. Removed
 * preferences are parked in mHidedPref so MainFindPreference can still reach them. Clicks on
 * colour, city, API key, Foreca, date and brightness items open dialog activities, and the
 * listener is dropped in onDestroy.
 */
package lcf.clock.prefs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import lcf.clock.R;
import lcf.clock.Style;
import lcf.clock.WeatherParam;
import lcf.weather.WeatherUnits;

/**
 * Implements both listener interfaces so the activity itself can be passed to
 * registerOnSharedPreferenceChangeListener and to each setOnPreferenceClickListener call.
 */
public class Preference extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, android.preference.Preference.OnPreferenceClickListener
{
    /**
     * Default shared preferences, set in onCreate. onDestroy needs this same object to unregister
     * the listener, and the manual summary calls pass it in; the listener parameter of the same
     * name shadows it.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Preferences taken off the brightness screen, each paired with the string resource id of its
     * key. HidePrefs adds an entry only for a preference object not already listed, and ShowPrefs
     * deletes the entry when it puts the preference back.
     */
    private final List<MainPrefs> mHidedPref = new ArrayList<MainPrefs>();

    /**
     * Step order matters: the context and preferences are set first, then the XML is inflated so
     * findPreference works, then the listener is registered. After that come the list entries, and
     * last the manual summary calls and click listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs before the unit blocks below, which call WeatherUnits' label getters to build the
        // list entries.
        WeatherUnits.setResourceContext(this.getApplicationContext());
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Must run before any findPreference call; until the XML is inflated every lookup returns
        // null and the casts and setters below would fail.
        this.addPreferencesFromResource(R.xml.preference);

        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        {
            // Update interval list with ten entries. The stored value is a count of minutes even
            // when the label is in hours: "1 hour" stores "60", "2 hours" "120", "4 hours" "240"
            // and "6 …" "360".
            ListPreference pref = (ListPreference) this.findPreference(getString(R.string.key_update));
            CharSequence[] entries = new CharSequence[10];
            CharSequence[] entries_values = new CharSequence[10];
            entries[0] = "2 " + getString(R.string.min2);
            entries_values[0] = String.valueOf(2);

            entries[1] = "5 " + getString(R.string.mins);
            entries_values[1] = String.valueOf(5);

            entries[2] = "10 " + getString(R.string.mins);
            entries_values[2] = String.valueOf(10);

            entries[3] = "15 " + getString(R.string.mins);
            entries_values[3] = String.valueOf(15);

            entries[4] = "20 " + getString(R.string.mins);
            entries_values[4] = String.valueOf(20);

            entries[5] = "30 " + getString(R.string.mins);
            entries_values[5] = String.valueOf(30);

            entries[6] = "1 " + getString(R.string.hour);
            entries_values[6] = String.valueOf(60);

            entries[7] = "2 " + getString(R.string.hours);
            entries_values[7] = String.valueOf(120);

            entries[8] = "4 " + getString(R.string.hours);
            entries_values[8] = String.valueOf(240);

            entries[9] = "6 " + getString(R.string.hours6);
            entries_values[9] = String.valueOf(360);

            pref.setEntries(entries);
            pref.setEntryValues(entries_values);
            // No branch in onSharedPreferenceChanged matches this key, so it reaches the final
            // ListPreference branch, which shows getEntry() as the summary. It has to come after
            // setEntries, because getEntry looks the current value up in those arrays.
            this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_update));
        }

        {
            ListPreference pref = (ListPreference) this.findPreference(getString(R.string.key_tunit));
            // The stored value is the constant's position in values(), written as a string. For
            // example, the second constant is stored as "1", so reordering the enum changes what
            // already-saved values mean.
            WeatherUnits.TemperatureUnits[] units = WeatherUnits.TemperatureUnits.values();

            final int count = units.length;

            CharSequence[] entries = new CharSequence[count];
            CharSequence[] entries_values = new CharSequence[count];

            for (int i = 0; i < count; i++)
            {
                entries[i] = WeatherUnits.getTemperatureUnitsString(units[i]);
                entries_values[i] = String.valueOf(i);
            }

            pref.setEntries(entries);
            pref.setEntryValues(entries_values);
            this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_tunit));
        }

        {
            // Same scheme as temperature: the position of each pressure unit in values() becomes
            // its stored string, and its label comes from WeatherUnits.
            ListPreference pref = (ListPreference) this.findPreference(getString(R.string.key_punit));
            WeatherUnits.PressureUnits[] units = WeatherUnits.PressureUnits.values();

            final int count = units.length;

            CharSequence[] entries = new CharSequence[count];
            CharSequence[] entries_values = new CharSequence[count];

            for (int i = 0; i < count; i++)
            {
                entries[i] = WeatherUnits.getPressureUnitsString(units[i]);
                entries_values[i] = String.valueOf(i);
            }

            pref.setEntries(entries);
            pref.setEntryValues(entries_values);
            this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_punit));
        }

        {
            // Same scheme for speed units: the index into values() is stored, and the label comes
            // from getSpeedUnitsString.
            ListPreference pref = (ListPreference) this.findPreference(getString(R.string.key_sunit));
            WeatherUnits.SpeedUnits[] units = WeatherUnits.SpeedUnits.values();

            final int count = units.length;

            CharSequence[] entries = new CharSequence[count];
            CharSequence[] entries_values = new CharSequence[count];

            for (int i = 0; i < count; i++)
            {
                entries[i] = WeatherUnits.getSpeedUnitsString(units[i]);
                entries_values[i] = String.valueOf(i);
            }

            pref.setEntries(entries);
            pref.setEntryValues(entries_values);
            this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_sunit));
        }

        {
            // Battery level list with 11 entries. Index 0 stores -1 and index 1 stores 101.
            // Indexes 2 to 10 store the percentages from 90 down to 10.
            ListPreference pref = (ListPreference) this.findPreference(getString(R.string.key_blevel));
            CharSequence[] entries = new CharSequence[11];
            CharSequence[] entries_values = new CharSequence[11];
            entries[0] = getString(R.string.no_keep);
            entries_values[0] = String.valueOf(-1);

            entries[1] = getString(R.string.keep_plugged);
            entries_values[1] = String.valueOf(101);

            // Trace of the loop: i=2 with k=90, i=3 with k=80, and so on up to i=10 with k=10.
            // Then k becomes 0 and the loop stops, having filled exactly the nine remaining slots
            // of the 11-element arrays.
            int k = 90;
            for (int i = 2; k >= 10; i++, k -= 10)
            {
                entries[i] = getString(R.string.battery_till) + " " + k + " " + getString(R.string.percents);
                entries_values[i] = String.valueOf(k);
            }

            pref.setEntries(entries);
            pref.setEntryValues(entries_values);
            this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_blevel));
        }

        {
            ListPreference pref = (ListPreference) this.findPreference(getString(R.string.key_brightness));

            // Camera.getNumberOfCameras exists only from API 9 (Gingerbread), so older devices are
            // assumed to have a camera.
            boolean have_camera = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? Camera.getNumberOfCameras() > 0 : true;

            // Three fixed modes plus the camera mode, which is offered only as the fourth entry
            // (index 3) when a camera is counted.
            int count = 3;
            if (have_camera)
            {
                count++;
            }

            CharSequence[] entries = new CharSequence[count];
            CharSequence[] entries_values = new CharSequence[count];

            entries[0] = getString(R.string.cat2_key_system);
            entries_values[0] = getString(R.string.value_brightness_system);

            entries[1] = getString(R.string.cat2_brightness_manual);
            entries_values[1] = getString(R.string.value_brightness_manual);

            entries[2] = getString(R.string.cat2_brightness_shedule);
            entries_values[2] = getString(R.string.value_brightness_shedule);

            if (have_camera)
            {
                entries[3] = getString(R.string.cat2_brightness_camera);
                entries_values[3] = getString(R.string.value_brightness_camera);
            }

            pref.setEntries(entries);
            pref.setEntryValues(entries_values);

            // This call hides or shows the brightness sub-preferences for the current mode. It
            // must run before the MainFindPreference calls further down, because those preferences
            // may now be off the screen, where plain findPreference no longer finds them.
            this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_brightness));
        }// end block

        // Reaches updateCitySummaryAndEnablement, but only if the city preference is on the
        // screen, since that branch sits under the pref != null check.
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_city));

        // City, API key and system-date rows all route their clicks to onPreferenceClick, which
        // opens the matching activity.
        this.findPreference(getString(R.string.key_city)).setOnPreferenceClickListener(this);

        this.findPreference(getString(R.string.key_api_key)).setOnPreferenceClickListener(this);

        this.findPreference(getString(R.string.key_show_system)).setOnPreferenceClickListener(this);

        {
            // Dot display list with four options. Both the labels and the stored values come from
            // string resources, so the stored value matches whatever value_dot_* holds.
            ListPreference pref = (ListPreference) this.findPreference(getString(R.string.key_dot));
            CharSequence[] entries = new CharSequence[4];
            CharSequence[] entries_values = new CharSequence[4];
            entries[0] = getString(R.string.cat3_dot_no);
            entries_values[0] = getString(R.string.value_dot_no);

            entries[1] = getString(R.string.cat3_dot_flash);
            entries_values[1] = getString(R.string.value_dot_flash);

            entries[2] = getString(R.string.cat3_dot_flash_sec);
            entries_values[2] = getString(R.string.value_dot_flash_sec);

            entries[3] = getString(R.string.cat3_dot_perm);
            entries_values[3] = getString(R.string.value_dot_perm);

            pref.setEntries(entries);
            pref.setEntryValues(entries_values);

            this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_dot));
        }

        {
            // Orientation list whose stored values are ActivityInfo orientation constants as
            // strings. The reverse portrait and landscape constants exist only from Gingerbread
            // on, so older devices get 4 entries, with the sensor option moved to index 3.
            ListPreference pref = (ListPreference) this.findPreference(getString(R.string.key_orientation));
            CharSequence[] entries;
            CharSequence[] entries_values;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            {
                entries = new CharSequence[6];
                entries_values = new CharSequence[6];
            }
            else
            {
                entries = new CharSequence[4];
                entries_values = new CharSequence[4];
            }

            entries[0] = getString(R.string.cat2_key_system);
            entries_values[0] = String.valueOf(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            entries[1] = getString(R.string.cat2_orientation_p);
            entries_values[1] = String.valueOf(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            entries[2] = getString(R.string.cat2_orientation_l);
            entries_values[2] = String.valueOf(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            {
                entries[3] = getString(R.string.cat2_orientation_rp);
                entries_values[3] = String.valueOf(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                entries[4] = getString(R.string.cat2_orientation_rl);
                entries_values[4] = String.valueOf(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

                entries[5] = getString(R.string.cat2_orientation_sensor);
                entries_values[5] = String.valueOf(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
            else
            {
                entries[3] = getString(R.string.cat2_orientation_sensor);
                entries_values[3] = String.valueOf(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }

            pref.setEntries(entries);
            pref.setEntryValues(entries_values);
            this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_orientation));
        }// end block

        // Battery bar width and height go through their own branches, which take the summary text
        // from AppPreferences.
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_progressbar_width));
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_progressbar_height));

        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_clock_width));

        // The hourly weather interval summary comes from AppPreferences.getMaxIntervalHourWeather.
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_interval_hour_weather));

        // MainFindPreference rather than findPreference, because the brightness-mode call above
        // may already have moved this preference into mHidedPref.
        this.MainFindPreference(R.string.key_day_shedule).setOnPreferenceClickListener(this);
        // If the preference is hidden, findPreference(key) gives null and nothing is set here. It
        // gets its summary later, when ShowPrefs re-adds it and calls this method again.
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_day_shedule));

        this.MainFindPreference(R.string.key_nightly_shedule).setOnPreferenceClickListener(this);
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_nightly_shedule));

        this.MainFindPreference(R.string.key_manual_brightness_value).setOnPreferenceClickListener(this);
        // The manual, day and night brightness values show "<n> %" with a default of 50. The min
        // and max values below use defaults of 2 and 100.
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_manual_brightness_value));

        this.MainFindPreference(R.string.key_day_brightness_value).setOnPreferenceClickListener(this);
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_day_brightness_value));

        this.MainFindPreference(R.string.key_nightly_brightness_value).setOnPreferenceClickListener(this);
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_nightly_brightness_value));

        this.MainFindPreference(R.string.key_min_brightness_value).setOnPreferenceClickListener(this);
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_min_brightness_value));

        this.MainFindPreference(R.string.key_max_brightness_value).setOnPreferenceClickListener(this);
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_max_brightness_value));
        // The brightness limit type has no click listener; only its summary is set, by mapping the
        // stored index into the type_brightness_limit array.
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_type_brightness_limit));
        // Sets the cat7 screen summary to either the not-used text or the formatted coordinates,
        // when the checkbox is on the screen.
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_use_manual_coordinates));

        // Latitude and longitude clicks go to onPreferenceClick, but no branch there matches these
        // keys, so the click is only reported as handled.
        this.MainFindPreference(R.string.key_manual_lat_float).setOnPreferenceClickListener(this);
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_manual_lat_float));
        this.MainFindPreference(R.string.key_manual_lon_float).setOnPreferenceClickListener(this);
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_manual_lon_float));

        // Both sensor id summaries show the stored string as is, or an empty text when nothing is
        // stored.
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_narod_mon_temperature_sensor_id));
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_narod_mon_pressure_sensor_id));

        // Shows the stored height as "<n> " followed by the meter label, with 0 when nothing is
        // stored.
        this.MainFindPreference(R.string.key_height_for_pressure).setOnPreferenceClickListener(this);
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_height_for_pressure));

        // The battery icon height summary is a percentage with a default of 25. The two position
        // keys map a stored index into the shared locates array.
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_height_battery_icon));
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_position_battery_icon));
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_position_indicator_probability_precipitation));

        // color block
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_background_color));
        // Background and text colour branches use the looked-up preference without a null check,
        // so those preferences must exist in the inflated XML.
        this.findPreference(getString(R.string.key_background_color)).setOnPreferenceClickListener(this);

        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_color));
        this.findPreference(getString(R.string.key_color)).setOnPreferenceClickListener(this);

        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_clock_color));
        // Both the colour key and its use-colour key lead to the same branch, which recomputes the
        // summary of the colour preference from both values.
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_use_clock_color));
        this.findPreference(getString(R.string.key_clock_color)).setOnPreferenceClickListener(this);

        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_temperature_color));
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_use_temperature_color));
        this.findPreference(getString(R.string.key_temperature_color)).setOnPreferenceClickListener(this);

        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_color_negative_temperature));
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_use_color_negative_temperature));
        this.findPreference(getString(R.string.key_color_negative_temperature)).setOnPreferenceClickListener(this);

        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_date_color));
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_use_date_color));
        this.findPreference(getString(R.string.key_date_color)).setOnPreferenceClickListener(this);

        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_weather_color));
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_use_weather_color));
        this.findPreference(getString(R.string.key_weather_color)).setOnPreferenceClickListener(this);

        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_weather_describe_color));
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_use_weather_describe_color));
        this.findPreference(getString(R.string.key_weather_describe_color)).setOnPreferenceClickListener(this);

        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_pressure_warning_color));
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_use_pressure_warning_color));
        this.findPreference(getString(R.string.key_pressure_warning_color)).setOnPreferenceClickListener(this);

        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_battery_icon_color));
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_use_battery_icon_color));
        this.findPreference(getString(R.string.key_battery_icon_color)).setOnPreferenceClickListener(this);

        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_battery_charge_icon_color));
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_use_battery_charge_icon_color));
        this.findPreference(getString(R.string.key_battery_charge_icon_color)).setOnPreferenceClickListener(this);

        // draw indicator block
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_color_indicator_probability_precipitation));
        // The three indicator colour branches sit under the pref != null check and read the colour
        // for the key itself; these entries have no use-colour toggle.
        this.findPreference(getString(R.string.key_color_indicator_probability_precipitation)).setOnPreferenceClickListener(this);

        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_color_indicator_gmi_height));
        this.findPreference(getString(R.string.key_color_indicator_gmi_height)).setOnPreferenceClickListener(this);

        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_color_indicator_gmi_low));
        this.findPreference(getString(R.string.key_color_indicator_gmi_low)).setOnPreferenceClickListener(this);

        // sound notification block
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_volume_sound_notification));
        // The sound channel summary maps the stored index into sound_channel_names; the volume
        // line before it shows a percentage defaulting to VolumePreference.DEFAULT_VALUE.
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_sound_channel_notification));

        // All five font keys index the same type_font_code_text array, so one entry in that array
        // serves every text area.
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_type_font_clock));
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_type_font_temperature));
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_type_font_date));
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_type_font_weather));
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_type_font_weather_describe));

        // The user link summaries show the stored string itself, defaulting to empty.
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_user_openweather_link));

        // The height coefficient shows as a float and the shift as an int, both defaulting to 0
        // when absent.
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_font_clock_height_coef_float));
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_font_clock_shift));

        // Any of the three Foreca keys rebuilds one combined summary, which is shown on the
        // select-item preference rather than on the key's own row.
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_foreca_land));
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_foreca_city));
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_foreca_point));
        this.findPreference(getString(R.string.key_foreca_city_select_item)).setOnPreferenceClickListener(this);

        // The weather source default is OPENWEATHER's value string, which the branch parses as an
        // int index into type_weather_code_text.
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_source_weather));
        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_type_date));

        this.onSharedPreferenceChanged(sharedPreferences, getString(R.string.key_user_sensors_link));
    }// end onCreate

    @Override
    protected void onDestroy()
    {
        // Unregisters the same object registered in onCreate, so no change callbacks reach this
        // activity after it is destroyed.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }// end onDestroy

    /**
     * Returns the preference for a string resource id, whether it is on the screen or parked by
     * HidePrefs, and returns null if it is in neither place. Callers that attach click listeners
     * depend on this to reach hidden brightness rows.
     */
    public android.preference.Preference MainFindPreference(int key_res)
    {
        android.preference.Preference pref = this.findPreference(getString(key_res));
        if (pref != null)
        {
            return pref;
        }

        // The search matches on the resource id stored in MainPrefs, not on the key string, so
        // callers must pass the same R.string id that HidePrefs used.
        for (int i = 0; i < mHidedPref.size(); i++)
        {
            if (mHidedPref.get(i).mKey == key_res)
            {
                pref = mHidedPref.get(i).mPreference;
                break;
            }
        }
        return pref;
    }// end MainFindPreference

    /**
     * Takes the child preference keyed by mKey_res off the PreferenceScreen keyed by main_key_res
     * and records it so ShowPrefs can put it back. It does nothing if either one cannot be found;
     * once a preference is removed, findPreference returns null for it, so a repeated hide stops
     * at the first check.
     */
    private void HidePrefs(int main_key_res, int mKey_res)
    {
        final android.preference.Preference mPrefs = this.findPreference(getString(mKey_res));
        final PreferenceScreen mPrefsScr = (PreferenceScreen) this.findPreference(getString(main_key_res));
        if (mPrefs == null || mPrefsScr == null)
        {
            return;
        }
        // Keeps at most one record per preference object, compared by identity, so ShowPrefs never
        // restores the same preference twice.
        for (int i = 0; i < mHidedPref.size(); i++)
        {
            if (mHidedPref.get(i).mPreference == mPrefs)
            {
                return;
            }
        }

        // The record is made before removal, so the preference object stays reachable in the list
        // after the screen drops it.
        mHidedPref.add(new MainPrefs(mKey_res, mPrefs));
        mPrefsScr.removePreference(mPrefs);
    }// end HidePrefs

    /**
     * Restores the parked preference whose resource id is mPref_key_res. If it is not in the list
     * it is taken to be on the screen already and nothing happens, so calling ShowPrefs on a
     * visible preference is a no-op.
     */
    private void ShowPrefs(int main_key_res, int mPref_key_res)
    {
        final PreferenceScreen mPrefsScr = (PreferenceScreen) this.findPreference(getString(main_key_res));
        if (mPrefsScr == null)
        {
            return;
        }
        for (int i = 0; i < mHidedPref.size(); i++)
        {
            if (mHidedPref.get(i).mKey == mPref_key_res)
            {
                // After re-adding, findPreference finds the preference again, which the summary
                // refresh on the next line needs.
                mPrefsScr.addPreference(mHidedPref.get(i).mPreference);
                // This is where hidden brightness rows get their summaries, since their manual
                // calls in onCreate found null. None of these child keys is the brightness mode
                // key, so this call cannot re-enter the hide/show logic.
                this.onSharedPreferenceChanged(sharedPreferences, getString(mPref_key_res));

                // Removing while looping is fine here because the method returns right away, so no
                // index is skipped.
                mHidedPref.remove(i);
                return;
            }
        }
    }// end ShowPrefs

    /**
     * Sets the summary shown for a nested PreferenceScreen row and does nothing if no screen has
     * that key.
     */
    private void setScreenSummary(int main_key_res, String text)
    {
        final PreferenceScreen scr = (PreferenceScreen) this.findPreference(getString(main_key_res));
        if (scr == null)
        {
            return;
        }
        // After the summary is set, notifyDataSetChanged on the screen's root adapter asks the
        // rows shown from that adapter to redraw; the cast assumes the adapter is a BaseAdapter.
        scr.setSummary(text);

        ((BaseAdapter) scr.getRootAdapter()).notifyDataSetChanged();
    }

    /**
     * Summary for the manual coordinates screen: the not-used text when the checkbox is off,
     * otherwise "( <lat> , <lon> )" with each float, defaulting to 0.0, formatted by
     * CityListAdapter.
     */
    private void setCat7ScreenSummary(final AppPreferences mPref)
    {
        if (!mPref.getBoolean(getString(R.string.key_use_manual_coordinates), false))
        {
            this.setScreenSummary(R.string.key_cat7_screen, this.getString(R.string.not_used));
            return;
        }
        // Latitude and longitude are read again here rather than passed in, so a change to either
        // key, or to the checkbox, gives the same combined text.
        this.setScreenSummary(R.string.key_cat7_screen,//
                "( "
                        + CityListAdapter.getLatitude(this.getApplicationContext(), mPref.getFloat(R.string.key_manual_lat_float, 0.0f))//
                        + " , "//
                        + CityListAdapter.getLongtitude(this.getApplicationContext(), mPref.getFloat(R.string.key_manual_lon_float, 0.0f))//
                        + " )");
    }

    /**
     * Runs on stored value changes, and also directly from onCreate and ShowPrefs to set
     * summaries. pref is null when the key's preference is hidden or not on this screen. The
     * background and text colour branches and those inside the "pref != null" check use it as
     * found; the other colour branches look their preference up again.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // May be the preference for a different key type than expected. For a use-colour key this
        // is the checkbox, which is why the colour branches look up the colour preference
        // themselves.
        android.preference.Preference pref = this.findPreference(key);
        // A fresh AppPreferences wrapper over the passed SharedPreferences for each call; the
        // branches read stored values and defaults through it.
        AppPreferences mPref = new AppPreferences(this, sharedPreferences);

        // Brightness mode decides which of eight sub-preferences stay on the brightness screen.
        // System hides all of them; camera keeps only min, max and limit type; manual keeps only
        // the manual value; schedule keeps only the four day/night rows. A value matching none of
        // these leaves the screen as it is.
        if (key.equals(getString(R.string.key_brightness)))
        {
            // Looked up again here and cast to ListPreference, since the summary shows the
            // selected entry's label rather than the stored value.
            ListPreference listPref = (ListPreference) this.findPreference(getString(R.string.key_brightness));
            listPref.setSummary(listPref.getEntry());

            // The hide/show logic runs only when the brightness screen exists; otherwise only the
            // mode summary is updated.
            PreferenceScreen mPrefsScr = (PreferenceScreen) this.findPreference(getString(R.string.key_brightness_screen));
            if (mPrefsScr != null)
            {
                if (listPref.getValue().equals(getString(R.string.value_brightness_system)))
                {
                    this.HidePrefs(R.string.key_brightness_screen, R.string.key_manual_brightness_value);
                    this.HidePrefs(R.string.key_brightness_screen, R.string.key_day_shedule);
                    this.HidePrefs(R.string.key_brightness_screen, R.string.key_day_brightness_value);
                    this.HidePrefs(R.string.key_brightness_screen, R.string.key_nightly_shedule);
                    this.HidePrefs(R.string.key_brightness_screen, R.string.key_nightly_brightness_value);
                    this.HidePrefs(R.string.key_brightness_screen, R.string.key_min_brightness_value);
                    this.HidePrefs(R.string.key_brightness_screen, R.string.key_max_brightness_value);
                    this.HidePrefs(R.string.key_brightness_screen, R.string.key_type_brightness_limit);
                }
                else if (listPref.getValue().equals(getString(R.string.value_brightness_camera)))
                {
                    // Camera mode: the schedule and manual rows go, and the limit-related rows
                    // come back. Each ShowPrefs also refreshes the summary of the row it restores.
                    this.HidePrefs(R.string.key_brightness_screen, R.string.key_manual_brightness_value);
                    this.HidePrefs(R.string.key_brightness_screen, R.string.key_day_shedule);
                    this.HidePrefs(R.string.key_brightness_screen, R.string.key_day_brightness_value);
                    this.HidePrefs(R.string.key_brightness_screen, R.string.key_nightly_shedule);
                    this.HidePrefs(R.string.key_brightness_screen, R.string.key_nightly_brightness_value);
                    this.ShowPrefs(R.string.key_brightness_screen, R.string.key_min_brightness_value);
                    this.ShowPrefs(R.string.key_brightness_screen, R.string.key_max_brightness_value);
                    this.ShowPrefs(R.string.key_brightness_screen, R.string.key_type_brightness_limit);
                }
                else if (listPref.getValue().equals(getString(R.string.value_brightness_manual)))
                {
                    // Manual mode: only the single manual value row is shown; the schedule,
                    // day/night and limit rows are parked.
                    this.ShowPrefs(R.string.key_brightness_screen, R.string.key_manual_brightness_value);
                    this.HidePrefs(R.string.key_brightness_screen, R.string.key_day_shedule);
                    this.HidePrefs(R.string.key_brightness_screen, R.string.key_day_brightness_value);
                    this.HidePrefs(R.string.key_brightness_screen, R.string.key_nightly_shedule);
                    this.HidePrefs(R.string.key_brightness_screen, R.string.key_nightly_brightness_value);
                    this.HidePrefs(R.string.key_brightness_screen, R.string.key_min_brightness_value);
                    this.HidePrefs(R.string.key_brightness_screen, R.string.key_max_brightness_value);
                    this.HidePrefs(R.string.key_brightness_screen, R.string.key_type_brightness_limit);
                }
                else if (listPref.getValue().equals(getString(R.string.value_brightness_shedule)))
                {
                    // Schedule mode: the day and night times and their brightness values are
                    // shown; the manual row and the min/max/limit rows are parked.
                    this.HidePrefs(R.string.key_brightness_screen, R.string.key_manual_brightness_value);
                    this.ShowPrefs(R.string.key_brightness_screen, R.string.key_day_shedule);
                    this.ShowPrefs(R.string.key_brightness_screen, R.string.key_day_brightness_value);
                    this.ShowPrefs(R.string.key_brightness_screen, R.string.key_nightly_shedule);
                    this.ShowPrefs(R.string.key_brightness_screen, R.string.key_nightly_brightness_value);
                    this.HidePrefs(R.string.key_brightness_screen, R.string.key_min_brightness_value);
                    this.HidePrefs(R.string.key_brightness_screen, R.string.key_max_brightness_value);
                    this.HidePrefs(R.string.key_brightness_screen, R.string.key_type_brightness_limit);
                }
            }
        }
        else if (key.equals(getString(R.string.key_background_color)))
        {
            // The summary is the text ColorDialog derives from the stored background colour; pref
            // must be non-null here since no check guards it.
            pref.setSummary(ColorDialog.getColorString(this, sharedPreferences, getString(R.string.key_background_color)));
        }
        else if (key.equals(getString(R.string.key_color)))
        {
            pref.setSummary(ColorDialog.getColorString(this, sharedPreferences, getString(R.string.key_color)));
        }
        else
        {
            // Pattern for every colour with a toggle: whichever of the two keys changed, the
            // colour row is found by its own key. It shows the colour text when the use flag is
            // on, otherwise a fallback summary naming the colour it inherits.
            if (key.equals(getString(R.string.key_clock_color)) || key.equals(getString(R.string.key_use_clock_color)))
            {
                // Needed because key may be the use-colour key, in which case pref from the top of
                // the method points at the toggle, not the colour row.
                pref = this.findPreference(getString(R.string.key_clock_color));
                if (ColorDialog.getUseColorBool(this, sharedPreferences, getString(R.string.key_use_clock_color)))
                {
                    pref.setSummary(ColorDialog.getColorString(this, sharedPreferences, getString(R.string.key_clock_color)));
                }
                else
                {
                    pref.setSummary(getString(R.string.summary_main_color));
                }
            }
            else if (key.equals(getString(R.string.key_temperature_color)) || key.equals(getString(R.string.key_use_temperature_color)))
            {
                // Temperature colour follows the same rule; with its toggle off, the row shows the
                // summary_main_color text.
                pref = this.findPreference(getString(R.string.key_temperature_color));
                if (ColorDialog.getUseColorBool(this, sharedPreferences, getString(R.string.key_use_temperature_color)))
                {
                    pref.setSummary(ColorDialog.getColorString(this, sharedPreferences, getString(R.string.key_temperature_color)));
                }
                else
                {
                    pref.setSummary(getString(R.string.summary_main_color));
                }
            }
            else if (key.equals(getString(R.string.key_color_negative_temperature)) || key.equals(getString(R.string.key_use_color_negative_temperature)))
            {
                pref = this.findPreference(getString(R.string.key_color_negative_temperature));
                if (ColorDialog.getUseColorBool(this, sharedPreferences, getString(R.string.key_use_color_negative_temperature)))
                {
                    pref.setSummary(ColorDialog.getColorString(this, sharedPreferences, getString(R.string.key_color_negative_temperature)));
                }
                else
                {
                    pref.setSummary(getString(R.string.summary_main_color));
                }
            }
            else if (key.equals(getString(R.string.key_date_color)) || key.equals(getString(R.string.key_use_date_color)))
            {
                pref = this.findPreference(getString(R.string.key_date_color));
                if (ColorDialog.getUseColorBool(this, sharedPreferences, getString(R.string.key_use_date_color)))
                {
                    pref.setSummary(ColorDialog.getColorString(this, sharedPreferences, getString(R.string.key_date_color)));
                }
                else
                {
                    pref.setSummary(getString(R.string.summary_main_color));
                }
            }
            else if (key.equals(getString(R.string.key_weather_color)) || key.equals(getString(R.string.key_use_weather_color)))
            {
                pref = this.findPreference(getString(R.string.key_weather_color));
                if (ColorDialog.getUseColorBool(this, sharedPreferences, getString(R.string.key_use_weather_color)))
                {
                    pref.setSummary(ColorDialog.getColorString(this, sharedPreferences, getString(R.string.key_weather_color)));
                }
                else
                {
                    pref.setSummary(getString(R.string.summary_main_color));
                }
            }
            else if (key.equals(getString(R.string.key_weather_describe_color)) || key.equals(getString(R.string.key_use_weather_describe_color)))
            {
                pref = this.findPreference(getString(R.string.key_weather_describe_color));
                if (ColorDialog.getUseColorBool(this, sharedPreferences, getString(R.string.key_use_weather_describe_color)))
                {
                    pref.setSummary(ColorDialog.getColorString(this, sharedPreferences, getString(R.string.key_weather_describe_color)));
                }
                else
                {
                    pref.setSummary(getString(R.string.summary_main_color));
                }
            }
            else if (key.equals(getString(R.string.key_pressure_warning_color)) || key.equals(getString(R.string.key_use_pressure_warning_color)))
            {
                // Pressure warning colour uses summary_weather_color as its fallback text rather
                // than summary_main_color.
                pref = this.findPreference(getString(R.string.key_pressure_warning_color));
                if (ColorDialog.getUseColorBool(this, sharedPreferences, getString(R.string.key_use_pressure_warning_color)))
                {
                    pref.setSummary(ColorDialog.getColorString(this, sharedPreferences, getString(R.string.key_pressure_warning_color)));
                }
                else
                {
                    pref.setSummary(getString(R.string.summary_weather_color));
                }
            }
            else if (key.equals(getString(R.string.key_battery_icon_color)) || key.equals(getString(R.string.key_use_battery_icon_color)))
            {
                // Battery icon colour falls back to the summary_main_color text when its toggle is
                // off.
                pref = this.findPreference(getString(R.string.key_battery_icon_color));
                if (ColorDialog.getUseColorBool(this, sharedPreferences, getString(R.string.key_use_battery_icon_color)))
                {
                    pref.setSummary(ColorDialog.getColorString(this, sharedPreferences, getString(R.string.key_battery_icon_color)));
                }
                else
                {
                    pref.setSummary(getString(R.string.summary_main_color));
                }
            }
            else if (key.equals(getString(R.string.key_battery_charge_icon_color)) || key.equals(getString(R.string.key_use_battery_charge_icon_color)))
            {
                // Battery charge icon colour uses summary_battery_icon_color as its fallback,
                // unlike the other colour rows.
                pref = this.findPreference(getString(R.string.key_battery_charge_icon_color));
                if (ColorDialog.getUseColorBool(this, sharedPreferences, getString(R.string.key_use_battery_charge_icon_color)))
                {
                    pref.setSummary(ColorDialog.getColorString(this, sharedPreferences, getString(R.string.key_battery_charge_icon_color)));
                }
                else
                {
                    pref.setSummary(getString(R.string.summary_battery_icon_color));
                }
            }
            else if (key.equals(getString(R.string.key_foreca_land)))
            {
                // Not gated on pref, because the summary is written to the select-item preference,
                // which is looked up inside updateForecaCitySummary.
                this.updateForecaCitySummary(mPref);
            }
            else if (key.equals(getString(R.string.key_foreca_city)))
            {
                this.updateForecaCitySummary(mPref);
            }
            else if (key.equals(getString(R.string.key_foreca_point)))
            {
                this.updateForecaCitySummary(mPref);
            }
            else if (pref != null)
            {
                // draw block
                if (key.equals(getString(R.string.key_progressbar_width)))
                {
                    // From here on, branches run only when the key's own preference is on the
                    // screen. Parked brightness rows skip all of them until ShowPrefs re-adds them
                    // and calls this method again.
                    pref.setSummary(mPref.getBatteryBarWidth());
                }
                else if (key.equals(getString(R.string.key_progressbar_height)))
                {
                    pref.setSummary(mPref.getBatteryBarHeight());
                }
                else if (key.equals(getString(R.string.key_city)))
                {
                    // City and API key changes both refresh the city row, because whether it is
                    // enabled depends on the API key being set.
                    this.updateCitySummaryAndEnablement(mPref);
                }
                else if (key.equals(getString(R.string.key_api_key)))
                {
                    this.updateCitySummaryAndEnablement(mPref);
                }
                else if (key.equals(getString(R.string.key_clock_width)))
                {
                    pref.setSummary(mPref.getMaxClockWidth() + "%");
                }
                else if (key.equals(getString(R.string.key_interval_hour_weather)))
                {
                    pref.setSummary(mPref.getMaxIntervalHourWeather());
                }
                else if (key.equals(getString(R.string.key_day_shedule)))
                {
                    // A stored value below 0, including the -1 default, means the time comes from
                    // the weather. The summary then shows that label with the stored sunrise time
                    // in parentheses, formatted by Style.getTimeFromInt. Otherwise the stored
                    // value itself is formatted as the time.
                    final int day = mPref.getInt(key, -1);
                    if (day < 0)
                    {
                        pref.setSummary(this.getString(R.string.time_sunrise_from_weather) + " (" + Style.getTimeFromInt(mPref.getInt(R.string.key_sunrise_value, -1)) + ")");
                    }
                    else
                    {
                        pref.setSummary(Style.getTimeFromInt(day));
                    }
                }
                else if (key.equals(getString(R.string.key_nightly_shedule)))
                {
                    // Same rule as the day schedule, but for the night start; a negative value
                    // shows the sunset-from-weather label with the stored sunset time.
                    final int night = mPref.getInt(key, -1);
                    if (night < 0)
                    {
                        pref.setSummary(this.getString(R.string.time_sunset_from_weather) + " (" + Style.getTimeFromInt(mPref.getInt(R.string.key_sunset_value, -1)) + ")");
                    }
                    else
                    {
                        pref.setSummary(Style.getTimeFromInt(night));
                    }
                }
                else if (key.equals(getString(R.string.key_manual_brightness_value)) || key.equals(getString(R.string.key_day_brightness_value)) || key.equals(getString(R.string.key_nightly_brightness_value)))
                {
                    // The default of 50 matches the default_value that onPreferenceClick sends to
                    // BrightnessDialog for these three keys.
                    pref.setSummary(mPref.getInt(key, 50) + " " + getString(R.string.percents));
                }
                else if (key.equals(getString(R.string.key_min_brightness_value)))
                {
                    // The default of 2 here and 100 for the max branch match the defaults passed
                    // to BrightnessDialog, so the summary and dialog agree when nothing is stored
                    // yet.
                    pref.setSummary(mPref.getInt(key, 2) + " " + getString(R.string.percents));
                }
                else if (key.equals(getString(R.string.key_max_brightness_value)))
                {
                    pref.setSummary(mPref.getInt(key, 100) + " " + getString(R.string.percents));
                }
                else if (key.equals(getString(R.string.key_type_brightness_limit)))
                {
                    // List values are stored as strings holding an array index. For example, "1"
                    // with a three-name array shows the second name, while "5" falls outside it
                    // and shows an empty summary.
                    final int value = Integer.parseInt(mPref.getString(key, "0"));

                    String[] names = getResources().getStringArray(R.array.type_brightness_limit);

                    if (names.length > value)
                    {
                        pref.setSummary(names[value]);
                    }
                    else
                    {
                        pref.setSummary("");
                    }
                }
                else if (key.equals(getString(R.string.key_use_manual_coordinates)))
                {
                    // Only the cat7 screen row changes here; the checkbox's own summary is left as
                    // declared.
                    this.setCat7ScreenSummary(mPref);
                }
                else if (key.equals(getString(R.string.key_manual_lat_float)))
                {
                    // Sets the latitude row's own text and then rebuilds the screen summary, which
                    // combines latitude with the current longitude.
                    pref.setSummary(CityListAdapter.getLatitude(this.getApplicationContext(), mPref.getFloat(key, 0.0f)));
                    this.setCat7ScreenSummary(mPref);
                }
                else if (key.equals(getString(R.string.key_manual_lon_float)))
                {
                    // Mirrors the latitude branch for longitude, so either coordinate changing
                    // refreshes the combined "( lat , lon )" screen text.
                    pref.setSummary(CityListAdapter.getLongtitude(this.getApplicationContext(), mPref.getFloat(key, 0.0f)));
                    this.setCat7ScreenSummary(mPref);
                }
                else if (key.equals(getString(R.string.key_narod_mon_temperature_sensor_id)))
                {
                    pref.setSummary(mPref.getString(R.string.key_narod_mon_temperature_sensor_id, ""));
                }
                else if (key.equals(getString(R.string.key_narod_mon_pressure_sensor_id)))
                {
                    pref.setSummary(mPref.getString(R.string.key_narod_mon_pressure_sensor_id, ""));
                }
                else if (key.equals(getString(R.string.key_height_for_pressure)))
                {
                    pref.setSummary(mPref.getInt(R.string.key_height_for_pressure, 0) + " " + getString(R.string.meter));
                }
                else if (key.equals(getString(R.string.key_height_battery_icon)))
                {
                    pref.setSummary(mPref.getInt(R.string.key_height_battery_icon, 25) + "%");
                }
                else if (key.equals(getString(R.string.key_position_battery_icon)))
                {
                    // The battery icon and the precipitation indicator both index the same locates
                    // array, so their stored indexes share one meaning.
                    final int value = Integer.parseInt(mPref.getString(R.string.key_position_battery_icon, "0"));

                    String[] names = getResources().getStringArray(R.array.locates);

                    if (names.length > value)
                    {
                        pref.setSummary(names[value]);
                    }
                    else
                    {
                        pref.setSummary("");
                    }
                }
                else if (key.equals(getString(R.string.key_position_indicator_probability_precipitation)))
                {
                    final int value = Integer.parseInt(mPref.getString(R.string.key_position_indicator_probability_precipitation, "0"));

                    String[] names = getResources().getStringArray(R.array.locates);

                    if (names.length > value)
                    {
                        pref.setSummary(names[value]);
                    }
                    else
                    {
                        pref.setSummary("");
                    }
                }
                else if (key.equals(getString(R.string.key_color_indicator_probability_precipitation)))
                {
                    // Indicator colours have no toggle, so the summary is always the colour text
                    // for the key itself.
                    pref.setSummary(ColorDialog.getColorString(this, sharedPreferences, key));
                }
                else if (key.equals(getString(R.string.key_color_indicator_gmi_height)))
                {
                    pref.setSummary(ColorDialog.getColorString(this, sharedPreferences, key));
                }
                else if (key.equals(getString(R.string.key_color_indicator_gmi_low)))
                {
                    pref.setSummary(ColorDialog.getColorString(this, sharedPreferences, key));
                }
                else if (key.equals(getString(R.string.key_volume_sound_notification)))
                {
                    // Shown as a percentage; the default comes from VolumePreference so the
                    // summary agrees with that preference's own starting value.
                    pref.setSummary(mPref.getInt(R.string.key_volume_sound_notification, VolumePreference.DEFAULT_VALUE) + "%");
                }
                else if (key.equals(getString(R.string.key_sound_channel_notification)))
                {
                    final int value = Integer.parseInt(mPref.getString(key, "0"));
                    String[] names = getResources().getStringArray(R.array.sound_channel_names);

                    if (names.length > value)
                    {
                        pref.setSummary(names[value]);
                    }
                    else
                    {
                        pref.setSummary("");
                    }
                }
                else if (key.equals(getString(R.string.key_type_font_clock)))
                {
                    // The clock font index goes into type_font_code_text; an index past its end
                    // leaves the summary empty.
                    final int value = Integer.parseInt(mPref.getString(key, "0"));
                    String[] names = getResources().getStringArray(R.array.type_font_code_text);

                    if (names.length > value)
                    {
                        pref.setSummary(names[value]);
                    }
                    else
                    {
                        pref.setSummary("");
                    }
                }
                else if (key.equals(getString(R.string.key_type_font_temperature)))
                {
                    final int value = Integer.parseInt(mPref.getString(key, "0"));
                    String[] names = getResources().getStringArray(R.array.type_font_code_text);

                    if (names.length > value)
                    {
                        pref.setSummary(names[value]);
                    }
                    else
                    {
                        pref.setSummary("");
                    }
                }
                else if (key.equals(getString(R.string.key_type_font_date)))
                {
                    final int value = Integer.parseInt(mPref.getString(key, "0"));
                    String[] names = getResources().getStringArray(R.array.type_font_code_text);

                    if (names.length > value)
                    {
                        pref.setSummary(names[value]);
                    }
                    else
                    {
                        pref.setSummary("");
                    }
                }
                else if (key.equals(getString(R.string.key_type_font_weather)))
                {
                    final int value = Integer.parseInt(mPref.getString(key, "0"));
                    String[] names = getResources().getStringArray(R.array.type_font_code_text);

                    if (names.length > value)
                    {
                        pref.setSummary(names[value]);
                    }
                    else
                    {
                        pref.setSummary("");
                    }
                }
                else if (key.equals(getString(R.string.key_type_font_weather_describe)))
                {
                    final int value = Integer.parseInt(mPref.getString(key, "0"));
                    String[] names = getResources().getStringArray(R.array.type_font_code_text);

                    if (names.length > value)
                    {
                        pref.setSummary(names[value]);
                    }
                    else
                    {
                        pref.setSummary("");
                    }
                }
                else if (key.equals(getString(R.string.key_source_weather)))
                {
                    // The default passed here must be a numeric string, because it is parsed with
                    // Integer.parseInt like any stored value.
                    final int value = Integer.parseInt(mPref.getString(key, WeatherParam.SourcesWeather.OPENWEATHER.value_string()));
                    String[] names = getResources().getStringArray(R.array.type_weather_code_text);

                    if (names.length > value)
                    {
                        pref.setSummary(names[value]);
                    }
                    else
                    {
                        pref.setSummary("");
                    }
                }
                else if (key.equals(getString(R.string.key_type_date)))
                {
                    // The date format index maps into type_date_text in the same way as the other
                    // index-based lists.
                    final int value = Integer.parseInt(mPref.getString(key, "0"));
                    String[] names = getResources().getStringArray(R.array.type_date_text);

                    if (names.length > value)
                    {
                        pref.setSummary(names[value]);
                    }
                    else
                    {
                        pref.setSummary("");
                    }
                }
                else if (key.equals(getString(R.string.key_user_openweather_link)))
                {
                    pref.setSummary(mPref.getString(R.string.key_user_openweather_link, ""));
                }
                else if (key.equals(getString(R.string.key_user_sensors_link)))
                {
                    pref.setSummary(mPref.getString(R.string.key_user_sensors_link, ""));
                }
                else if (key.equals(getString(R.string.key_font_clock_height_coef_float)))
                {
                    // With no stored value the coefficient shows as "0.0"; the shift below shows
                    // "0".
                    pref.setSummary(String.valueOf(mPref.getFloat(R.string.key_font_clock_height_coef_float, 0.0f)));
                }
                else if (key.equals(getString(R.string.key_font_clock_shift)))
                {
                    pref.setSummary(String.valueOf(mPref.getInt(R.string.key_font_clock_shift, 0)));
                }
                else if (pref instanceof ListPreference)
                {
                    // Catch-all for list keys not matched above, such as update interval, units,
                    // battery level, dot and orientation. Unmatched keys of other types get no
                    // summary change.
                    ListPreference listPref = (ListPreference) pref;
                    listPref.setSummary(listPref.getEntry());
                }
            }
        }
    }// end onSharedPreferenceChanged

    /**
     * Enables the city row only when an API key is set. The summary is then the stored city name,
     * otherwise a string resource explaining that the row is disabled. The city row is looked up
     * directly, so this works whether the change came from the city key or the API key.
     */
    private void updateCitySummaryAndEnablement(final AppPreferences prefs)
    {
        final android.preference.Preference pref = this.findPreference(getString(R.string.key_city));

        final boolean key_set = prefs.isApiKeySet();

        pref.setEnabled(key_set);
        if (key_set)
        {
            pref.setSummary(prefs.getCityName());
        }
        else
        {
            pref.setSummary(R.string.preference_city_disabled_summary);
        }
    }// end updateCitySummaryAndEnablement

    /**
     * Summary for the Foreca location row: "land - city - point" joined as stored, for example "A
     * - B - C", or the not-set text when all three are blank.
     */
    private void updateForecaCitySummary(final AppPreferences prefs)
    {
        final android.preference.Preference pref = this.findPreference(getString(R.string.key_foreca_city_select_item));

        final String mLand = prefs.getForecaLand();
        final String mCity = prefs.getForecaCity();
        final String mPoint = prefs.getForecaPoint();

        boolean empty = false;
        // The blank test trims, so a value of spaces counts as empty; the joined text still uses
        // the untrimmed values.
        if (mLand.trim().length() == 0//
                && mCity.trim().length() == 0//
                && mPoint.trim().length() == 0//
        )
        {
            empty = true;
        }

        if (empty)
        {
            pref.setSummary(getString(R.string.not_set));
        }
        else
        {
            pref.setSummary(mLand + " - " + mCity + " - " + mPoint);
        }
    }// end updateForecaCitySummary

    /**
     * Returns true for every click, so each click counts as handled, including clicks on keys that
     * match no branch and open nothing.
     */
    @Override
    public boolean onPreferenceClick(final android.preference.Preference mPref)
    {
        String key = mPref.getKey();

        if (key != null)
        {
            // Text colour and background open the colour dialog with no use-colour key. The colour
            // rows with toggles also pass their use-colour key so the dialog can write that flag.
            if (key.equals(getString(R.string.key_color)))
            {
                this.start_color_dialog(ColorDialog.TypeDialog.TEXT.getValue(), getString(R.string.text_color), key, null);
            }
            else if (key.equals(getString(R.string.key_clock_color)))
            {
                this.start_color_dialog(ColorDialog.TypeDialog.TEXT.getValue(), getString(R.string.clock_color), key, getString(R.string.key_use_clock_color));
            }
            else if (key.equals(getString(R.string.key_background_color)))
            {
                this.start_color_dialog(ColorDialog.TypeDialog.BACKGROUD.getValue(), getString(R.string.background_color), key, null);
            }
            else if (key.equals(getString(R.string.key_temperature_color)))
            {
                this.start_color_dialog(ColorDialog.TypeDialog.TEXT.getValue(), getString(R.string.color_temperature), key, getString(R.string.key_use_temperature_color));
            }
            else if (key.equals(getString(R.string.key_color_negative_temperature)))
            {
                this.start_color_dialog(ColorDialog.TypeDialog.TEXT.getValue(), getString(R.string.color_negative_temperature), key, getString(R.string.key_use_color_negative_temperature));
            }
            else if (key.equals(getString(R.string.key_date_color)))
            {
                this.start_color_dialog(ColorDialog.TypeDialog.TEXT.getValue(), getString(R.string.date_color), key, getString(R.string.key_use_date_color));
            }
            else if (key.equals(getString(R.string.key_weather_color)))
            {
                this.start_color_dialog(ColorDialog.TypeDialog.TEXT.getValue(), getString(R.string.weather_color), key, getString(R.string.key_use_weather_color));
            }
            else if (key.equals(getString(R.string.key_weather_describe_color)))
            {
                this.start_color_dialog(ColorDialog.TypeDialog.TEXT.getValue(), getString(R.string.weather_describe_color), key, getString(R.string.key_use_weather_describe_color));
            }
            else if (key.equals(getString(R.string.key_pressure_warning_color)))
            {
                this.start_color_dialog(ColorDialog.TypeDialog.TEXT.getValue(), getString(R.string.pressure_warning_color), key, getString(R.string.key_use_pressure_warning_color));
            }
            else if (key.equals(getString(R.string.key_battery_icon_color)))
            {
                this.start_color_dialog(ColorDialog.TypeDialog.TEXT.getValue(), getString(R.string.battery_icon_color), key, getString(R.string.key_use_battery_icon_color));
            }
            else if (key.equals(getString(R.string.key_battery_charge_icon_color)))
            {
                this.start_color_dialog(ColorDialog.TypeDialog.TEXT.getValue(), getString(R.string.battery_charge_icon_color), key, getString(R.string.key_use_battery_charge_icon_color));
            }
            else if (key.equals(getString(R.string.key_color_indicator_probability_precipitation)))
            {
                // The three indicator colours pass null as the use-colour key; both GMI indicators
                // share the same dialog title.
                this.start_color_dialog(ColorDialog.TypeDialog.TEXT.getValue(), getString(R.string.indicator_probability_precipitation), key, null);
            }
            else if (key.equals(getString(R.string.key_color_indicator_gmi_height)))
            {
                this.start_color_dialog(ColorDialog.TypeDialog.TEXT.getValue(), getString(R.string.indicator_gmi), key, null);
            }
            else if (key.equals(getString(R.string.key_color_indicator_gmi_low)))
            {
                this.start_color_dialog(ColorDialog.TypeDialog.TEXT.getValue(), getString(R.string.indicator_gmi), key, null);
            }
            else if (key.equals(getString(R.string.key_city)))
            {
                // City, API key and Foreca selection each open their own dialog activity; the
                // results come back through the change listener, which refreshes the summaries.
                this.startActivity(new Intent(this, CityDialog.class));
            }
            else if (key.equals(getString(R.string.key_api_key)))
            {
                this.startActivity(new Intent(this, ApiKeyDialog.class));
            }
            else if (key.equals(getString(R.string.key_show_system)))
            {
                // Opens the system date settings. FLAG_ACTIVITY_NEW_TASK replaces any other flags
                // on this intent.
                Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
            }
            else if (key.equals(getString(R.string.key_foreca_city_select_item)))
            {
                this.startActivity(new Intent(this, foreca_city_dialog.class));
            }
            else if (key.equals(getString(R.string.key_manual_brightness_value))//
                    || mPref.getKey().equals(getString(R.string.key_day_brightness_value))//
                    || mPref.getKey().equals(getString(R.string.key_nightly_brightness_value))//
                    || mPref.getKey().equals(getString(R.string.key_min_brightness_value))//
                    || mPref.getKey().equals(getString(R.string.key_max_brightness_value))//
            )
            {
                // One dialog serves all five brightness values. The key extra tells it which
                // preference to edit, and default_value is 2 for min, 100 for max and 50
                // otherwise, matching the summary defaults.
                Intent intent = new Intent(this, BrightnessDialog.class);
                intent.putExtra("key", mPref.getKey());
                intent.putExtra("default_value",//
                        mPref.getKey().equals(getString(R.string.key_min_brightness_value)) ? 2 : //
                                mPref.getKey().equals(getString(R.string.key_max_brightness_value)) ? 100 : //
                                        50//
                );
                this.startActivity(intent);
            }
        }// end if
        return true;
    }// end onPreferenceClick

    /**
     * Packs the dialog type, title and colour key into the intent extras under fully qualified
     * names. The use-colour extra is added only when given, so the dialog sees it missing for
     * colours without a toggle.
     */
    private void start_color_dialog(final int type, String start_title, final String key_color, String key_use_color)
    {
        Intent intent = new Intent(this, ColorDialog.class);
        intent.putExtra("lcf.clock.prefs.type_color_dialog", type);
        intent.putExtra("lcf.clock.prefs.title_color_dialog", start_title);
        intent.putExtra("lcf.clock.prefs.key_pref_color", key_color);
        if (key_use_color != null)
        {
            intent.putExtra("lcf.clock.prefs.key_pref_use_color", key_use_color);
        }

        this.startActivity(intent);
    }// end start_color_dialog
}// end class Preference
