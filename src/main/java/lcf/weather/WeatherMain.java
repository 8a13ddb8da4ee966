/*
 * Entry points the app calls to fetch data in the background. update copies the caller's
 * WorkerParam, fills in its request URLs with setUrls, and on a new thread, while holding
 * Critical.mSemaphore, loads the cache once and replaces the shared AllWeather with
 * OWMWeather.get_weather's result before posting the caller's callback. findCities and checkApiKey
 * run one OpenWeather request each through request, turn failures into readable text with message,
 * and post a CityRequestResult back to the calling thread through a Handler. isError and getErrors
 * read the per-source error states OWMWeather keeps from the last update.
 */
package lcf.weather;

import android.os.Handler;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URLEncoder;

import lcf.clock.Critical;
import lcf.clock.Style;

/**
 * The package's door: weather updates on a worker thread, their errors, and the city searches and
 * key check of the settings.
 */
public abstract class WeatherMain {
    private static final String TAG = "WeatherMain";

    /**
     * The shared weather; read it while holding Critical.mSemaphore.
     */
    private static volatile AllWeather mWeather = new AllWeather();
    /**
     * Read and written only inside update while Critical.mSemaphore is held; after the first
     * update it stays true and the cache is not read again.
     */
    private static boolean mCacheLoaded = false;

    public static AllWeather getWeather() {
        return mWeather;
    }

    public static void findForecaCities(String land, String city, ForecaCitiesCallback cb) {
        new ForecaCityWorker(land, city, cb);
    }

