/*
 * Fetches weather data from several sources into one shared AllWeather object and keeps update
 * times so each source is refetched only after its update interval has passed. get_weather picks
 * the sources from WorkerParam, skips any source updated too recently, and downloads the rest.
 * Each download runs through Download and TryDownload, which also write the raw response to a
 * cache file, and is then parsed into mWeather. get_weather_from_cache rebuilds the same state
 * from those cache files and the saved update times, so it mirrors the source choices made in
 * get_weather. All state is static, and every call reads and changes the same mWeather and error
 * objects.
 */
package lcf.weather;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

abstract class OWMWeather {
    private static final String TAG = "OWMWeather";

    /**
     * Used as an upper bound on the throttle diff. A source is skipped only while now - updated -
     * UpdateInterval <= -10000, that is, until about 10 seconds before the interval runs out.
     * Example: with an interval of 600000 ms and the last update 300000 ms ago, diff is -300000
     * and the request is skipped. At 595000 ms ago, diff is -5000 and it downloads.
     */
    private static final long THRESHOLD_UPDATE_INTERVAL = -10000; // 10 секунд
    /**
     * Attempts per URL in Download. With 1, the retry loop makes a single attempt.
     */
    private static final int MAX_COUNT_REQUEST = 1;

    /**
     * Single result object shared by every call. Parsers add into it, so values from earlier loads
     * stay unless a parser or a clear call replaces them.
     */
    private static final AllWeather mWeather = new AllWeather();
    /**
     * Outcome of the most recent download only. Download resets it, and TryDownload or
     * download_from_url set it on any failure. Callers record it into a per-source error right
     * after each download.
     */
    private static final ErrorType mLastError = new ErrorType(false, "");
    /**
     * Per-source outcomes, cleared at the start of get_weather and exposed through the accessors
     * at the end of the class.
     */
    private static final ErrorType mErrorOnecall = new ErrorType(false, "");
    private static final ErrorType mErrorWeather = new ErrorType(false, "");
    private static final ErrorType mErrorForecast = new ErrorType(false, "");
    private static final ErrorType mErrorNarodMon = new ErrorType(false, "");
    private static final ErrorType mErrorNarodMonTemperature = new ErrorType(false, "");
    private static final ErrorType mErrorNarodMonPressure = new ErrorType(false, "");
    private static final ErrorType mErrorForeca = new ErrorType(false, "");
    private static final ErrorType mErrorHour0Foreca = new ErrorType(false, "");
    private static final ErrorType mErrorHour1Foreca = new ErrorType(false, "");
    private static final ErrorType mErrorUserSensors = new ErrorType(false, "");

    /**
     * Selects the parser: JSON for openweather, HTML page or hourly page for the two Foreca kinds.
     */
    private enum TypeData {
        openweather, foreca, foreca_hour
    }

