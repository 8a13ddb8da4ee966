/*
 * Exercises the settings activity (Preference) and the dialog activities it starts under
 * Robolectric, checking stored values and summaries after each step. A shared TestServer uses
 * answer as its responder to play the OpenWeather key check, geocoding and a Foreca city page, and
 * requests records what was asked. open clicks a preference through its own listener and builds
 * whatever activity that started. DialogPreference subclasses are opened by invoking the protected
 * showDialog instead. press, find and assertStepsStopped support the held-button tests, which wait
 * in real time and then drain the main looper.
 */
package lcf.clock.prefs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntSupplier;

import lcf.clock.R;
import lcf.clock.SoundPlay;
import lcf.weather.TestServer;

/**
 * The settings screen and its dialogs as the app opens them, with the web requests answered by
 * the test proxy on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Matches the 32 lowercase hex characters that answer accepts.
     */
    private static final String KEY = "0123456789abcdef0123456789abcdef";
    private static TestServer server;
    /**
     * The server's own request list, cleared in setUp so that each test sees only its own
     * requests.
     */
    private static List<String> requests;
    private Context context;
    private SharedPreferences prefs;

    /**
     * A key of 32 hex characters is valid; a city search finds one city named as asked; a Foreca
     * city page lists two stations.
     */
    private static String answer(String url) {
        // Foreca is checked before the key, because its requests carry no appid. The script lists
        // two stationName entries, North and then South.
        if (url.contains("foreca.ru/"))
            return "<script>{\"stationName\":\"North\", \"stationName\":\"South\", }</script>";
        // Any other request without a 32-character lowercase hex appid gets the invalid-key body,
        // so the keys 'bad' and 'wrong' both fail.
        if (!url.matches(".*appid=[0-9a-f]{32}.*"))
            return "{\"cod\":401,\"message\":\"Invalid API key\"}";
        if (url.contains("/geo/1.0/direct")) {
            // Takes q up to the next '&', so 'q=New%20York&limit=5' decodes to 'New York'. If the
            // URL has no q, the pattern does not match and q stays the whole URL. If decoding
            // fails, q stays encoded.
            String q = url.replaceAll(".*[?&]q=([^&]*).*", "$1");
            try {
                q = URLDecoder.decode(q, "UTF-8");
            } catch (Exception ignored) {
            }
            // One result named after the query, at latitude 52.5 and longitude -13.25; the city
            // test expects this shown as 13.2500° W.
            return "[{\"name\":\"" + q + "\",\"country\":\"DE\",\"lat\":52.5,\"lon\":-13.25}]";
        }
        // A valid key on any other endpoint gets an empty object.
        return "{}";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
        server = null;
    }

    @Before
    public void setUp() throws Exception {
        // One server for the whole class, closed in stop().
        if (server == null) server = new TestServer();
        server.responder = SettingsTest::answer;
        requests = server.requests;
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Drops requests left over from the previous test.
        requests.clear();
    }

    private String s(int id) {
        return context.getString(id);
    }

    private Preference settings() {
        // Each call builds a new settings activity, which reads the preferences as they are at
        // that moment.
        return Robolectric.buildActivity(Preference.class).setup().get();
    }

    /** Clicks the preference as the screen does and opens the activity it starts. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Preference screen, int key) throws Exception {
        // MainFindPreference takes the key's resource id, whereas findPreference takes the key
        // string.
        android.preference.Preference pref = screen.MainFindPreference(key);
        // The listener must report the click as handled and start an activity, which the shadow
        // records.
        assertTrue(pref.getOnPreferenceClickListener().onPreferenceClick(pref));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // Builds the class the started intent names, passing the intent itself, so the dialog gets
        // its extras.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private CharSequence summary(Preference screen, int key) {
        return screen.findPreference(s(key)).getSummary();
    }

    @Test
    public void summariesAndBrightnessModes() {
        // Stores manual brightness, a key and city, manual coordinates, an 80% clock width and
        // tunit '1', which shows as Fahrenheit.
        prefs.edit().putString(s(R.string.key_brightness), s(R.string.value_brightness_manual))
                .putString(s(R.string.key_api_key), KEY).putString(s(R.string.key_city), "Berlin")
                .putBoolean(s(R.string.key_use_manual_coordinates), true)
                .putFloat(s(R.string.key_manual_lat_float), 55.75f).putFloat(s(R.string.key_manual_lon_float), -37.5f)
                .putInt(s(R.string.key_clock_width), 80).putString(s(R.string.key_tunit), "1").commit();
        Preference screen = settings();
        assertEquals("Berlin", summary(screen, R.string.key_city).toString());
        assertTrue(screen.findPreference(s(R.string.key_city)).isEnabled());
        // Manual coordinates appear in the category summary as absolute values with N/S and E/W to
        // 4 decimals, so -37.5 becomes 37.5000° W.
        assertEquals("( 55.7500° N , 37.5000° W )", summary(screen, R.string.key_cat7_screen).toString());
        assertEquals("80%", summary(screen, R.string.key_clock_width).toString());
        assertEquals(s(R.string.Fahrenheit), summary(screen, R.string.key_tunit).toString());
        // In manual mode the manual brightness item exists and the schedule item is absent.
        assertNotNull(screen.findPreference(s(R.string.key_manual_brightness_value)));
        assertNull(screen.findPreference(s(R.string.key_day_shedule)));
        assertFalse(screen.findPreference(s(R.string.key_narod_mon_key)).getTitle().toString().contains("OpenWeather"));

        ((ListPreference) screen.findPreference(s(R.string.key_brightness))).setValue(s(R.string.value_brightness_shedule));
        // Setting the value switches modes at once: the manual and minimum items are removed and
        // the schedule item appears.
        assertNull(screen.findPreference(s(R.string.key_manual_brightness_value)));
        assertTrue(summary(screen, R.string.key_day_shedule).toString().startsWith(s(R.string.time_sunrise_from_weather)));
        assertNull(screen.findPreference(s(R.string.key_min_brightness_value)));

        // The open screen reacts to the stored change: removing the key disables the city item and
        // swaps its summary.
        prefs.edit().remove(s(R.string.key_api_key)).commit();
        assertFalse(screen.findPreference(s(R.string.key_city)).isEnabled());
        assertEquals(s(R.string.preference_city_disabled_summary), summary(screen, R.string.key_city).toString());

        ListPreference keepOn = (ListPreference) screen.findPreference(s(R.string.key_blevel));
        // For every entry, the stored string is the entry value and the summary is the entry
        // label.
        for (int i = 0; i < keepOn.getEntries().length; i++) {
            keepOn.setValueIndex(i);
            assertEquals(keepOn.getEntryValues()[i], prefs.getString(s(R.string.key_blevel), ""));
            assertEquals(keepOn.getEntries()[i].toString(), keepOn.getSummary().toString());
        }
        // A newly built screen shows the same summary, read back from storage.
        assertEquals(keepOn.getSummary().toString(), summary(settings(), R.string.key_blevel).toString());
    }

    @Test
    public void colorDialogStoresColorAndFlag() throws Exception {
        Preference screen = settings();
        assertEquals(s(R.string.summary_main_color), summary(screen, R.string.key_clock_color).toString());
        ColorDialog dialog = open(screen, R.string.key_clock_color);
        assertEquals(s(R.string.clock_color), dialog.getTitle().toString());
        CheckBox use = dialog.findViewById(R.id.useColor);
        // With no flag stored, the use box is off and the channel bars are disabled.
        assertFalse(use.isChecked());
        assertFalse(((SeekBar) dialog.findViewById(R.id.rSeek)).isEnabled());
        // Turning the box on enables the bars. Each bar sets one channel, so 0x12, 0x34 and 0x56
        // show as #123456.
        use.performClick();
        ((SeekBar) dialog.findViewById(R.id.rSeek)).setProgress(0x12);
        ((SeekBar) dialog.findViewById(R.id.gSeek)).setProgress(0x34);
        ((SeekBar) dialog.findViewById(R.id.bSeek)).setProgress(0x56);
        assertEquals("#123456", ((TextView) dialog.findViewById(R.id.label)).getText().toString());
        dialog.findViewById(R.id.okButton).performClick();
        assertTrue(dialog.isFinishing());
        // Stored with full alpha, as 0xFF123456.
        assertEquals(0xFF123456, prefs.getInt(s(R.string.key_clock_color), 0));
        assertTrue(prefs.getBoolean(s(R.string.key_use_clock_color), false));
        // The still-open screen updates its summary once the dialog stores the colour.
        assertEquals("#123456", summary(screen, R.string.key_clock_color).toString());
    }

    @Test
    public void colorUseFlagOff() throws Exception {
        prefs.edit().putInt(s(R.string.key_date_color), 0xFFABCDEF).putBoolean(s(R.string.key_use_date_color), true).commit();
        Preference screen = settings();
        assertEquals("#ABCDEF", summary(screen, R.string.key_date_color).toString());
        ColorDialog dialog = open(screen, R.string.key_date_color);
        ((CheckBox) dialog.findViewById(R.id.useColor)).performClick();
        // Unticking the stored flag keeps the colour, but the summary falls back to the default
        // text.
        dialog.findViewById(R.id.okButton).performClick();
        assertFalse(prefs.getBoolean(s(R.string.key_use_date_color), true));
        assertEquals(s(R.string.summary_main_color), summary(screen, R.string.key_date_color).toString());

        // The summary of the charge icon colour is the title of the battery icon colour.
        assertEquals(screen.findPreference(s(R.string.key_battery_icon_color)).getTitle().toString(),
                summary(screen, R.string.key_battery_charge_icon_color).toString());

        ColorDialog text = open(screen, R.string.key_color);
        // The plain text colour dialog hides the use box.
        assertEquals(View.GONE, text.findViewById(R.id.useColor).getVisibility());
    }

    @Test
    public void cityDialogStoresChosenCity() throws Exception {
        prefs.edit().putString(s(R.string.key_api_key), KEY).commit();
        Preference screen = settings();
        CityDialog dialog = open(screen, R.string.key_city);
        ((EditText) dialog.findViewById(R.id.citysearch)).setText("Berlin");
        // The search answers asynchronously from the test server, so the list fills later.
        dialog.findViewById(R.id.buttonSearch).performClick();
        ListView list = dialog.findViewById(R.id.citieslist);
        TestServer.await(() -> list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        // Longitude -13.25 is shown as 13.2500° W.
        assertEquals("52.5000° N , 13.2500° W", ((TextView) row.findViewById(R.id.extraData)).getText().toString());
        // Picking the row stores the name, the id as name,country and both coordinates, then
        // closes the dialog.
        list.performItemClick(row, 0, 0);
        assertTrue(dialog.isFinishing());
        assertEquals("Berlin", prefs.getString(s(R.string.key_city), ""));
        assertEquals("Berlin,DE", prefs.getString(s(R.string.key_city_id), ""));
        assertEquals(52.5f, prefs.getFloat(s(R.string.key_city_lat), 0), 0);
        assertEquals(-13.25f, prefs.getFloat(s(R.string.key_city_lon), 0), 0);
        assertEquals("Berlin", summary(screen, R.string.key_city).toString());
    }

    @Test
    public void citySearchEmptyOrFailed() throws Exception {
        prefs.edit().putString(s(R.string.key_api_key), "bad").commit();
        CityDialog dialog = open(settings(), R.string.key_city);
        TextView status = dialog.findViewById(R.id.searchStatus);
        ((EditText) dialog.findViewById(R.id.citysearch)).setText("  ");
        dialog.findViewById(R.id.buttonSearch).performClick();
        // A blank query is rejected locally: the status shows notfound and no request is sent.
        assertEquals(s(R.string.notfound), status.getText().toString());
        assertTrue(requests.isEmpty());

        ((EditText) dialog.findViewById(R.id.citysearch)).setText("Berlin");
        dialog.findViewById(R.id.buttonSearch).performClick();
        // The button is disabled while a search runs. Once it is enabled again, the server's
        // message is shown and the list stays empty.
        TestServer.await(() -> dialog.findViewById(R.id.buttonSearch).isEnabled());
        assertEquals("Invalid API key", status.getText().toString());
        assertEquals(0, ((ListView) dialog.findViewById(R.id.citieslist)).getAdapter().getCount());
    }

    @Test
    public void apiKeyDialogStoresValidKey() throws Exception {
        Preference screen = settings();
        // With no key stored, the city item starts disabled.
        assertFalse(screen.findPreference(s(R.string.key_city)).isEnabled());
        ApiKeyDialog dialog = open(screen, R.string.key_api_key);
        ((EditText) dialog.findViewById(R.id.apiKeyEditText)).setText(KEY);
        dialog.findViewById(R.id.setApiKeyButton).performClick();
        TextView status = dialog.findViewById(R.id.setStatus);
        // Validation is asynchronous. Once the status shows api_key_ok, the key is stored and the
        // open screen has enabled the city item.
        TestServer.await(() -> status.getText().toString().equals(s(R.string.api_key_ok)));
        assertEquals(KEY, prefs.getString(s(R.string.key_api_key), ""));
        assertTrue(screen.findPreference(s(R.string.key_city)).isEnabled());
    }

    @Test
    public void invalidApiKeyIsNotStored() throws Exception {
        prefs.edit().putString(s(R.string.key_api_key), KEY).commit();
        ApiKeyDialog dialog = open(settings(), R.string.key_api_key);
        ((EditText) dialog.findViewById(R.id.apiKeyEditText)).setText("wrong");
        dialog.findViewById(R.id.setApiKeyButton).performClick();
        // 'wrong' fails the server's check. The status joins the invalid text with the server's
        // message, and the stored key is kept.
        TestServer.await(() -> dialog.findViewById(R.id.setApiKeyButton).isEnabled());
        assertEquals(s(R.string.api_key_invalid) + " Invalid API key",
                ((TextView) dialog.findViewById(R.id.setStatus)).getText().toString());
        assertEquals(KEY, prefs.getString(s(R.string.key_api_key), ""));
    }

    @Test
    public void brightnessDialogShowsAndStoresValue() throws Exception {
        // Camera mode shows the minimum brightness item; with nothing stored it reads 2%.
        prefs.edit().putString(s(R.string.key_brightness), s(R.string.value_brightness_camera)).commit();
        Preference screen = settings();
        assertEquals("2 " + s(R.string.percents), summary(screen, R.string.key_min_brightness_value).toString());
        BrightnessDialog dialog = open(screen, R.string.key_min_brightness_value);
        SeekBar seek = dialog.findViewById(R.id.brightnessSeek);
        assertEquals(2, seek.getProgress());
        seek.setProgress(30);
        // Moving the bar previews on the dialog's own window, so 30 becomes 0.3.
        assertEquals(0.3f, dialog.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals("30 " + s(R.string.percents), ((TextView) dialog.findViewById(R.id.dbrightnesslevel)).getText().toString());
        dialog.findViewById(R.id.okButton).performClick();
        assertEquals(30, prefs.getInt(s(R.string.key_min_brightness_value), 0));
        assertEquals("30 " + s(R.string.percents), summary(screen, R.string.key_min_brightness_value).toString());
    }

    @Test
    public void forecaDialogKeepsPointsAndSearchFindsStations() throws Exception {
        // Seeds the point list East and West, and a selection of Land, Town and the point West.
        new AppPreferences(context).setForecaListPoint(Arrays.asList("East", "West"));
        new AppPreferences(context).setForecaCity("Land", "Town", "West");
        Preference screen = settings();
        assertEquals("Land - Town - West", summary(screen, R.string.key_foreca_city_select_item).toString());
        foreca_city_dialog dialog = open(screen, R.string.key_foreca_city_select_item);
        Spinner spinner = dialog.findViewById(R.id.list_point);
        assertEquals("West", spinner.getSelectedItem());

        dialog.findViewById(R.id.button_check_city).performClick();
        // The check button fetches the city page for Land/Town, and the spinner is refilled with
        // the stations found, North first.
        TestServer.await(() -> "North".equals(((Spinner) dialog.findViewById(R.id.list_point)).getItemAtPosition(0)));
        assertTrue(requests.get(0).startsWith("https://www.foreca.ru/Land/Town"));
        spinner = dialog.findViewById(R.id.list_point);
        spinner.setSelection(1);
        // AdapterView posts its selection callback, so the looper is drained before OK reads the
        // chosen point.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.okButton).performClick();
        assertEquals("Land - Town - South", summary(screen, R.string.key_foreca_city_select_item).toString());
        // OK stores both the chosen point and the new point list.
        assertEquals(Arrays.asList("North", "South"), new AppPreferences(context).getForecaListPoint());
    }

    @Test
    public void volumePreferencePlaysTheSampleAtTheChosenVolume() throws Exception {
        // Gives every data source a length of 1 s, so ShadowMediaPlayer can prepare and start it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        VolumePreference pref = (VolumePreference) settings().MainFindPreference(R.string.key_volume_sound_notification);
        // showDialog is protected in DialogPreference; reflection opens the dialog the way a click
        // would.
        Method show = DialogPreference.class.getDeclaredMethod("showDialog", Bundle.class);
        show.setAccessible(true);
        show.invoke(pref, (Bundle) null);
        SeekBar seek = find(((AlertDialog) pref.getDialog()).getWindow().getDecorView(), SeekBar.class);
        seek.setProgress(40);
        // SoundPlay keeps its playing thread and player in the static fields td and mMedia.
        // Joining td for up to 5 s waits for playback to start.
        Field td = SoundPlay.class.getDeclaredField("td"), media = SoundPlay.class.getDeclaredField("mMedia");
        td.setAccessible(true);
        media.setAccessible(true);
        ((Thread) td.get(null)).join(5000);
        ShadowMediaPlayer player = shadowOf((MediaPlayer) media.get(null));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // Progress 40 on the bar gives a left volume of 0.4.
        assertEquals(0.4f, player.getLeftVolume(), 1e-6);
        ((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper so the dialog's close handling runs before the stored value is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40, prefs.getInt(s(R.string.key_volume_sound_notification), 0));

        // A stored 0 is shown and kept after a cancelled change; "-" held while the dialog closes stops.
        prefs.edit().putInt(s(R.string.key_volume_sound_notification), 0).commit();
        show.invoke(pref, (Bundle) null);
        View decor = ((AlertDialog) pref.getDialog()).getWindow().getDecorView();
        SeekBar seek2 = find(decor, SeekBar.class);
        seek2.setProgress(30);
        // The first Button found depth first is the one held down.
        press(find(decor, Button.class), MotionEvent.ACTION_DOWN);
        ((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling the dialog while the button is held must end the repeated steps.
        assertStepsStopped(seek2::getProgress);
        show.invoke(pref, (Bundle) null);
        seek2 = find(((AlertDialog) pref.getDialog()).getWindow().getDecorView(), SeekBar.class);
        // The reopened dialog shows the stored 0 as '0%', not the cancelled 30.
        assertEquals("0%", ((TextView) ((ViewGroup) seek2.getParent()).getChildAt(0)).getText().toString());
        ((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, prefs.getInt(s(R.string.key_volume_sound_notification), -1));
    }

    @Test
    public void numberPickerHeldButtonStopsOnCancelAndAfterSecondPress() throws Exception {
        // The picker opens with the stored height of 2.
        prefs.edit().putInt(s(R.string.key_progressbar_height), 2).commit();
        android.preference.Preference pref = settings().MainFindPreference(R.string.key_progressbar_height);
        Method show = DialogPreference.class.getDeclaredMethod("showDialog", Bundle.class);
        show.setAccessible(true);
        show.invoke(pref, (Bundle) null);
        View decor = ((AlertDialog) ((DialogPreference) pref).getDialog()).getWindow().getDecorView();
        // The first Button found is the one whose steps raise the value.
        Button plus = find(decor, Button.class);
        EditText value = find(decor, EditText.class);
        assertEquals("2", value.getText().toString());
        press(plus, MotionEvent.ACTION_DOWN);
        // A held press repeats steps on the main looper until the value passes 2.
        TestServer.await(() -> Integer.parseInt(value.getText().toString()) > 2);
        press(plus, MotionEvent.ACTION_CANCEL);
        assertStepsStopped(() -> Integer.parseInt(value.getText().toString()));
        // Two DOWN events with no UP between, then one UP: the repeating must still stop, with no
        // second repeater left running.
        press(plus, MotionEvent.ACTION_DOWN);
        press(plus, MotionEvent.ACTION_DOWN);
        press(plus, MotionEvent.ACTION_UP);
        assertStepsStopped(() -> Integer.parseInt(value.getText().toString()));
    }

    private static void press(View button, int action) {
        // A bare event at (0,0) with times 0; only the action is varied.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** After the steps already posted have run, the value no longer moves. */
    private static void assertStepsStopped(IntSupplier value) throws InterruptedException {
        // The first sleep and idle let steps that were already posted run. The value read next
        // must then stay the same through another 600 ms of real time and a second idle.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        int before = value.getAsInt();
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, value.getAsInt());
    }

    /**
     * Depth-first search that returns the first view of the class, v itself included, or null if
     * there is none.
     */
    private static <V extends View> V find(View v, Class<V> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            V found = find(((ViewGroup) v).getChildAt(i), cls);
            if (found != null) return found;
        }
        return null;
    }
}