    /**
     * OpenWeather's geo search by name. The result is posted to the calling thread's Looper.
     */
    public static void findCities(final String name, final String apiKey, final ForecaCitiesCallback cb) {
        cb.setPattern(name);
        // new Handler() binds to the Looper of the calling thread, so this must be called from a
        // thread that has one; the callback then runs on that thread.
        final Handler handler = new Handler();
        new Thread(() -> {
            CityRequestResult result = new CityRequestResult();
            // A blank name sends no request: the callback still gets an empty result with no
            // error.
            if (name.trim().length() > 0) {
                try {
                    String text = request(OWMUrl.getFindCityUrlByName(URLEncoder.encode(name.trim(), "UTF-8"), apiKey), result);
                    // When request has flagged an error the body is not parsed; any other failure,
                    // including a body that is not a JSON array, lands in the catch and becomes
                    // the error text. Missing lat or lon read as NaN through optDouble.
                    if (!result.error) {
                        JSONArray list = new JSONArray(text);
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject o = list.getJSONObject(i);
                            City city = new City();
                            city.setName(o.optString("name"));
                            city.setCountry(o.optString("country"));
                            city.setLatitude((float) o.optDouble("lat"));
                            city.setLongtitude((float) o.optDouble("lon"));
                            result.list_city.add(city);
                        }
                    }
                } catch (Exception e) {
                    Log.i(TAG, "findCities", e);
                    result.error = true;
                    result.text_error = e.toString();
                }
            }
            // The result is stored before posting so the callback finds it when it runs on the
            // handler's thread.
            cb.setResult(result);
            handler.post(cb);
        }).start();
    }

    /**
     * Asks OpenWeather for the weather at 0,0 with the key: no error means the key is valid,
     * else text_error holds the server's message.
     */
    public static void checkApiKey(final String apiKey, final ForecaCitiesCallback cb) {
        final Handler handler = new Handler();
        new Thread(() -> {
            CityRequestResult result = new CityRequestResult();
            // Only the error flag and text matter for a key check; the body is discarded.
            request(OWMUrl.getWeatherUrl(0, 0, apiKey), result);
            cb.setResult(result);
            handler.post(cb);
        }).start();
    }

    /**
     * Downloads the url; on a failure sets result's error with the server's message.
     */
    private static String request(OWMUrl url, CityRequestResult result) {
        String text = "";
        try {
            InputStream stream = url.download();
            // A failed download or decode leaves the exception's text as the body; the error flag
            // itself comes only from url.getError(), checked after the attempt.
            text = OWMUrl.stream_to_byte_array(stream).toString("UTF-8");
            stream.close();
        } catch (Exception e) {
            text = e.toString();
        }
        if (url.getError()) {
            result.error = true;
            result.text_error = message(text);
        }
        return text;
    }

    /**
     * The "message" of the first JSON error answer, else the text as it is.
     */
    private static String message(String text) {
        // Each line is tried as its own JSON object and lines that don't parse are skipped.
        // Example: {"cod":401,"message":"Invalid API key"} gives "Invalid API key"; plain text, or
        // JSON with no non-empty message, comes back trimmed.
        for (String line : text.split("\n")) {
            try {
                String m = new JSONObject(line.trim()).optString("message");
                if (m.length() > 0) return m;
            } catch (Exception ignored) {
            }
        }
        return text.trim();
    }

    /**
     * Builds the param's urls from its fields. NarodMon's uuid is the login's md5 (MD5_1); both
     * sensors go in one request.
     */
    static void setUrls(WorkerParam p) {
        // Clearing first leaves every source that isn't chosen with a null url; update relies on
        // those nulls to drop sensor values.
        p.ClearUrl();
        if (p.UseOpenWeather) {
            // A user link replaces the three standard OpenWeather requests with a single one.
            if (p.UserOpenWeatherLink.trim().length() > 0) {
                p.UrlOnecall = OWMUrl.getUserUrl1(p.UserOpenWeatherLink.trim());
            } else {
                p.UrlOnecall = OWMUrl.getOnecallWeatherUrl(p.Lat, p.Lon, p.apiKey);
                p.UrlWeather = OWMUrl.getWeatherUrl(p.Lat, p.Lon, p.apiKey);
                p.UrlForecast = OWMUrl.getForecastUrl(p.Lat, p.Lon, p.apiKey);
            }
        }
        if (p.UseForeca) {
            p.UrlWeatherForeca = OWMUrl.getForecaWeatherUrl(p.ForecaLand, p.ForecaCity);
            p.UrlHour0Foreca = OWMUrl.getForecaHour0Url(p.ForecaLand, p.ForecaCity);
            p.UrlHour1Foreca = OWMUrl.getForecaHour1Url(p.ForecaLand, p.ForecaCity);
        }
        // With both sensors chosen one request carries both ids joined by a comma, so ids 12 and
        // 34 give "12,34"; otherwise only the chosen sensor's url is set.
        if (p.UseNarodMonTemperature && p.UseNarodMonPressure)
            p.UrlNarodMon = OWMUrl.getNarodMonUrl(p.NarodMonAPIkey, p.MD5_1, p.NarodMonTemperatureID + "," + p.NarodMonPressureID);
        else if (p.UseNarodMonTemperature)
            p.UrlTemperature = OWMUrl.getNarodMonTemperatureUrl(p.NarodMonAPIkey, p.MD5_1, p.NarodMonTemperatureID);
        else if (p.UseNarodMonPressure)
            p.UrlPressure = OWMUrl.getNarodMonPressureUrl(p.NarodMonAPIkey, p.MD5_1, p.NarodMonPressureID);
        if (p.UserSensorsLink.trim().length() > 0)
            p.UserSensorsUrl = OWMUrl.getUserSensorsUrl(p.UserSensorsLink.trim());
    }

    /**
     * Updates the weather on a worker thread (the first time after loading the cache), then posts
     * param.callbackRunnable to param.handler. force ignores the update interval.
     */
    public static void update(WorkerParam param, final boolean force) {
        // Working on a copy lets the caller change its param while the thread runs.
        final WorkerParam p = new WorkerParam();
        p.set(param);
        setUrls(p);
        new Thread(() -> {
            try {
                // Updates run one at a time; an interrupt while waiting ends the thread with no
                // update and no callback.
                Critical.mSemaphore.acquire();
            } catch (InterruptedException e) {
                return;
            }
            try {
                if (!mCacheLoaded) {
                    mWeather = OWMWeather.get_weather_from_cache(p);
                    mCacheLoaded = true;
                }
                // sensors no longer chosen leave no values behind
                if (p.UserSensorsUrl == null && p.UrlNarodMon == null && p.UrlTemperature == null) {
                    mWeather.Today.clearUserTemperature();
                    mWeather.UseUserTemperature = false;
                }
                if (p.UserSensorsUrl == null && p.UrlNarodMon == null && p.UrlPressure == null) {
                    mWeather.Today.clearUserPressure();
                    mWeather.UseUserPressure = false;
                }
                mWeather = OWMWeather.get_weather(p, force);
            } catch (Exception e) {
                Log.e(TAG, "update", e);
            } finally {
                // Released in finally so a failed update never leaves the semaphore held; the
                // callback is posted after the release and also after an exception, so the errors
                // can be shown.
                Critical.mSemaphore.release();
            }
            if (p.handler != null && p.callbackRunnable != null)
                p.handler.post(p.callbackRunnable);
        }).start();
    }

    /**
     * Must stay in the same order as ERROR_NAMES, since getErrors pairs them by index; a new
     * source needs an entry in both.
     */
    private static ErrorType[] errors() {
        return new ErrorType[]{OWMWeather.ErrorOnecall(), OWMWeather.ErrorWeather(), OWMWeather.ErrorForecast(),
                OWMWeather.ErrorForeca(), OWMWeather.ErrorHour0Foreca(), OWMWeather.ErrorHour1Foreca(),
                OWMWeather.ErrorNarodMon(), OWMWeather.ErrorNarodMonTemperature(),
                OWMWeather.ErrorNarodMonPressure(), OWMWeather.ErrorUserSensors()};
    }

    private static final String[] ERROR_NAMES = {"OpenWeather onecall", "OpenWeather weather",
            "OpenWeather forecast", "Foreca", "Foreca hour 0", "Foreca hour 1", "NarodMon",
            "NarodMon temperature", "NarodMon pressure", "User sensors"};

    /**
     * True when any source failed in the last update, even if others succeeded.
     */
    public static boolean isError() {
        for (ErrorType e : errors())
            if (e.error) return true;
        return false;
    }

    /**
     * One line per source that failed in the last update, with the server's message, "" when
     * none did.
     */
    public static String getErrors() {
        StringBuilder text = new StringBuilder();
        ErrorType[] errors = errors();
        for (int i = 0; i < errors.length; i++) {
            if (!errors[i].error) continue;
            // The separator goes only between entries, so a single failure yields one line with
            // nothing added.
            if (text.length() > 0) text.append(Style.LINE_SEPARATOR);
            text.append(ERROR_NAMES[i]).append(": ").append(message(errors[i].message));
        }
        return text.toString();
    }
}
