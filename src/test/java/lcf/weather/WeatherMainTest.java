/*
 * Robolectric tests that run WeatherMain's updates, key check and city searches against one shared
 * TestServer whose responder is answer, then read WeatherMain's static results and error text.
 * Each test sets fields on a fresh WorkerParam, starts an asynchronous call and blocks in
 * TestServer.await until the param callback or the ForecaCitiesCallback sets done. Every canned
 * body is built here: item, onecall and forecastItem for OpenWeather, inline HTML for Foreca, JSON
 * for sensors. answer chooses between them by URL pattern, so each expected number in an assertion
 * can be traced back to a literal in this file.
 */
package lcf.weather;

import android.os.Looper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherMainTest {
    /**
     * Thirty-two lowercase hex characters, the only key shape that answer accepts for OpenWeather
     * hosts.
     */
    private static final String KEY = "0123456789abcdef0123456789abcdef";
    /**
     * Shared by all tests because the server changes JVM-wide proxy and TLS defaults. It is made
     * on first use in setUp and closed in tearDown.
     */
    private static TestServer server;
    private WorkerParam param;
    private CityRequestResult found;
    /**
     * Volatile because the callbacks that set it may run on another thread than the one polling it
     * in await.
     */
    private volatile boolean done;

    @Before
    public void setUp() throws Exception {
        if (server == null) server = new TestServer();
        // Requests and responder are reset for each test, so request counts never include another
        // test's traffic.
        server.requests.clear();
        server.responder = WeatherMainTest::answer;
        param = new WorkerParam();
        // A fresh cache directory per test keeps answers stored by one test from being read in the
        // next.
        param.cacheDir = Files.createTempDirectory("cache").toFile();
        // One hour in milliseconds. updateInterval_skipsRecentSourcesUnlessForced relies on an
        // unforced update inside this window making no request.
        param.UpdateInterval = 3600000;
        param.callbackRunnable = () -> done = true;
        param.apiKey = KEY;
    }

    @AfterClass
    public static void tearDown() throws Exception {
        server.close();
        server = null;
    }

    private void update(boolean force) {
        // Cleared before starting; a true left over from the previous call would otherwise end the
        // wait at once.
        done = false;
        WeatherMain.update(param, force);
        TestServer.await(() -> done);
    }

    private final ForecaCitiesCallback callback = new ForecaCitiesCallback() {
        @Override
        public void ready(CityRequestResult result) {
            found = result;
            done = true;
        }
    };

    private static String item(long dt, double temp) {
        // feels_like is two below temp, and sunrise and sunset lie one hour either side of dt.
        // With dt set to now, sunrise is therefore already past.
        return "{\"dt\":" + dt + ",\"temp\":" + temp + ",\"feels_like\":" + (temp - 2) + ",\"pressure\":1015,"
                + "\"humidity\":60,\"dew_point\":1.5,\"clouds\":40,\"wind_speed\":3,\"wind_deg\":90,\"pop\":0.3,"
                + "\"sunrise\":" + (dt - 3600) + ",\"sunset\":" + (dt + 3600)
                + ",\"weather\":[{\"id\":500,\"description\":\"light rain\",\"icon\":\"10d\"}]}";
    }

    private static String onecall(double temp) {
        long now = System.currentTimeMillis() / 1000;
        String day = "{\"dt\":" + now + ",\"temp\":{\"day\":" + temp + ",\"min\":-1,\"max\":9},\"pressure\":1010,"
                + "\"humidity\":50,\"wind_speed\":4,\"wind_deg\":0,\"clouds\":20,\"pop\":0.5,\"weather\":[]}";
        // current carries the given temperature. hourly has two items at 1 and 2 degrees with pop
        // 0.3. daily has three equal days with min -1, max 9 and the given day temperature, which
        // the cache test reads back.
        return "{\"lat\":55.5,\"lon\":37.5,\"current\":" + item(now, temp) + ",\"hourly\":[" + item(now, 1) + ","
                + item(now + 3600, 2) + "],\"daily\":[" + day + "," + day + "," + day + "]}";
    }

    private static String forecastItem(long dt, int temp) {
        return "{\"dt\":" + dt + ",\"main\":{\"temp\":" + temp + ",\"pressure\":1020,\"humidity\":70},"
                + "\"wind\":{\"speed\":" + temp + ",\"deg\":180},\"clouds\":{\"all\":90},\"pop\":" + temp / 10.0
                + ",\"weather\":[{\"id\":800 ,\"description\":\"clear\",\"icon\":\"01n\"}]}";
    }

    /** Answers by host and path; a key that is not 32 hex characters gets OpenWeather's 401. */
    private static String answer(String url) {
        // Any request to an OpenWeather host without an appid of 32 lowercase hex digits gets the
        // 401 body, and TestServer turns that body into a 401 status.
        if (url.contains("openweathermap.org") && !url.matches(".*appid=[0-9a-f]{32}.*"))
            return "{\"cod\":401,\"message\":\"Invalid API key\"}";
        if (url.contains("/onecall?"))
            return url.contains("lat=55.5") ? onecall(4.6) : "{\"cod\":401,\"message\":\"onecall closed\"}";
        if (url.contains("/data/2.5/weather?"))
            return "{\"coord\":{\"lat\":10,\"lon\":20},\"main\":{\"temp\":7.4,\"pressure\":1001,\"humidity\":40},"
                    + "\"weather\":[{\"id\":801,\"description\":\"few clouds\",\"icon\":\"02d\"}],\"wind\":{\"speed\":5,"
                    + "\"deg\":270},\"clouds\":{\"all\":20},\"sys\":{\"country\":\"XX\"},\"name\":\"Town\",\"cod\":200}";
        if (url.contains("/data/2.5/forecast?")) {
            // Local midnight of a fixed day (this constructor counts years from 1900 and months
            // from 0), so the three-hour items fall on known clock hours.
            long day = new Date(126, 0, 10).getTime() / 1000;
            StringBuilder list = new StringBuilder();
            for (int h = 0; h < 16; h++)   // two days of 3-hour items
                list.append(h > 0 ? "," : "").append(forecastItem(day + h * 3 * 3600, h % 8));
            return "{\"cod\":\"200\",\"message\":0,\"list\":[" + list + "],\"city\":{\"name\":\"Town\"}}";
        }
        if (url.contains("/geo/1.0/direct?q=New+York&"))
            return "[{\"name\":\"New York\",\"country\":\"US\",\"lat\":40.7,\"lon\":-74.0}]";
        if (url.contains("/user.json"))
            return onecall(-12.2);
        if (url.contains("sensorsValues?sensors=101,202&uuid=u1&"))
            return "{\"sensors\":[{\"id\":101,\"type\":1,\"value\":-3.5,\"unit\":\"°C\"},"
                    + "{\"id\":202,\"type\":3,\"value\":750.0,\"unit\":\"mmHg\"}]}";
        if (url.contains("/my_sensors"))
            return "{\"sensors\":[{\"type\":1,\"value\":21.0},{\"type\":3,\"value\":1005}]}";
        if (url.startsWith("https://www.foreca.ru/Land/Town?details="))
            return forecaHours(url.substring(url.length() - 8));
        if (url.startsWith("https://www.foreca.ru/Land/Search"))   // a search page: one station, named as searched
            return "<html>\n<script>obs: [{\"stationName\":\"" + url.substring(27) + "\",\"temp\":\"1\",}]\n</html>\n";
        if (url.equals("https://www.foreca.ru/Land/Town"))
            return "<html>\n<script>obs: [{\"stationId\":\"P0\",\"temp\":\"1\",}, {\"stationId\":\"P1\",\"symb\":\"d300\","
                    + "\"temp\":\"-6\",\"rhum\":\"85\",\"pres\":\"1030\",\"dewp\":\"-8\",\"winds\":\"2\",\"windd\":\"45\","
                    + "\"flike\":\"-9\",\"wx\":\"Cloudy\",\"time\":\"2026-01-10 09:00\",}]\n"
                    + "data: [{\"time\":\"2026-01-11T12:00\",\"temp\":\"-2\",\"rainp\":\"40\",\"winds\":\"4\",\"symb\":\"d000\",},"
                    + "{\"time\":\"2026-01-11T15:00\",\"temp\":\"-5\",\"rainp\":\"10\",\"winds\":\"6\",},"
                    + "{\"time\":\"2026-01-12T12:00\",\"temp\":\"1\",\"rainp\":\"0\",\"winds\":\"1\",}]\n"
                    + "dayForecast: {\"date\":\"2026-01-10\",\"sunrise\":\"08:50:00\",\"sunset\":\"16:10:00\","
                    + "\"tmin\":\"-10\",\"tmax\":\"-4\",}\n<img src=\"/i/biom_legend_value_3.png\">\n"
                    + "<script>var p = {\"lon\":37.61, \"lat\":55.75,};</script>\n</html>\n";
        return "{}";
    }

    /** One hour page: hours 10 and 11 of the given day, the temperature the day of the month. */
    private static String forecaHours(String day) {
        // day.substring(6) is the day-of-month part of yyyyMMdd, so a day ending in 07 gives hours
        // of 07 degrees; the rain span gives 30 %.
        StringBuilder line = new StringBuilder("<div>");
        for (int h = 10; h <= 11; h++)
            line.append("<span class=\"value time time_24h\">").append(h).append("</span>")
                    .append("<span class=\"value temp temp_c warm\">").append(day.substring(6)).append("</span>")
                    .append("<span class=\"humidity\">80</span>%<span class=\"rain\"> 30%</span>")
                    .append("<span class=\"value pres pres_hpa\">1012 hPa</span>");
        return "<html>\n" + line + "</div>\n</html>\n";
    }

    @Test
    public void onecall_fillsTodayHourlyDailyAndCity() {
        param.UseOpenWeather = true;
        param.Lat = 55.5f;
        param.Lon = 37.5f;
        update(true);
        AllWeather w = WeatherMain.getWeather();
        // 4.6 degrees is expected rounded to "+5"; the minimum -1 comes from the daily entry.
        assertEquals("+5", w.Today.getTemperatureString());
        assertEquals(1015, w.Today.getPressureHPa());
        assertEquals(-1, w.Today.getTemperatureMin(), 0);
        assertEquals(2, w.Hourly.size());
        assertEquals(0.3, w.Hourly.get(1).getPrecipitation(), 1e-6);
        assertEquals(3, w.Daily.size());
        assertEquals(55.5, w.City.getLatitude(), 1e-6);
        assertTrue(w.City.getSunRise().before(new Date()));
        // The first request must be onecall on the ru host, carrying the configured latitude.
        assertTrue(server.requests.get(0).startsWith("https://ru.api.openweathermap.org/data/2.5/onecall?lat=55.5"));
        assertFalse(WeatherMain.isError());
        assertEquals("", WeatherMain.getErrors());

        server.requests.clear();   // a locale with a decimal comma still sends the coordinates with dots
        Locale locale = Locale.getDefault();
        // Russian number formatting uses a decimal comma, which would turn 55.5 into 55,5 if the
        // coordinates were formatted by locale. The finally block restores the locale for the
        // other tests.
        Locale.setDefault(new Locale("ru"));
        try {
            update(true);
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(server.requests.get(0), server.requests.get(0).contains("/onecall?lat=55.5"));
    }

    @Test
    public void onecallRefused_weatherAndForecastServe() {
        param.UseOpenWeather = true;
        // Lat and Lon are not set here, so the onecall URL lacks lat=55.5 and gets answer's 401
        // body.
        update(true);
        AllWeather w = WeatherMain.getWeather();
        assertEquals(7.4, w.Today.getTemperature(), 1e-6);
        assertEquals("few clouds", w.Today.getWeatherDescription());
        assertEquals("Town", w.City.getName());
        // All 16 three-hour items become hourly entries; they span two local days, hence two daily
        // entries.
        assertEquals(16, w.Hourly.size());
        assertEquals(2, w.Daily.size());
        Weather first = w.Daily.get(0);   // items at 0..21 h with 0..7 degrees, wind and pop by the hour
        assertEquals(0, first.getTemperatureMin(), 0);
        assertEquals(7, first.getTemperatureMax(), 0);
        // Daily precipitation and wind are expected to be the day's maximum: pop 7/10 and wind 7,
        // both from the 21 o'clock item.
        assertEquals(0.7, first.getPrecipitation(), 1e-6);
        assertEquals(7, first.getWindSpeed(), 1e-6);
        assertEquals(4, first.getTemperature(), 0);   // taken from 12 o'clock
        assertFalse(WeatherMain.getErrors(), WeatherMain.isError());
    }

    @Test
    public void userOpenWeatherLink_replacesTheService() {
        param.UseOpenWeather = true;
        // A plain path on the server's own port; TestServer rebuilds it into a loopback URL that
        // answer maps to onecall at -12.2 degrees.
        param.UserOpenWeatherLink = "http://127.0.0.1:" + server.port + "/user.json";
        update(true);
        // Exactly one request: the link is fetched instead of onecall and nothing else is asked of
        // OpenWeather.
        assertEquals(1, server.requests.size());
        assertEquals("-12", WeatherMain.getWeather().Today.getTemperatureString());
    }

    @Test
    public void foreca_pageAndBothHourPages() {
        param.UseForeca = true;
        param.ForecaLand = "Land";
        param.ForecaCity = "Town";
        // P1 selects the second obs entry, the one with -6 degrees and 1030 hPa.
        param.ForecaPoint = "P1";
        update(true);
        AllWeather w = WeatherMain.getWeather();
        assertFalse(WeatherMain.getErrors(), WeatherMain.isError());
        assertEquals(-6, w.Today.getTemperature(), 0);
        assertEquals(1030, w.Today.getPressureHPa());
        assertEquals(0.6, w.Today.getGMI(), 1e-6);
        assertEquals(2, w.Daily.size());
        assertEquals(0.4, w.Daily.get(0).getPrecipitation(), 1e-6);
        assertEquals(6, w.Daily.get(0).getWindSpeed(), 1e-6);
        // Two hour pages of two hours each give four hourly entries. The last entry's temperature
        // is tomorrow's day of month, so the second page is expected to be for tomorrow.
        assertEquals(4, w.Hourly.size());
        String tomorrow = new SimpleDateFormat("dd").format(new Date(System.currentTimeMillis() + 86400000));
        assertEquals(Float.parseFloat(tomorrow), w.Hourly.get(3).getTemperature(), 0);
        assertEquals(0.3, w.Hourly.get(0).getPrecipitation(), 1e-6);
        // Sunset 16:10 from dayForecast, in minutes after midnight: 16*60+10 = 970.
        assertEquals(16 * 60 + 10, w.City.getSunSetMins());
    }

    @Test
    public void narodMon_sensorsOverrideTemperatureAndPressure() {
        param.UseNarodMonTemperature = true;
        param.NarodMonTemperatureID = "101";
        param.UseNarodMonPressure = true;
        param.NarodMonPressureID = "202";
        param.MD5_1 = "u1";
        // Sensor height in metres: 750 mmHg is about 1000 hPa at the sensor, and 1013 is expected
        // after reduction to sea level.
        param.HeightPressureSensor = 100;
        update(true);
        Weather today = WeatherMain.getWeather().Today;
        assertEquals(-3.5, today.getTemperature(), 1e-6);
        assertTrue(today.getActualUserPressure());
        assertEquals(1013, today.getPressureHPa());   // 1000 hPa at 100 m brought to sea level
        assertTrue(WeatherMain.getWeather().UseUserPressure);
    }

    @Test
    public void userSensorsLink() {
        // The link's list has no ids; type 1 is expected to give the temperature and type 3 the
        // pressure.
        param.UserSensorsLink = "http://127.0.0.1:" + server.port + "/my_sensors";
        update(true);
        Weather today = WeatherMain.getWeather().Today;
        assertEquals(21, today.getTemperature(), 1e-6);
        assertEquals(1005, today.getPressureHPa());
    }

    @Test
    public void updateInterval_skipsRecentSourcesUnlessForced() {
        param.UserSensorsLink = "http://127.0.0.1:" + server.port + "/my_sensors";
        update(true);
        // Within the one-hour UpdateInterval the unforced update fetches nothing, so the count
        // stays 1 until the forced update.
        update(false);
        assertEquals(1, server.requests.size());
        update(true);
        assertEquals(2, server.requests.size());
    }

    @Test
    public void cacheAtStart_readsTheStoredAnswers() throws Exception {
        param.UseOpenWeather = true;
        param.UserOpenWeatherLink = "http://127.0.0.1:" + server.port + "/user.json";
        WeatherMain.setUrls(param);
        try (FileOutputStream out = new FileOutputStream(new File(param.cacheDir, "onecall.json"))) {
            out.write(onecall(30).getBytes());
        }
        AllWeather w = OWMWeather.get_weather_from_cache(param);
        // 30 is the day temperature written by onecall(30); zero requests shows it came from the
        // file.
        assertEquals(30, w.Daily.get(0).getTemperature(), 1e-6);
        assertEquals(0, server.requests.size());
    }

    @Test
    public void refusedKey_errorsCarryTheServerMessage() {
        param.UseOpenWeather = true;
        param.apiKey = "bad";
        // A three-character key fails answer's appid check, so every OpenWeather request gets the
        // 401 body and status.
        update(true);
        assertTrue(WeatherMain.isError());
        assertTrue(WeatherMain.getErrors(), WeatherMain.getErrors().startsWith("OpenWeather onecall: Invalid API key"));

        // Reset by hand because checkApiKey reports through the shared callback rather than
        // through update.
        done = false;
        WeatherMain.checkApiKey("bad", callback);
        TestServer.await(() -> done);
        assertTrue(found.error);
        assertEquals("Invalid API key", found.text_error);
        done = false;
        WeatherMain.checkApiKey(KEY, callback);
        TestServer.await(() -> done);
        assertFalse(found.error);
    }

    @Test
    public void findCities_byNameAndEmptyName() {
        done = false;
        WeatherMain.findCities("New York", KEY, callback);
        TestServer.await(() -> done);
        assertEquals("US", found.list_city.get(0).getCountry());
        assertEquals(-74.0, found.list_city.get(0).getLongtitude(), 1e-6);
        server.requests.clear();
        done = false;
        // A blank name is expected to finish with an empty, non-error result without sending any
        // request.
        WeatherMain.findCities(" ", KEY, callback);
        TestServer.await(() -> done);
        assertFalse(found.error);
        assertEquals(0, found.list_city.size());
        assertEquals(0, server.requests.size());
    }

    @Test
    public void findForecaCities_eachSearchKeepsItsNames() {
        CityRequestResult[] got = new CityRequestResult[4];
        for (int i = 0; i < got.length; i++) {   // each search starts before the one before has read its names
            final int n = i;
            WeatherMain.findForecaCities("Land", "Search" + i, new ForecaCitiesCallback() {
                @Override
                public void ready(CityRequestResult result) {
                    got[n] = result;
                }
            });
        }
        // The four searches overlap; each result must still carry its own search text as the
        // station name.
        TestServer.await(() -> got[0] != null && got[1] != null && got[2] != null && got[3] != null);
        for (int i = 0; i < got.length; i++)
            assertEquals("Search" + i, got[i].list_city.get(0).getName());
    }
}
