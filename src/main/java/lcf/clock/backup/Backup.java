/*
 * Backs up and restores the app's default shared preferences together with its internal files
 * directory. ProcessBackup first dumps preferences into setting.txt inside the files directory
 * through SavePreferences. It then zips that whole directory into a timestamped .tcbk archive on
 * external storage, leaving out weather data files for public backups. RestoreBackup unzips an
 * archive back into the files directory, replays setting.txt line by line through SetPreference
 * and TypedPrefs, then schedules a relaunch of ClockActivity and ends the process. The TypeBackup
 * value, checked with key_is_private, decides which keys are written.
 */
package lcf.clock.backup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import lcf.clock.ClockActivity;
import lcf.clock.R;
import lcf.clock.backup.TypedPrefs.TypePref;

public class Backup {
    /**
     * Full writes every preference, Public writes only the keys key_is_private rejects, and
     * Private writes only the keys it accepts.
     */
    public enum TypeBackup{
        Full,
        Public,
        Private};
    /**
     * SavePreferences writes this file in the files directory right before zipping, so it travels
     * inside the archive; RestoreBackup reads it back after unzipping.
     */
    public static final String NAME_FILE_BACKUP_PREFS = "setting.txt";

    public static final String EXT_BACKUP = "tcbk";

    /**
     * Applies one saved line of the form key,type,value, e.g. k,int,7 puts int 7 under k. A line
     * whose type tag is not one of the five known ones parses as Null and is dropped, as is any
     * key key_is_no_restore protects. The key is removed before the typed put, and every change is
     * committed synchronously.
     */
    private static void SetPreference(Context context, SharedPreferences prefs, String s){
        TypedPrefs pref = new TypedPrefs();

        pref.FromString(s);

        // пустой не надо восстанавливать
        if (pref.tp == TypePref.Null)
            return;

        // служебные настройки не восстанавливаем
        if (key_is_no_restore(context, pref.key_pref))
            return;

        // удаляем настройку
        prefs.edit().remove(pref.key_pref).commit();

        // Only one of the five typed puts below matches, chosen by pref.tp.
        if (pref.tp == TypePref.Long) {
            prefs.edit().putLong(pref.key_pref, pref.long_pref).commit();
        }
        if (pref.tp == TypePref.Integer) {
            prefs.edit().putInt(pref.key_pref, pref.int_pref).commit();
        }
        if (pref.tp == TypePref.Float) {
            prefs.edit().putFloat(pref.key_pref, pref.float_pref).commit();
        }
        if (pref.tp == TypePref.Boolean) {
            prefs.edit().putBoolean(pref.key_pref, pref.bool_pref).commit();
        }
        if (pref.tp == TypePref.String) {
            prefs.edit().putString(pref.key_pref, pref.string_pref).commit();
        }
    }

    /**
     * Applies each line of the file in order. A missing file counts as success, and an IOException
     * while reading prints the trace and returns false. A line without two commas throws a runtime
     * exception from substring, which is not caught here and reaches the caller.
     */
    private static boolean restore_preferences(Context context, String name_file_prefs) throws FileNotFoundException {
        File file = new File(context.getFilesDir() + "/" + name_file_prefs);

        if (!file.exists())
            return true;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        FileInputStream fis =  new FileInputStream(file);

        try{
            BufferedReader buf = new BufferedReader(new InputStreamReader(fis));

            String sm;
            while ((sm = buf.readLine()) != null)
                SetPreference(context, prefs, sm);

            buf.close();
        }catch (IOException e){
            e.printStackTrace();
            return false;
        }finally {
            // The raw stream is closed here as well, so it is released even when reading fails
            // before buf.close runs.
            try {
                fis.close();
            } catch (IOException ignored) {
            }
        }

        return true;
    }

    /**
     * Restores from the named file when it exists and returns true in every case; the boolean from
     * restore_preferences is not passed on.
     */
    public static boolean RestorePublicPreferences(Context context, String name_file_prefs) throws FileNotFoundException {
        File file = new File(context.getFilesDir() + "/" + name_file_prefs);

        if (file.exists()) {
            restore_preferences(context, name_file_prefs);
        }

        return true;
    }

