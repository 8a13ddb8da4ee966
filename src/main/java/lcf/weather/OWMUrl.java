/*
 * Builds download descriptors for the weather sources and fetches their data over HTTP or HTTPS.
 * Static factories fill a ListUrl with one user URL or up to three alternative URLs, and wrap it
 * with a cache name and an optional date string in an OWMUrlImplementation. download() then tries
 * the URLs in order and returns the first successful response stream. If every attempt fails, it
 * returns the collected error texts and leaves the object marked as failed, which getError()
 * reports afterwards.
 */
package lcf.weather;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import lcf.clock.Style;

abstract class OWMUrl {
    private static final String NAROD_MON_URL = "http://api.narodmon.ru/sensorsValues?sensors=%s&uuid=%s&api_key=%s";
    /**
     * The three numbered groups point at the same endpoints and differ only in host and scheme.
     * The factories put suffix 1 into mUrl1, 2 into mUrl2 and 3 into mUrl3, so download() tries
     * the regional HTTPS host first, then the main HTTPS host, and plain HTTP last.
     */
    private static final String CITY_SEARSH_URL1 = "https://ru.api.openweathermap.org/geo/1.0/direct?q=%s&appid=%s";
    private static final String WEATHER_WEATHER_URL1 = "https://ru.api.openweathermap.org/data/2.5/weather?lat=%f&lon=%f&appid=%s&units=metric&lang=%s";
    private static final String WEATHER_ONECALL_URL1 = "https://ru.api.openweathermap.org/data/2.5/onecall?lat=%f&lon=%f&appid=%s&units=metric&lang=%s&exclude=minutely,alerts";
    private static final String WEATHER_FORECAST_URL1 = "https://ru.api.openweathermap.org/data/2.5/forecast?lat=%f&lon=%f&appid=%s&units=metric&lang=%s";
    private static final String CITY_SEARSH_URL2 = "https://api.openweathermap.org/geo/1.0/direct?q=%s&appid=%s";
    private static final String WEATHER_WEATHER_URL2 = "https://api.openweathermap.org/data/2.5/weather?lat=%f&lon=%f&appid=%s&units=metric&lang=%s";
    private static final String WEATHER_ONECALL_URL2 = "https://api.openweathermap.org/data/2.5/onecall?lat=%f&lon=%f&appid=%s&units=metric&lang=%s&exclude=minutely,alerts";
    private static final String WEATHER_FORECAST_URL2 = "https://api.openweathermap.org/data/2.5/forecast?lat=%f&lon=%f&appid=%s&units=metric&lang=%s";
    private static final String CITY_SEARSH_URL3 = "http://api.openweathermap.org/geo/1.0/direct?q=%s&appid=%s";
    private static final String WEATHER_WEATHER_URL3 = "http://api.openweathermap.org/data/2.5/weather?lat=%f&lon=%f&appid=%s&units=metric&lang=%s";
    private static final String WEATHER_ONECALL_URL3 = "http://api.openweathermap.org/data/2.5/onecall?lat=%f&lon=%f&appid=%s&units=metric&lang=%s&exclude=minutely,alerts";
    private static final String WEATHER_FORECAST_URL3 = "http://api.openweathermap.org/data/2.5/forecast?lat=%f&lon=%f&appid=%s&units=metric&lang=%s";
    private static final String WEATHER_FORECA_URL1 = "https://www.foreca.ru/";

    /**
     * File names that cacheName() hands back for each kind of download; city search gets the empty
     * name.
     */
    private static final String CACHE_NONE = "";
    private static final String CACHE_USER_URL = "user_sensors.json";
    private static final String CACHE_NARODMON = "narodmon.json";
    private static final String CACHE_NARODMON_TEMPERATURE = "narodmon_temperature.json";
    private static final String CACHE_NARODMON_PRESSURE = "narodmon_pressure.json";
    private static final String CACHE_ONECALL = "onecall.json";
    private static final String CACHE_WEATHER = "weather.json";
    private static final String CACHE_FORECAST = "forecast.json";
    private static final String CACHE_FORECA_WEATHER = "foreca_weather.html";
    private static final String CACHE_FORECA_HOUR0 = "foreca_hour0.html";
    private static final String CACHE_FORECA_HOUR1 = "foreca_hour1.html";

