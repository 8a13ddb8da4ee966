/*
 * Drives ClockActivity's weather screen against a local TestServer that answers onecall requests
 * with generated JSON. It checks what the WeatherView rows show, how the pressure history is
 * graphed and kept, and how a failed refresh is marked. Every test starts from setUp's state: a
 * new responder, an empty AllWeather, a reset PressureData, and a stored key and coordinates so
 * that the activity fetches at once. start() builds the activity and waits until the
 * current-weather rows are filled, while row and color1 read those views. The server is shared by
 * all tests and closed once after the class.
 */
package lcf.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import lcf.weather.AllWeather;
import lcf.weather.TestServer;
import lcf.weather.WeatherMain;

/**
 * The weather screen through ClockActivity: OpenWeather's onecall from the test server on the
 * screen, and the pressure history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class WeatherScreenTest {
	/**
	 * 32 hex characters; the responder answers onecall only when the request's appid equals this.
	 */
	private static final String KEY = "0123456789abcdef0123456789abcdef";
	private static TestServer server;
	/**
	 * The pressure that every generated item reports. It is volatile because the responder may
	 * read it on a different thread from the test's.
	 */
	private static volatile int pressure;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// Created once and reused by later tests; tearDown closes it after the class.
		if (server == null)
			server = new TestServer();
		pressure = 1009;
		// Any other URL, or a wrong key, gets OpenWeather's invalid-key error body.
		server.responder = url -> url.contains("/onecall?") && url.contains("appid=" + KEY) ? onecall()
				: "{\"cod\":401,\"message\":\"Invalid API key\"}";
		WeatherMain.getWeather().Set(new AllWeather());   // no update times left by other tests
		// Drops pressure history held statically by the previous test.
		PressureData.Init();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Committed before any activity is built, so the first update already sees the key and the
		// coordinates.
		prefs.edit().putString(str(R.string.key_api_key), KEY).putFloat(str(R.string.key_city_lat), 55.5f)
				.putFloat(str(R.string.key_city_lon), 37.5f).commit();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		server.close();
		server = null;
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Builds one onecall entry at dt (in seconds) with the shared pressure, and sunrise and sunset
	 * an hour either side of dt. temp is spliced in raw, so it may be a number or a daily min/max
	 * object.
	 */
	private static String item(long dt, String temp) {
		return "{\"dt\":" + dt + ",\"temp\":" + temp + ",\"pressure\":" + pressure + ",\"humidity\":60,\"clouds\":40,"
				+ "\"wind_speed\":3,\"wind_deg\":90,\"pop\":0.3,\"sunrise\":" + (dt - 3600) + ",\"sunset\":" + (dt + 3600)
				+ ",\"weather\":[{\"id\":500,\"description\":\"Light Rain\",\"icon\":\"10d\"}]}";
	}

	/** Hourly from this hour on, the temperature the hour's index; 8 days from today, -1..9. */
	private static String onecall() {
		// Hourly entries start at the current hour truncated, now / 3600 * 3600, so 10:40 becomes
		// 10:00. Entry k has temperature k, so the hour k hours on reads k degrees.
		long now = System.currentTimeMillis() / 1000;
		StringBuilder hourly = new StringBuilder();
		for (int k = 0; k < 48; k++)
			hourly.append(k > 0 ? "," : "").append(item(now / 3600 * 3600 + k * 3600, String.valueOf(k)));
		StringBuilder daily = new StringBuilder();
		// Daily entries fall at now plus d days; each has min -1 and max 9.
		for (int d = 0; d < 8; d++)
			daily.append(d > 0 ? "," : "").append(item(now + d * 86400, "{\"day\":4,\"min\":-1,\"max\":9}"));
		return "{\"lat\":55.5,\"lon\":37.5,\"current\":" + item(now, "4") + ",\"hourly\":[" + hourly
				+ "],\"daily\":[" + daily + "]}";
	}

	/** A WeatherView's text row: side 0 the label column, 1 the description column. */
	private static MainTextView row(ClockActivity a, int id, int side, int row) {
		// The view with this id holds two column groups. side picks the column, and row picks the
		// MainTextView within it.
		return (MainTextView) ((ViewGroup) ((ViewGroup) a.findViewById(id)).getChildAt(side)).getChildAt(row);
	}

	private static int color1(MainTextView v) throws Exception {
		Field f = MainTextView.class.getDeclaredField("mColor1");
		f.setAccessible(true);
		return (int) f.get(v);
	}

	private ClockActivity start() {
		ClockActivity a = Robolectric.buildActivity(ClockActivity.class).setup().get();
		// Row 2 of the description column is filled only once fetched data is applied, so waiting
		// on it lets the asserts see the server's data.
		TestServer.await(() -> row(a, R.id.weatherNow, 1, 2).getText1().length() > 0);
		return a;
	}

	private static int temp(ClockActivity a, int slot) {
		// Drops every character except digits and '-', so '+3°' reads as 3.
		return Integer.parseInt(row(a, slot, 1, 1).getText1().replaceAll("[^-0-9]", ""));
	}

	@Test
	public void weatherNowHourlyAndWeek() {
		prefs.edit().putInt(str(R.string.key_interval_hour_weather), 2).commit();
		ClockActivity a = start();
		// The first request went to onecall with the stored latitude.
		assertTrue(server.requests.get(0).startsWith("https://ru.api.openweathermap.org/data/2.5/onecall?lat=55.5"));
		assertEquals("+4°", ((MainTextView) a.findViewById(R.id.temperature)).getText1());
		assertEquals("light rain", row(a, R.id.weatherNow, 1, 0).getText1());
		assertEquals("1009", row(a, R.id.weatherNow, 1, 3).getText1());
		int first = temp(a, R.id.weatherSlot1);   // 2 h on, from the first hour at or after now + 1.5 h
		// Temperatures equal the hour index, so this slot reads 2 or 3 depending on where now
		// falls within the hour.
		assertTrue(String.valueOf(first), first == 2 || first == 3);
		// Slot 4 is three slots after slot 1. At the 2-hour interval set above that is 6 hours
		// later, so 6 degrees more.
		assertEquals(first + 6, temp(a, R.id.weatherSlot4));
		assertEquals(str(R.string.today), row(a, R.id.weatherWeekSlot1, 0, 0).getText1());
		// The eighth day's row shows the min in text1 and the max in text3.
		assertEquals("-1°", row(a, R.id.weatherWeekSlot8, 1, 1).getText1());
		assertEquals("+9°", row(a, R.id.weatherWeekSlot8, 1, 1).getText3());
		// After the update the activity stores the city's sunset minutes in preferences.
		assertEquals(WeatherMain.getWeather().City.getSunSetMins(), prefs.getInt(str(R.string.key_sunset_value), -1));
	}

	@Test
	public void pressureHistory_graphAndWarning() {
		long hour = PressureData.getFullHour(System.currentTimeMillis());
		// Seeds history entry 0 as 'millis;hPa' for six hours before the current full hour.
		prefs.edit().putString(str(R.string.key_pressure_history) + 0, (hour - 6 * 3600000L) + ";1002").commit();
		start();
		TValuePressure[] graph = PressureData.getPressureValue();
		// Index PRESSURE_HALF_COUNT is the current hour and each step back is an hour, so six back
		// holds the seeded 1002.
		assertEquals(1002, graph[PressureData.PRESSURE_HALF_COUNT - 6].value);
		assertEquals(1009, graph[PressureData.PRESSURE_HALF_COUNT].value);
		assertTrue(PressureData.getWarning());   // 7 hPa within 12 h
	}

	@Test
	public void pressureHistory_keptAcrossRestart() {
		ActivityController<ClockActivity> first = Robolectric.buildActivity(ClockActivity.class).setup();
		TestServer.await(() -> row(first.get(), R.id.weatherNow, 1, 2).getText1().length() > 0);
		// After the first activity is destroyed, the 1009 it read survives only in what was
		// stored.
		first.pause().stop().destroy();
		PressureData.Init();   // a new process: no history, no weather, no source
		WeatherMain.getWeather().Set(new AllWeather());
		// Without a key the second activity cannot fetch, so the 1009 at the current hour can only
		// come from the stored history.
		prefs.edit().remove(str(R.string.key_api_key)).commit();
		Robolectric.buildActivity(ClockActivity.class).setup();
		assertEquals(1009, PressureData.getPressureValue()[PressureData.PRESSURE_HALF_COUNT].value);
	}

	@Test
	public void failedUpdate_labelInErrorColour() throws Exception {
		// An interval of 240 is the only difference from oldDataAndFailedUpdate. With it, the
		// four-hour-old data is still shown after the failed refresh instead of being marked
		// outdated.
		prefs.edit().putString(str(R.string.key_update), "240").commit();
		ClockActivity a = start();
		MainTextView label = row(a, R.id.weatherNow, 0, 0);
		assertEquals(Colors.WeatherColor, color1(label));
		// From here on, every request fails with the invalid-key body.
		server.responder = url -> "{\"cod\":401,\"message\":\"Invalid API key\"}";
		WeatherMain.getWeather().OnecallUpdated -= 4 * 3600000L;   // older than 3 h, due in 4 h
		// Starts a refresh the same way the menu's update item does.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.m_update_weather));
		// color1 reads the colour by reflection, so inside the wait its checked exception counts
		// as 'not yet'.
		TestServer.await(() -> {
			try {
				return color1(label) == Style.ERROR_COLOR;
			} catch (Exception e) {
				return false;
			}
		});
		// The old description stays on screen, and only the label's colour marks the failure.
		assertEquals("light rain", row(a, R.id.weatherNow, 1, 0).getText1());
	}

	@Test
	public void oldDataAndFailedUpdate_showsExpired() {
		ClockActivity a = start();
		server.responder = url -> "{\"cod\":401,\"message\":\"Invalid API key\"}";
		WeatherMain.getWeather().OnecallUpdated -= 4 * 3600000L;
		a.onOptionsItemSelected(new RoboMenuItem(R.id.m_update_weather));
		// After the failed refresh of four-hour-old data, row 1 shows the outdated text and the
		// labels of the hourly and weekly slots are cleared.
		TestServer.await(() -> str(R.string.outdated1).equals(row(a, R.id.weatherNow, 1, 1).getText1()));
		assertEquals("", row(a, R.id.weatherSlot1, 0, 0).getText1());
		assertEquals("", row(a, R.id.weatherWeekSlot1, 0, 0).getText1());
	}
}