    /**
     * Marks location, access keys, sensor settings, login hashes, Foreca choices and the weather
     * source as private. Pressure history and the Foreca point list are matched by prefix, so any
     * key beginning with those strings counts; every other key must match exactly. The resource
     * strings are looked up again on each call.
     */
    private static boolean key_is_private(Context context, String key) {
        if (key.startsWith(context.getString(R.string.key_pressure_history)))
            return true;
        if (key.startsWith(context.getString(R.string.key_foreca_list_point)))
            return true;

        if (key.equals(context.getString(R.string.key_api_key)))
            return true;
        if (key.equals(context.getString(R.string.key_city)))
            return true;
        if (key.equals(context.getString(R.string.key_city_id)))
            return true;
        if (key.equals(context.getString(R.string.key_city_lat)))
            return true;
        if (key.equals(context.getString(R.string.key_city_lon)))
            return true;
        if (key.equals(context.getString(R.string.key_manual_lat_float)))
            return true;
        if (key.equals(context.getString(R.string.key_manual_lon_float)))
            return true;

        if (key.equals(context.getString(R.string.key_narod_mon_key)))
            return true;
        if (key.equals(context.getString(R.string.key_md5)))
            return true;
        if (key.equals(context.getString(R.string.key_md5_2)))
            return true;
        if (key.equals(context.getString(R.string.key_use_narod_mon_temperature)))
            return true;
        if (key.equals(context.getString(R.string.key_narod_mon_temperature_sensor_id)))
            return true;
        if (key.equals(context.getString(R.string.key_use_narod_mon_pressure)))

            return true;
        if (key.equals(context.getString(R.string.key_narod_mon_pressure_sensor_id)))
            return true;

        if (key.equals(context.getString(R.string.key_user_openweather_link)))
            return true;

        if (key.equals(context.getString(R.string.key_foreca_land)))
            return true;
        if (key.equals(context.getString(R.string.key_foreca_city)))
            return true;
        if (key.equals(context.getString(R.string.key_foreca_point)))
            return true;

        if (key.equals(context.getString(R.string.key_source_weather)))
            return true;

        return false;
    }

    /**
     * These keys are never written back on restore, even when the file holds them: anything
     * starting with the pressure history key, and the two md5 keys. After a restore the device
     * keeps its current values for them.
     */
    private static boolean key_is_no_restore(Context context, String key)
    {
        if (key.startsWith(context.getString(R.string.key_pressure_history)))
            return true;

        if (key.equals(context.getString(R.string.key_md5)))
            return true;
        if (key.equals(context.getString(R.string.key_md5_2)))
            return true;

        return false;


    }

    /**
     * Writes one line per preference, key,type,value, to the named file in the files directory,
     * replacing its old content. Returns false for a null context or when the file cannot be
     * opened, otherwise true after closing the writer.
     */
    public static boolean SavePreferences(Context context, String name_file_prefs, Backup.TypeBackup tb){
        if (context == null)
            return false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        TypedPrefs pref = new TypedPrefs();
        File file = new File(context.getFilesDir() + "/" + name_file_prefs);

        PrintWriter out;
        try {
            out = new PrintWriter(file);
        } catch (FileNotFoundException e) {
            return false;
        }

        Map<String, ?> prefsMap = prefs.getAll();
        for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {

            String key = entry.getKey();

            // pref is reused for every entry, so its type is reset first; without this an entry
            // could inherit the previous entry's type.
            pref.tp = TypePref.Null;
            if ((tb == Backup.TypeBackup.Public && key_is_private(context, key))
                    || (tb == Backup.TypeBackup.Private && !key_is_private(context, key)))
                continue;

            // пробуем прочитать настройку, как тип long
            try {
                // SharedPreferences getters throw ClassCastException when the stored value has
                // another type, so the first getter that does not throw sets the tag. A stored
                // string set fails all five tries and is written as null.
                pref.long_pref = prefs.getLong(key, 0);
                pref.tp = TypePref.Long;
            }catch (Exception e){}

            // пробуем прочитать настройку, как int
            if (pref.tp == TypePref.Null) {
                try {
                    pref.int_pref = prefs.getInt(key, 0);
                    pref.tp = TypePref.Integer;
                }catch (Exception e){}
            }

            // пробуем прочитать настройку, как float
            if (pref.tp == TypePref.Null) {
                try {
                    pref.float_pref = prefs.getFloat(key, 0);
                    pref.tp = TypePref.Float;
                }catch (Exception e){}
            }

            // пробуем прочитать настройку, как boolean
            if (pref.tp == TypePref.Null) {
                try {
                    pref.bool_pref = prefs.getBoolean(key, false);
                    pref.tp = TypePref.Boolean;
                }catch (Exception e){}
            }

            // пробуем прочитать настройку, как string
            if (pref.tp == TypePref.Null) {
                try {
                    pref.string_pref = prefs.getString(key, "");
                    pref.tp = TypePref.String;
                }catch (Exception e){}
            }

            // Example: an int 7 under key k gives the line k,int,7, and an untyped entry gives
            // k,null, which SetPreference later skips.
            out.println(key + "," + pref.ToString());
        }

        out.close();
        return true;
    }