    /*********************************************************************
     * public
     *********************************************************************/
    public static ByteArrayOutputStream stream_to_byte_array(InputStream input)
    {
        // The bytes read so far are returned even if reading stops with an exception. A null input
        // makes read throw NullPointerException, which is caught, so it yields an empty buffer.
        ByteArrayOutputStream write_stream = new ByteArrayOutputStream();

        try {
            // Copies in 256-byte chunks.
            byte[] data = new byte[256];
            int nRead;

            // read returns -1 at end of stream; only nRead bytes are written because the last
            // chunk may be partial.
            while (-1 != (nRead = input.read(data)))
                write_stream.write(data, 0, nRead);

        } catch (Exception e) {
        }
        return write_stream;
    }

    private String stream_to_string(InputStream input)
    {
        // ByteArrayOutputStream.toString() decodes with the platform default charset.
        return stream_to_byte_array(input).toString();
    }

    /**
     * Performs one GET and reports the body plus whether the status counted as success; it never
     * throws.
     */
    private Result try_download(String link)
    {
        Result result = new Result();
        try {
            URL url = new URL(link);
            // The scheme decides the connection type; the cast to HttpsURLConnection is only made
            // for https links.
            if (url.toString().startsWith("https")) {
                // SSL connection
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                // HTTPS connections get their sockets from TLSSocketFactory instead of the default
                // factory.
                urlConnection.setSSLSocketFactory(new TLSSocketFactory());
                // Both read and connect timeouts are 10000 ms, so one failing URL can take up to
                // about 20 seconds.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                // Any code below 400, including redirects, counts as success; mError is cleared
                // only here and in the matching plain-HTTP branch.
                if (urlConnection.getResponseCode() < 400) {
                    result.mStream = urlConnection.getInputStream();
                    result.mError = false;
                }
                else
                    result.mStream = urlConnection.getErrorStream();
            }
            else {
                // Simple connection
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                if (urlConnection.getResponseCode() < 400) {
                    result.mStream = urlConnection.getInputStream();
                    result.mError = false;
                }
                else
                    result.mStream = urlConnection.getErrorStream();
            }

        } catch (Exception e) {
            // Any exception (bad URL, timeout, connection refused) becomes a readable stream
            // holding the exception text, so the caller can report it like a server error body.
            result.mStream = new ByteArrayInputStream(e.toString().getBytes());
        }
        return result;
    }

    /**
     * When mUserUrl1 is set, only that URL is tried and mUrl1..mUrl3 are ignored. Otherwise each
     * non-null URL is tried in order, and the first success returns its live stream at once
     * without calling setError().
     */
    public InputStream download()
    {
        ListUrl urls = url();

        ByteArrayOutputStream merge_stream = new ByteArrayOutputStream();
        try {
            if (urls.mUserUrl1 != null) {
                Result result = try_download(urls.mUserUrl1);
                if (result.mError == false)
                    return result.mStream;
                else {
                    // Each failed attempt appends its body, followed by Style.LINE_SEPARATOR when
                    // that is non-null, so the final text lists all failures in order.
                    merge_stream.write(stream_to_byte_array(result.mStream).toByteArray());
                    if (Style.LINE_SEPARATOR != null)
                        merge_stream.write(Style.LINE_SEPARATOR.getBytes());
                }
            }
            else {

                if (urls.mUrl1 != null) {
                    Result result = try_download(urls.mUrl1);
                    if (result.mError == false)
                        return result.mStream;
                    else {
                        merge_stream.write(stream_to_byte_array(result.mStream).toByteArray());
                        if (Style.LINE_SEPARATOR != null)
                            merge_stream.write(Style.LINE_SEPARATOR.getBytes());
                    }
                }
                if (urls.mUrl2 != null) {
                    Result result = try_download(urls.mUrl2);
                    if (result.mError == false)
                        return result.mStream;
                    else {
                        merge_stream.write(stream_to_byte_array(result.mStream).toByteArray());
                        if (Style.LINE_SEPARATOR != null)
                            merge_stream.write(Style.LINE_SEPARATOR.getBytes());
                    }
                }
                if (urls.mUrl3 != null) {
                    Result result = try_download(urls.mUrl3);
                    if (result.mError == false)
                        return result.mStream;
                    else {
                        merge_stream.write(stream_to_byte_array(result.mStream).toByteArray());
                        if (Style.LINE_SEPARATOR != null)
                            merge_stream.write(Style.LINE_SEPARATOR.getBytes());
                    }
                }
            }
        } catch (Exception e) {
        }
        // Reached only when no attempt succeeded, including when an exception interrupts merging;
        // the error flag set here is never reset on this object.
        setError();

        // The merged error text is returned as a stream, so callers must check getError() to tell
        // it apart from real data.
        return new ByteArrayInputStream(merge_stream.toByteArray());
    }