    /**
     * Reads the whole response into memory, so the returned stream no longer depends on the
     * connection. If the URL reports an error, the body becomes the error message and null is
     * returned. A failure while writing the cache file still returns the data but marks
     * mLastError, which callers then treat as a failed update time.
     */
    private static InputStream TryDownload(OWMUrl url, File directory){
        InputStream result = null;
        try {
            InputStream stream_url = url.download();
            try {
                ByteArrayOutputStream baos = OWMUrl.stream_to_byte_array(stream_url);
                if (url.getError()) {
                    mLastError.error = true;
                    mLastError.message = baos.toString();
                    return null;
                }
                try {
                    // Built before the cache write so the caller gets the data even if saving to
                    // disk fails.
                    result = new ByteArrayInputStream(baos.toByteArray());
                    // An empty cache name means the response is not cached. load_from_cache and
                    // delete_cache skip such URLs too.
                    if (url.cacheName().length() > 0) {
                        try {
                            FileOutputStream file_output_stream = new FileOutputStream(
                                    new File(directory, url.cacheName()));
                            try {
                                file_output_stream.write(baos.toByteArray());
                                file_output_stream.flush();
                            } finally {
                                try {
                                    file_output_stream.close();
                                } catch (IOException ex) {
                                    Log.i(TAG, "OWMWeather get on close file_output_stream", ex);
                                    mLastError.error = true;
                                    mLastError.message = ex.toString();
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "OWMWeather get Exception on save data to file", e);
                            mLastError.error = true;
                            mLastError.message = e.toString();
                        }
                    }
                } catch (Exception e) {
                    Log.i(TAG, "OWMWeather get Exception on load from baos", e);
                    mLastError.error = true;
                    mLastError.message = e.toString();
                }
                try {
                    baos.close();
                } catch (IOException e) {
                    Log.i(TAG, "OWMWeather get on close baos", e);
                    mLastError.error = true;
                    mLastError.message = e.toString();
                }
            } catch (Exception e) {
                Log.i(TAG, "OWMWeather get Exception on create baos", e);
                mLastError.error = true;
                mLastError.message = e.toString();
            }
            try {
                stream_url.close();
            } catch (IOException e) {
                Log.i(TAG, "OWMWeather get on close stream_url", e);
                mLastError.error = true;
                mLastError.message = e.toString();
            }
        } catch (Exception e) {
            Log.i(TAG, "OWMWeather get Exception on download url", e);
            mLastError.error = true;
            mLastError.message = e.toString();
        }
        return result;
    }
    /**
     * Clears mLastError first so a later check reflects only this URL. A null URL returns null
     * with the error flag left false.
     */
    private static InputStream Download(OWMUrl url, File directory) {
        mLastError.error = false;
        mLastError.message = "";
        InputStream stream_url = null;
        int index = 0;
        if (url != null) {
            // Repeats until a stream is obtained or MAX_COUNT_REQUEST attempts are used.
            while (stream_url == null && index < MAX_COUNT_REQUEST) {
                Log.i(TAG, "OWMWeather try download url " + (index + 1) );
                stream_url = TryDownload(url, directory);
                index++;
            }
        }
        return stream_url;
    }
    /**
     * Removes a source's cache file so get_weather_from_cache will not load it. Missing files and
     * a null directory are ignored, and the result of delete is not checked.
     */
    private static void delete_cache(OWMUrl url, File directory) {
        if (url != null) {
            File cache_file = null;
            if (directory != null && url.cacheName().length() > 0) cache_file = new File(
                    directory, url.cacheName());
            Log.i(TAG, "OWMWeather try delete cache file: " + url.cacheName());
            if (cache_file != null && cache_file.exists()) {
                try {
                    Log.i(TAG, "OWMWeather delete cache file: " + url.cacheName());
                    cache_file.delete();
                } catch (Exception ex) {
                    Log.i(TAG, "OWMWeather get Exception on delete cache file", ex);
                }
            }
        }
    }
    /**
     * Parses a cache file into mWeather with the parser chosen by typeData. Returns true when the
     * file exists and parsing finishes without an exception; the parser's boolean result is not
     * looked at. Returns false for a null URL, a null directory, an empty cache name or a missing
     * file.
     */
    private static boolean load_from_cache(OWMUrl url, File directory, TypeData typeData, WorkerParam param) {
        if (url == null) return false;
        boolean res = false;
        File cache_file = null;
        if (directory != null && url.cacheName().length() > 0)
            cache_file = new File(directory, url.cacheName());
        Log.i(TAG, "OWMWeather try load from cache: " + url.cacheName());
        if (cache_file != null && cache_file.exists()) {
            try {
                Log.i(TAG, "OWMWeather update from file: " + url.cacheName());
                FileInputStream file_input_stream = new FileInputStream(cache_file);
                try {
                    if (typeData == TypeData.openweather) {
                        OWMWeatherTagParser.parse_json_weather(mWeather, file_input_stream);
                    }
                    if (typeData == TypeData.foreca) {
                        ForecaWeatherParser.parse_html_weather(mWeather, file_input_stream, param.ForecaPoint);
                    }
                    if (typeData == TypeData.foreca_hour) {
                        // The hourly parser also gets the date taken from the URL, and it fills
                        // mWeather.tmpHourly, which the callers copy into Hourly.
                        ForecaWeatherParser.parse_html_hour(mWeather, file_input_stream, url.getUrlDate());
                    }
                    res = true;
                } finally {
                    try {
                        file_input_stream.close();
                    } catch (IOException ex) {
                        Log.i(TAG, "OWMWeather get on close file_input_stream", ex);
                    }
                }
            } catch (Exception e) {
                Log.i(TAG, "OWMWeather get Exception on load from file", e);
            }
        }
        return res;
    }
    /**
     * Downloads and parses one URL. Returns false if nothing was downloaded (mLastError already
     * set) or if the parser returns false, in which case the parser's ErrorMessage is copied into
     * mLastError. The stream is closed here in every case where one was obtained.
     */
    private static boolean download_from_url(OWMUrl url, File directory, TypeData typeData, WorkerParam param) {

        InputStream streamForParse = Download (url ,  directory );
        if (streamForParse == null) return false;
        boolean res = false;
        if (typeData == TypeData.openweather) {
            if (OWMWeatherTagParser.parse_json_weather(mWeather, streamForParse)) {
                res = true;
            } else {
                mLastError.error = true;
                mLastError.message = mWeather.ErrorMessage;
            }
        }
        if (typeData == TypeData.foreca) {
            if (ForecaWeatherParser.parse_html_weather(mWeather, streamForParse, param.ForecaPoint)) {
                res = true;
            } else {
                mLastError.error = true;
                mLastError.message = mWeather.ErrorMessage;
            }
        }
        if (typeData == TypeData.foreca_hour) {
            if (ForecaWeatherParser.parse_html_hour(mWeather, streamForParse, url.getUrlDate())) {
                res = true;
            } else {
                mLastError.error = true;
                mLastError.message = mWeather.ErrorMessage;
            }
        }
        try {
            streamForParse.close();
        } catch (IOException e) {
            Log.i(TAG, "OWMWeather close streamForParse weather", e);
        }
        return res;
    }

    /**
     * Name of the properties file in cacheDir that stores the update times between runs, under the
     * keys below.
     */
    private static final String NAME_FILE_OLD_VALUES = "old.values";
    private static final String TIME_ONECALL_UPDATE = "time_onecall_update";
    private static final String TIME_WEATHER_UPDATE = "time_weather_update";
    private static final String TIME_FORECAST_UPDATE = "time_forecast_update";
    private static final String TIME_NARODMON_PRESSURE_UPDATE = "time_narod_mon_pressure_update";
    private static final String TIME_NARODMON_TEMPERATURE_UPDATE = "time_narod_mon_temperature_update";
    private static final String TIME_FORECA_UPDATE = "time_foreca_update";
    private static final String TIME_USER_SENSORS_UPDATE = "time_user_sensors_update";

    /**
     * Restores the update times from the properties file and leaves absent keys unchanged. A value
     * that fails Long.parseLong throws into the outer catch, so the keys after it in this order
     * are not read.
     */
    private final static void load_old_value_from_file(File directory) {
        if (directory != null) {
            File old_values = new File(directory, NAME_FILE_OLD_VALUES);
            if (old_values.exists()) {
                try {
                    Properties properties = new Properties();
                    InputStream inputStream = new FileInputStream(old_values);
                    properties.load(inputStream);

                    String tmp = properties.getProperty(TIME_ONECALL_UPDATE);
                    if (tmp != null) mWeather.OnecallUpdated = Long.parseLong(tmp);

                    tmp = properties.getProperty(TIME_WEATHER_UPDATE);
                    if (tmp != null) mWeather.WeatherUpdated = Long.parseLong(tmp);

                    tmp = properties.getProperty(TIME_FORECAST_UPDATE);
                    if (tmp != null) mWeather.ForecastUpdated = Long.parseLong(tmp);

                    tmp = properties.getProperty(TIME_NARODMON_TEMPERATURE_UPDATE);
                    if (tmp != null) mWeather.NarodMonTemperatureUpdated = Long.parseLong(tmp);

                    tmp = properties.getProperty(TIME_NARODMON_PRESSURE_UPDATE);
                    if (tmp != null) mWeather.NarodMonPressureUpdated = Long.parseLong(tmp);

                    tmp = properties.getProperty(TIME_FORECA_UPDATE);
                    if (tmp != null) mWeather.ForecaUpdated = Long.parseLong(tmp);

                    tmp = properties.getProperty(TIME_USER_SENSORS_UPDATE);
                    if (tmp != null) mWeather.UserSensorsUpdated = Long.parseLong(tmp);

                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.i(TAG, "OWMWeather get Exception on close file_input_stream for load old values from file", e);
                    }
                } catch (Exception e) {
                    Log.i(TAG, "OWMWeather get Exception on load old values from file", e);
                }
            }
        }
    }
    /**
     * Writes all stored update times as decimal strings, replacing the earlier file. Nothing is
     * written when directory is null or mWeather.Today is null.
     */
    private final static void save_old_value_to_file(File directory) {
        if (directory != null && mWeather != null && mWeather.Today != null) {
            Properties properties = new Properties();

            properties.setProperty(TIME_ONECALL_UPDATE, String.valueOf(mWeather.OnecallUpdated));
            properties.setProperty(TIME_WEATHER_UPDATE, String.valueOf(mWeather.WeatherUpdated));
            properties.setProperty(TIME_FORECAST_UPDATE, String.valueOf(mWeather.ForecastUpdated));
            properties.setProperty(TIME_NARODMON_TEMPERATURE_UPDATE, String.valueOf(mWeather.NarodMonTemperatureUpdated));
            properties.setProperty(TIME_NARODMON_PRESSURE_UPDATE, String.valueOf(mWeather.NarodMonPressureUpdated));
            properties.setProperty(TIME_FORECA_UPDATE, String.valueOf(mWeather.ForecaUpdated));
            properties.setProperty(TIME_USER_SENSORS_UPDATE, String.valueOf(mWeather.UserSensorsUpdated));

            FileOutputStream file_output_stream;
            File old_values = new File(directory, NAME_FILE_OLD_VALUES);
            try {
                file_output_stream = new FileOutputStream(old_values);
                properties.store(file_output_stream, null);
                try {
                    file_output_stream.close();
                } catch (IOException e) {
                    Log.i(TAG, "OWMWeather get Exception on close file_output_stream with save old values to file", e);
                }
            } catch (IOException e) {
                Log.i(TAG, "OWMWeather get Exception on save old values to file", e);
            }
        }
    }
    /**
     * Fills mWeather only from cache files and saved times, with no network access. The source
     * choice follows the same priorities as get_weather. Today's date is still set to the current
     * time.
     */
    public static AllWeather get_weather_from_cache(WorkerParam param) {

        load_old_value_from_file(param.cacheDir);

        Date now = new Date();
        mWeather.Today.setDate(now);
        mWeather.Today.setHeightPressureSensor(param.HeightPressureSensor);

        //OpenWeather
        if (param.UseOpenWeather == true) {
            // The onecall cache takes priority. The separate weather and forecast caches are read
            // only when no usable onecall file exists, which get_weather brings about by deleting
            // the onecall file after a successful fallback.
            if (!load_from_cache(param.UrlOnecall, param.cacheDir, TypeData.openweather, param)) {
                load_from_cache(param.UrlWeather, param.cacheDir, TypeData.openweather, param);
                load_from_cache(param.UrlForecast, param.cacheDir, TypeData.openweather, param);
            }
        } else if (param.UseForeca == true) {
            if (load_from_cache(param.UrlWeatherForeca, param.cacheDir, TypeData.foreca, param)) {
                // Hourly data builds up in tmpHourly and replaces Hourly only when both hour files
                // load. Otherwise the previous Hourly list stays and tmpHourly keeps the partial
                // data.
                mWeather.tmpHourly.clear();
                if (load_from_cache(param.UrlHour0Foreca, param.cacheDir, TypeData.foreca_hour, param)) {
                    if (load_from_cache(param.UrlHour1Foreca, param.cacheDir, TypeData.foreca_hour, param)) {
                        mWeather.Hourly.clear();
                        mWeather.Hourly.addAll(mWeather.tmpHourly);
                        mWeather.tmpHourly.clear();
                    }
                }
            }
        }

        //UserSensors
        if (param.UserSensorsUrl != null) {
            // Sensor sources are exclusive in this order: user sensors, then the combined NarodMon
            // URL, then separate temperature and pressure URLs.
            load_from_cache(param.UserSensorsUrl, param.cacheDir, TypeData.openweather, param);
        } else if (param.UrlNarodMon != null) {
            load_from_cache(param.UrlNarodMon, param.cacheDir, TypeData.openweather, param);
        } else {
            if (param.UrlTemperature != null) {
                load_from_cache(param.UrlTemperature, param.cacheDir, TypeData.openweather, param);
            }
            if (param.UrlPressure != null) {
                load_from_cache(param.UrlPressure, param.cacheDir, TypeData.openweather, param);
            }
        }

        return mWeather;
    }
    /**
     * Refreshes each chosen source unless it was updated too recently, records per-source errors,
     * saves the update times and returns the shared mWeather. With is_force every chosen source is
     * downloaded regardless of its time. An update time is advanced only when its recorded error
     * flag is false.
     */
    public static AllWeather get_weather(WorkerParam param, boolean is_force) {

        Date now = new Date();

        // Resets every per-source error, so after this call each one describes only this run, and
        // sources skipped by the throttle read as no error.
        mErrorOnecall.Clear();
        mErrorWeather.Clear();
        mErrorForecast.Clear();
        mErrorForeca.Clear();
        mErrorHour0Foreca.Clear();
        mErrorHour1Foreca.Clear();
        mErrorNarodMon.Clear();
        mErrorNarodMonTemperature.Clear();
        mErrorNarodMonPressure.Clear();
        mErrorUserSensors.Clear();

        mWeather.Today.setDate(now);
        mWeather.Today.setHeightPressureSensor(param.HeightPressureSensor);

        //OpenWeather
        if (param.UseOpenWeather == true) {
            // a skipped onecall request counts as success
            boolean success = true;
            long diff = now.getTime() - mWeather.OnecallUpdated - param.UpdateInterval;
            // Skip only when not forced, the source has an update time, the throttle window has
            // not passed, and the time is not in the future. A zero time means never updated. A
            // stored time after now, for example after the clock moved back, forces a download.
            boolean threshold = !is_force && (mWeather.OnecallUpdated != 0 && diff <= THRESHOLD_UPDATE_INTERVAL && now.getTime() >= mWeather.OnecallUpdated);
            if (!threshold && param.UrlOnecall != null) {
                Log.i(TAG, "OWMWeather download onecall");
                success = download_from_url(param.UrlOnecall, param.cacheDir, TypeData.openweather, param);
                mErrorOnecall.Set(mLastError);
                // Uses the recorded error, not success. A cache-write failure leaves success true
                // but keeps the old time, so the next call tries again.
                if (!mErrorOnecall.error) mWeather.OnecallUpdated = now.getTime();
            }
            // Fallback to the separate weather and forecast requests runs only when the onecall
            // download was attempted and failed. A throttled onecall keeps success true and goes
            // to the else branch.
            if (!success) {
                diff = now.getTime() - mWeather.WeatherUpdated - param.UpdateInterval;
                threshold = !is_force && (mWeather.WeatherUpdated != 0 && diff <= THRESHOLD_UPDATE_INTERVAL && now.getTime() >= mWeather.WeatherUpdated);
                if (!threshold && param.UrlWeather != null) {
                    Log.i(TAG, "OWMWeather download weather");
                    success = download_from_url(param.UrlWeather, param.cacheDir, TypeData.openweather, param);
                    //сбрасываем данные об ошибке onecall id на success
                    if (success) {
                        mErrorOnecall.error = false;
                        // Once fallback data arrives, the onecall error is cleared and its cache
                        // is removed, so a later get_weather_from_cache reads the weather and
                        // forecast files instead of an older onecall file.
                        delete_cache(param.UrlOnecall, param.cacheDir);
                    }
                    mErrorWeather.Set(mLastError);
                    if (!mErrorWeather.error) mWeather.WeatherUpdated = now.getTime();
                }
                diff = now.getTime() - mWeather.ForecastUpdated - param.UpdateInterval;
                threshold = !is_force && (mWeather.ForecastUpdated != 0 && diff <= THRESHOLD_UPDATE_INTERVAL && now.getTime() >= mWeather.ForecastUpdated);
                if (!threshold && param.UrlForecast != null) {
                    Log.i(TAG, "OWMWeather download forecast");
                    success = download_from_url(param.UrlForecast, param.cacheDir, TypeData.openweather, param);
                    //сбрасываем данные об ошибке onecall id на success
                    if (success) {
                        mErrorOnecall.error = false;
                        delete_cache(param.UrlOnecall, param.cacheDir);
                    }
                    mErrorForecast.Set(mLastError);
                    if (!mErrorForecast.error) mWeather.ForecastUpdated = now.getTime();
                }
            } else {
                // Onecall succeeded or was throttled, so the fallback caches are dropped and
                // get_weather_from_cache will not load them.
                delete_cache(param.UrlWeather, param.cacheDir);
                delete_cache(param.UrlForecast, param.cacheDir);
            }
        } else if (param.UseForeca == true) {
            long diff = now.getTime() - mWeather.ForecaUpdated - param.UpdateInterval;
            boolean threshold = !is_force && (mWeather.ForecaUpdated != 0 && diff <= THRESHOLD_UPDATE_INTERVAL && now.getTime() >= mWeather.ForecaUpdated);
            // Foreca needs all three URLs. Otherwise nothing is fetched and no Foreca error is
            // set.
            if (!threshold && param.UrlWeatherForeca != null && param.UrlHour0Foreca != null && param.UrlHour1Foreca != null) {
                Log.i(TAG, "OWMWeather download Foreca weather");
                boolean success = download_from_url(param.UrlWeatherForeca, param.cacheDir, TypeData.foreca, param);
                // Each later step runs only if the earlier one succeeded, and only the failing
                // step's error is recorded. Hourly is replaced only after both hour pages parse.
                if (!success) mErrorForeca.Set(mLastError);
                else {
                    mWeather.tmpHourly.clear();
                    Log.i(TAG, "OWMWeather download Foreca hour 0");
                    success = download_from_url(param.UrlHour0Foreca, param.cacheDir, TypeData.foreca_hour, param);
                    if (!success) mErrorHour0Foreca.Set(mLastError);
                    else {
                        Log.i(TAG, "OWMWeather download Foreca hour 1");
                        success = download_from_url(param.UrlHour1Foreca, param.cacheDir, TypeData.foreca_hour, param);
                        if (!success) mErrorHour1Foreca.Set(mLastError);
                        else {
                            mWeather.Hourly.clear();
                            mWeather.Hourly.addAll(mWeather.tmpHourly);
                            mWeather.tmpHourly.clear();
                        }
                    }
                }
                // Depends only on the main Foreca page, so the time advances even when an hour
                // page failed, and the hour pages then wait for the next interval.
                if (!mErrorForeca.error) mWeather.ForecaUpdated = now.getTime();
            }
        }

        //UserSensors
        if (param.UserSensorsUrl != null) {
            long diff = now.getTime() - mWeather.UserSensorsUpdated - param.UpdateInterval;
            boolean threshold = !is_force && (mWeather.UserSensorsUpdated != 0 && diff <= THRESHOLD_UPDATE_INTERVAL && now.getTime() >= mWeather.UserSensorsUpdated);
            if (!threshold) {
                Log.i(TAG, "OWMWeather download user sensors");
                // Earlier user readings are cleared before the request, so a failed download
                // leaves no stale sensor values in Today.
                mWeather.Today.clearUserTemperature();
                mWeather.Today.clearUserPressure();
                download_from_url(param.UserSensorsUrl, param.cacheDir, TypeData.openweather, param);
                mErrorUserSensors.Set(mLastError);
                if (!mErrorUserSensors.error) mWeather.UserSensorsUpdated = now.getTime();
            }
        } else if (param.UrlNarodMon != null) {
            long diff = now.getTime() - mWeather.NarodMonUpdated - param.UpdateInterval;
            boolean threshold = !is_force && (mWeather.NarodMonUpdated != 0 && diff <= THRESHOLD_UPDATE_INTERVAL && now.getTime() >= mWeather.NarodMonUpdated);
            if (!threshold) {
                Log.i(TAG, "OWMWeather download narod mon sensors");
                mWeather.Today.clearUserTemperature();
                mWeather.Today.clearUserPressure();
                download_from_url(param.UrlNarodMon, param.cacheDir, TypeData.openweather, param);
                mErrorNarodMon.Set(mLastError);
                if (!mErrorNarodMon.error) {
                    mWeather.NarodMonUpdated = now.getTime();
                    // A successful combined request also sets the separate temperature and
                    // pressure times, and those are the ones saved to the properties file.
                    mWeather.NarodMonTemperatureUpdated = now.getTime();
                    mWeather.NarodMonPressureUpdated = now.getTime();
                }
            }
        } else {
            // Temperature and pressure are throttled, cleared and recorded on their own, so one
            // can refresh while the other is skipped.
            if (param.UrlTemperature != null) {
                long diff = now.getTime() - mWeather.NarodMonTemperatureUpdated - param.UpdateInterval;
                boolean threshold = !is_force && (mWeather.NarodMonTemperatureUpdated != 0 && diff <= THRESHOLD_UPDATE_INTERVAL && now.getTime() >= mWeather.NarodMonTemperatureUpdated);
                if (!threshold) {
                    Log.i(TAG, "OWMWeather download temperature");
                    mWeather.Today.clearUserTemperature();
                    download_from_url(param.UrlTemperature, param.cacheDir, TypeData.openweather, param);
                    mErrorNarodMonTemperature.Set(mLastError);
                    if (!mErrorNarodMonTemperature.error)
                        mWeather.NarodMonTemperatureUpdated = now.getTime();
                }
            }
            if (param.UrlPressure != null) {
                long diff = now.getTime() - mWeather.NarodMonPressureUpdated - param.UpdateInterval;
                boolean threshold = !is_force && (mWeather.NarodMonPressureUpdated != 0 && diff <= THRESHOLD_UPDATE_INTERVAL && now.getTime() >= mWeather.NarodMonPressureUpdated);
                if (!threshold) {
                    Log.i(TAG, "OWMWeather download pressure");
                    mWeather.Today.clearUserPressure();
                    download_from_url(param.UrlPressure, param.cacheDir, TypeData.openweather, param);
                    mErrorNarodMonPressure.Set(mLastError);
                    if (!mErrorNarodMonPressure.error)
                        mWeather.NarodMonPressureUpdated = now.getTime();
                }
            }
        }
        // Saved after every run, including runs where all sources were skipped.
        save_old_value_to_file(param.cacheDir);
        return mWeather;
    }

    /**
     * Accessors return the shared error objects themselves, whose contents change on the next
     * get_weather call.
     */
    public static ErrorType ErrorOnecall() {
        return mErrorOnecall;
    }
    public static ErrorType ErrorWeather() {
        return mErrorWeather;
    }
    public static ErrorType ErrorForecast() {
        return mErrorForecast;
    }
    public static ErrorType ErrorNarodMon() {
        return mErrorNarodMon;
    }
    public static ErrorType ErrorNarodMonTemperature() {
        return mErrorNarodMonTemperature;
    }
    public static ErrorType ErrorNarodMonPressure() {
        return mErrorNarodMonPressure;
    }
    public static ErrorType ErrorForeca() {
        return mErrorForeca;
    }
    public static ErrorType ErrorHour0Foreca() {
        return mErrorHour0Foreca;
    }
    public static ErrorType ErrorHour1Foreca() {
        return mErrorHour1Foreca;
    }
    public static ErrorType ErrorUserSensors() {return mErrorUserSensors;    }
}