    // Получить короткое назвваение для типа бекапа
    private static String  get_tb_string(Backup.TypeBackup tb)
    {
        if (tb == Backup.TypeBackup.Full)
            return "full";

        if (tb == Backup.TypeBackup.Public)
            return "public";

        return "private";
    }

    /**
     * Comma-joined list of weather and sensor data files that public backups leave out and every
     * restore skips; other backup types get an empty list, which excludes nothing. Callers test
     * names against this text with String.contains, so matching is by substring.
     */
    private static String get_exclude(TypeBackup tb)
    {
        if (tb == Backup.TypeBackup.Public)
            return "old.values,onecall.json,weather.json,forecast.json,narodmon.json,narodmon_temperature.json,narodmon_pressure.json,foreca_weather.html,foreca_hour0.html,foreca_hour1.html";

        return "";
    }
    // Упаковка бекапа
    public static void ProcessBackup(Context context, String folder, Backup.TypeBackup tb)
    {
        // Сохраняем настройки в файл
        if (!SavePreferences(context, Backup.NAME_FILE_BACKUP_PREFS, tb))
            Toast.makeText(context, context.getString(R.string.save_setting_error), Toast.LENGTH_LONG).show();

        // The archive name joins the backup type with the local time, e.g.
        // TabletClock_public_yyyy_MM_dd_HH_mm.tcbk.
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.getDefault());

        // Запаковать бэкап
        try {
            // An empty in_folder packs the whole files directory with entry names relative to it,
            // including the setting.txt written just above. If the settings dump failed, the
            // archive is still made with whatever setting.txt already held.
            if (Zip.Compress(context, "", folder, "TabletClock_" + get_tb_string(tb) + "_" + sdf.format(date) + "." + EXT_BACKUP, get_exclude(tb)))
                Toast.makeText(context, context.getString(R.string.backup_success), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(context, context.getString(R.string.backup_error), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Any exception from Compress, such as an unwritable external folder, gets the same
            // error toast as a false return.
            Toast.makeText(context, context.getString(R.string.backup_error), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Unzips the archive, reapplies preferences and restarts the app; the call does not return
     * normally, because the process exits unless an exception is thrown first.
     */
    public static void RestoreBackup(Context context, URL url)
    {
        // Распаковываем бэкап во внутренний каталог для файлов
        // не копируем служебные файлы
        Zip.Decompress(context.getFilesDir().getAbsolutePath(), url, get_exclude(TypeBackup.Public));

        // Decompress prints its own errors instead of throwing, so this step runs even after a
        // broken archive; a setting.txt taken from the archive has already overwritten the local
        // one.
        try {
            RestorePublicPreferences(context, NAME_FILE_BACKUP_PREFS);
        } catch (FileNotFoundException e) {
            // A missing file is handled inside without throwing, so this path is reached only when
            // opening the file fails after its existence check.
            throw new RuntimeException(e);
        }

        // перезагружаемся
        Intent mStartActivity = new Intent(context, ClockActivity.class);
        // Request code for the PendingIntent; FLAG_CANCEL_CURRENT replaces any earlier one with
        // the same code.
        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId,
                mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fires 100 ms from now by wall-clock time and relaunches ClockActivity after the exit
        // below, so the new process starts with the restored files and preferences.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }
}