    /**
     * Hooks implemented by OWMUrlImplementation; download() uses url() and setError(), and
     * getUrlDate() returns the yyyyMMdd date embedded in a daily URL or an empty string.
     */
    abstract ListUrl url();
    abstract String cacheName();
    abstract void setError();
    abstract boolean getError();
    abstract String getUrlDate();

    /**
     * The name and key are substituted as given into all three search URLs; the result uses the
     * empty cache name.
     */
    protected static OWMUrl getFindCityUrlByName(String name, String key)
    {
        ListUrl urls = new ListUrl();
        urls.mUrl1 = String.format(CITY_SEARSH_URL1, name, key);
        urls.mUrl2 = String.format(CITY_SEARSH_URL2, name, key);
        urls.mUrl3 = String.format(CITY_SEARSH_URL3, name, key);
        return new OWMUrlImplementation(urls, CACHE_NONE, "");
    }

    /**
     * A user-supplied URL goes into mUserUrl1, so download() tries it alone with no fallbacks.
     */
    protected static OWMUrl getUserSensorsUrl(String url)
    {
        ListUrl urls = new ListUrl();
        urls.mUrl1 = null;
        urls.mUrl2 = null;
        urls.mUrl3 = null;
        urls.mUserUrl1 = url;
        return new OWMUrlImplementation(urls, CACHE_USER_URL, "");
    }

    /**
     * Same as getUserSensorsUrl, but the result is stored under the onecall cache name, so it
     * shares that cache slot with getOnecallWeatherUrl.
     */
    protected static OWMUrl getUserUrl1(String url)
    {
        ListUrl urls = new ListUrl();
        urls.mUrl1 = null;
        urls.mUrl2 = null;
        urls.mUrl3 = null;
        urls.mUserUrl1 = url;
        return new OWMUrlImplementation(urls, CACHE_ONECALL, "");
    }

    protected static OWMUrl getOnecallWeatherUrl(float lat, float lon, String key)
    {
        ListUrl urls = new ListUrl();
        // Locale.US makes %f use a dot as the decimal separator whatever the device locale; for
        // example lat 55.75 becomes 55.750000. The lang parameter comes from the default locale's
        // language.
        urls.mUrl1 = String.format(Locale.US, WEATHER_ONECALL_URL1, lat, lon, key, Locale.getDefault().getLanguage());
        urls.mUrl2 = String.format(Locale.US, WEATHER_ONECALL_URL2, lat, lon, key, Locale.getDefault().getLanguage());
        urls.mUrl3 = String.format(Locale.US, WEATHER_ONECALL_URL3, lat, lon, key, Locale.getDefault().getLanguage());
        return new OWMUrlImplementation(urls, CACHE_ONECALL, "");
    }

    protected static OWMUrl getWeatherUrl(float lat, float lon, String key)
    {
        ListUrl urls = new ListUrl();
        urls.mUrl1 = String.format(Locale.US, WEATHER_WEATHER_URL1, lat, lon, key, Locale.getDefault().getLanguage());
        urls.mUrl2 = String.format(Locale.US, WEATHER_WEATHER_URL2, lat, lon, key, Locale.getDefault().getLanguage());
        urls.mUrl3 = String.format(Locale.US, WEATHER_WEATHER_URL3, lat, lon, key, Locale.getDefault().getLanguage());
        return new OWMUrlImplementation(urls, CACHE_WEATHER, "");
    }

    protected static OWMUrl getForecastUrl(float lat, float lon, String key)
    {
        ListUrl urls = new ListUrl();
        urls.mUrl1 = String.format(Locale.US, WEATHER_FORECAST_URL1, lat, lon, key, Locale.getDefault().getLanguage());
        urls.mUrl2 = String.format(Locale.US, WEATHER_FORECAST_URL2, lat, lon, key, Locale.getDefault().getLanguage());
        urls.mUrl3 = String.format(Locale.US, WEATHER_FORECAST_URL3, lat, lon, key, Locale.getDefault().getLanguage());
        return new OWMUrlImplementation(urls, CACHE_FORECAST, "");
    }

    /**
     * The template's order is sensors, uuid, api_key, so the arguments are formatted as list,
     * uuid, key. Only mUrl1 is set, so there is no fallback.
     */
    protected static OWMUrl getNarodMonUrl(String key, String uuid, String list)
    {
        ListUrl urls = new ListUrl();
        urls.mUrl1 = String.format(NAROD_MON_URL, list, uuid, key);
        return new OWMUrlImplementation(urls, CACHE_NARODMON, "");
    }

    /**
     * Same request as getNarodMonUrl; only the cache name differs.
     */
    protected static OWMUrl getNarodMonTemperatureUrl(String key, String uuid, String list)
    {
        ListUrl urls = new ListUrl();
        urls.mUrl1 = String.format(NAROD_MON_URL, list, uuid, key);
        return new OWMUrlImplementation(urls, CACHE_NARODMON_TEMPERATURE, "");
    }

    /**
     * Same request again, cached under the pressure name.
     */
    protected static OWMUrl getNarodMonPressureUrl(String key, String uuid, String list)
    {
        ListUrl urls = new ListUrl();
        urls.mUrl1 = String.format(NAROD_MON_URL, list, uuid, key);
        return new OWMUrlImplementation(urls, CACHE_NARODMON_PRESSURE, "");
    }

    /**
     * Builds the same URL and cache name as getForecaWeatherUrl.
     */
    protected static OWMUrl getFindForecaCityUrlByName(String land, String city)
    {
        ListUrl urls = new ListUrl();
        urls.mUrl1 = WEATHER_FORECA_URL1 + land + "/" + city;
        return new OWMUrlImplementation(urls, CACHE_FORECA_WEATHER, "");
    }

    protected static OWMUrl getForecaWeatherUrl(String land, String city)
    {
        ListUrl urls = new ListUrl();
        urls.mUrl1 = WEATHER_FORECA_URL1 + land + "/" + city;
        return new OWMUrlImplementation(urls, CACHE_FORECA_WEATHER, "");
    }

    /**
     * Returns the local date shifted by offset milliseconds as yyyyMMdd. getYear counts from 1900
     * and getMonth from 0, hence the corrections; a month index of 8 gives "09" and day 5 gives
     * "05".
     */
    private static String get_foreca_date(int offset)
    {
        Date date = new Date();
        date.setTime(date.getTime() + offset);
        String y = String.valueOf(date.getYear() + 1900);
        String m = String.valueOf(date.getMonth() + 1);
        if (m.length() == 1)
            m = "0" + m;
        String d = String.valueOf(date.getDate());
        if (d.length() == 1)
            d = "0" + d;
        return y+m+d;
    }

    protected static OWMUrl getForecaHour0Url(String land, String city)
    {
        ListUrl urls = new ListUrl();
        String date = get_foreca_date(0);
        urls.mUrl1 = WEATHER_FORECA_URL1 + land + "/" + city + "?details=" + date;
        // The date string is kept so getUrlDate() can tell which day the cached page covers.
        return new OWMUrlImplementation(urls, CACHE_FORECA_HOUR0, date);
    }

    protected static OWMUrl getForecaHour1Url(String land, String city)
    {
        ListUrl urls = new ListUrl();
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day ahead, which still fits in an int.
        String date = get_foreca_date(24 * 60 * 60 * 1000);
        urls.mUrl1 = WEATHER_FORECA_URL1 + land + "/" + city + "?details=" + date;
        return new OWMUrlImplementation(urls, CACHE_FORECA_HOUR1, date);
    }


    /*********************************************************************
     * OWMUrlImplementation Implementation
     *********************************************************************/
    private static class OWMUrlImplementation extends OWMUrl {

        /**
         * Fields are set once in the constructor; only mError changes later.
         */
        ListUrl mUrl;
        String mCacheName;
        String mUrlDate;
        /**
         * Starts false and becomes true only through setError(), which download() calls after
         * every attempt has failed.
         */
        boolean mError;

        OWMUrlImplementation(ListUrl url, String cache, String url_date)
        {
            mError = false;
            mUrl = url;
            mCacheName = cache;
            mUrlDate = url_date;
        }
        @Override
        String cacheName()
        {
            return mCacheName;
        }
        @Override
        ListUrl url()
        {
            return mUrl;
        }
        @Override
        void setError()
        {
            mError = true;
        }
        @Override
        boolean getError()
        {
            return mError;
        }
        @Override
        String getUrlDate() { return mUrlDate; }
    }
}
