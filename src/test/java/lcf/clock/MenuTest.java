/*
 * Works the options menu of ClockActivity the way a user would: saving full and public backups
 * into the Clock folder on external storage and loading them back, picking user files such as a
 * background image, an icon pack zip, an hour sound and fonts from the app's file dialog and
 * clearing them again, and the weather update and error items. Menu items are chosen by passing a
 * freshly filled menu to onOptionsItemSelected, and files by clicking rows of the list in the
 * "open_file" dialog. Restoring a backup ends in System.exit, which a temporary SecurityManager
 * turns into an exception while keeping its status. The weather tests point the user sensors link
 * at a local TestServer that answers with whatever the test supplies.
 */
package lcf.clock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import lcf.weather.TestServer;
import lcf.weather.WeatherMain;

/** The menu's backups, user files and weather items, as a user picks them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MenuTest {
    /**
     * The activity under test; it is replaced when the test recreates it, so helpers always read
     * this field rather than a copy.
     */
    private ClockActivity a;
    private ActivityController<ClockActivity> controller;
    /**
     * The same default preference store the app reads, so tests can both plant settings and check
     * what a restore wrote.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Backups land in its Clock subfolder, while the test places the user files to pick at its
     * root.
     */
    private final File ext = Environment.getExternalStorageDirectory();
    private TestServer server;
    /**
     * Stays null until a restore calls System.exit, then holds the exit status.
     */
    private Integer exitStatus;

    @After
    public void tearDown() throws Exception {
        // Only tests that call serve() start a server, so the others have nothing to close.
        if (server != null) server.close();
    }

    private void start() {
        controller = Robolectric.buildActivity(ClockActivity.class).setup();
        a = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        // The PopupMenu only supplies an empty Menu; onCreateOptionsMenu fills it with the
        // activity's own items so that findItem can find them.
        Menu menu = new PopupMenu(a, a.findViewById(R.id.root)).getMenu();   // the menu the window builds
        a.onCreateOptionsMenu(menu);
        // The assertion fails if the activity does not report the item as handled.
        assertTrue(a.onOptionsItemSelected(menu.findItem(id)));
        idle();
    }

    /** Clicks the row named name in the open file dialog; returns the names listed before. */
    private List<String> pick(String name) {
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("open_file");
        ListView list = f.getDialog().findViewById(R.id.list_files);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            names.add(((File) list.getItemAtPosition(i)).getName());
        int at = names.indexOf(name);
        assertTrue(name + " not in " + names, at >= 0);
        // Passes a real row view from the adapter and uses the position as the id, so the click
        // listener sees what a tap on that row would give it.
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        idle();
        return names;
    }

    private void file(String name, byte[] data) throws Exception {
        Files.write(new File(ext, name).toPath(), data);
    }

    /**
     * A 4x4 image; the test later checks that the background bitmap is 4 pixels wide.
     */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Loads the backup through the menu and the dialog; RestoreBackup's System.exit is turned into
     * an exception (the dialog catches it) and its status kept. Returns the names listed.
     */
    private List<String> restore(String backup) {
        // The first pick enters the Clock folder, and the second, inside the security manager,
        // picks the backup file.
        click(R.id.m_load_backup);
        pick("Clock");
        // checkPermission allows everything, including the later setSecurityManager(null); only
        // exit is refused, with its status saved first.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {}

            @Override
            public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            return pick(backup);
        } finally {
            // Removed even when the pick fails so the next tests run without it.
            System.setSecurityManager(null);
        }
    }

    /**
     * Expects the success toast and exactly one file in the Clock folder, and returns that file's
     * name.
     */
    private String backup(int item) {
        click(item);
        assertEquals(a.getString(R.string.backup_success), ShadowToast.getTextOfLatestToast());
        String[] names = new File(ext, "Clock").list();
        assertEquals(1, names.length);
        return names[0];
    }

    @Test
    public void fullBackup_savedAndLoaded() throws Exception {
        start();
        prefs.edit().putString(a.getString(R.string.key_type_date), "2").commit();
        String name = backup(R.id.m_save_full_backup);
        assertTrue(name, name.contains("_full_") && name.endsWith(".tcbk"));
        // A non-backup file in the folder must not be offered by the restore dialog.
        file("Clock/notes.txt", new byte[1]);
        // Changed after saving, so only the restore can bring back "2".
        prefs.edit().putString(a.getString(R.string.key_type_date), "0").commit();

        assertFalse(restore(name).contains("notes.txt"));
        assertEquals(Integer.valueOf(0), exitStatus);
        assertEquals("2", prefs.getString(a.getString(R.string.key_type_date), ""));
        AlarmManager am = a.getSystemService(AlarmManager.class);
        // After a restore, the next scheduled alarm's intent must open ClockActivity.
        assertEquals(ClockActivity.class.getName(),
                shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void publicBackup_leavesPrivateKeysAndCachesOut() throws Exception {
        start();
        // The API key and the pressure history must be left out of a public backup, while an
        // ordinary setting such as the colour is kept.
        prefs.edit().putString(a.getString(R.string.key_api_key), "secret")
                .putString(a.getString(R.string.key_pressure_history) + "0", "1;1000")
                .putInt(a.getString(R.string.key_color), 7).commit();
        // Three cached files in the private files folder, none of which may appear in the public
        // backup zip.
        Files.write(new File(a.getFilesDir(), "onecall.json").toPath(), new byte[1]);
        Files.write(new File(a.getFilesDir(), "old.values").toPath(), new byte[1]);
        Files.write(new File(a.getFilesDir(), "narodmon.json").toPath(), new byte[1]);
        String name = backup(R.id.m_save_public_backup);
        assertTrue(name, name.contains("_public_"));

        String settings;
        try (ZipFile zip = new ZipFile(new File(ext, "Clock/" + name))) {
            assertNull(zip.getEntry("onecall.json"));
            assertNull(zip.getEntry("old.values"));
            assertNull(zip.getEntry("narodmon.json"));
            settings = new String(zip.getInputStream(zip.getEntry("setting.txt")).readAllBytes());
        }
        // Each setting is written as a key, a type and a value, for example the colour as ",int,7"
        // after its key name.
        assertTrue(settings, settings.contains(a.getString(R.string.key_color) + ",int,7"));
        assertFalse(settings, settings.contains("secret") || settings.contains(a.getString(R.string.key_pressure_history)));
    }

    @Test
    public void restore_skipsNoRestoreKeys() throws Exception {
        start();
        // The md5 and pressure history keys are skipped by a restore: they keep the values set
        // after the backup, while the seconds setting goes back to false.
        String md5 = a.getString(R.string.key_md5);
        String history = a.getString(R.string.key_pressure_history) + "0";
        prefs.edit().putString(md5, "old").putString(history, "1;1000").putBoolean(a.getString(R.string.key_seconds), false).commit();
        String name = backup(R.id.m_save_full_backup);
        prefs.edit().putString(md5, "new").putString(history, "2;990").putBoolean(a.getString(R.string.key_seconds), true).commit();

        restore(name);
        assertFalse(prefs.getBoolean(a.getString(R.string.key_seconds), true));
        assertEquals("new", prefs.getString(md5, ""));
        assertEquals("2;990", prefs.getString(history, ""));
    }

    @Test
    public void userFiles_setAndCleared() throws Exception {
        start();
        file("bg.png", png());
        file("tone.ogg", new byte[]{1, 2, 3});
        file("notes.txt", new byte[1]);
        // An icon pack with three moon images and one sun image, so a moon phase count of 3 is
        // expected after it is set.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(ext, "icons.zip")))) {
            for (String n : new String[]{"moon1.png", "moon2.png", "moon3.png", "sun.png"}) {
                zip.putNextEntry(new ZipEntry(n));
                zip.write(png());
            }
        }

        click(R.id.m_set_background_image);
        // Recreating the activity while the dialog is open stands for turning the device; the pick
        // must reach the new activity, so the field is replaced before picking.
        a = controller.recreate().get();   // turned while the dialog is open: the new window gets the file
        idle();
        // The image dialog must not offer the text file.
        assertFalse(pick("bg.png").contains("notes.txt"));
        ImageView background = a.findViewById(R.id.background_view);
        assertEquals(4, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());
        click(R.id.m_set_icon_pack);
        pick("icons.zip");
        assertTrue(new File(WeatherParam.IconFolder, "sun.png").exists());
        assertEquals(3, WeatherParam.MoonPhasesCount);
        click(R.id.m_set_hour_message_sound_file);
        pick("tone.ogg");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(SoundPlay.HourMessageSoundFileName).toPath()));

        click(R.id.m_clear_background_image);
        assertNull(background.getDrawable());
        click(R.id.m_clear_icon_pack);
        // Clearing the icon pack empties the icon folder and puts the moon phase count back to the
        // built-in value.
        assertEquals(0, new File(WeatherParam.IconFolder).list().length);
        assertEquals(WeatherView.INTERNAL_MOON_PHASES_COUNT, WeatherParam.MoonPhasesCount);
        click(R.id.m_clear_hour_message_sound_file);
        assertFalse(new File(SoundPlay.HourMessageSoundFileName).exists());
    }

    @Test
    public void userFonts_copiedAndInUse() throws Exception {
        start();
        // Copies a real font from the app's assets, read by a path relative to the working
        // directory, so Typeface can load it.
        file("my.ttf", Files.readAllBytes(new File("src/main/assets/S7.ttf").toPath()));
        int[] items = {R.id.m_set_clock_font, R.id.m_set_date_font, R.id.m_set_temperature_font,
                R.id.m_set_weather_font, R.id.m_set_weather_describe_font};
        String[] names = {Fonts.FONT_NAME_CLOCK, Fonts.FONT_NAME_DATE, Fonts.FONT_NAME_TEMPERATURE,
                Fonts.FONT_NAME_WEATHER, Fonts.FONT_NAME_WEATHER_DESCRIBE};
        int[] keys = {R.string.key_type_font_clock, R.string.key_type_font_date, R.string.key_type_font_temperature,
                R.string.key_type_font_weather, R.string.key_type_font_weather_describe};
        Typeface[] before = {Fonts.FontClock, Fonts.FontDate, Fonts.FontTemperature, Fonts.FontWeather, Fonts.FontWeatherDescribe};
        for (int i = 0; i < items.length; i++) {
            click(items[i]);
            pick("my.ttf");
            assertTrue(new File(Fonts.FONT_PATH + names[i]).exists());
            // Picking a user font stores font type "2" for that text element.
            assertEquals("2", prefs.getString(a.getString(keys[i]), ""));
        }
        // Every font field must hold a new Typeface after its user font was picked.
        Typeface[] after = {Fonts.FontClock, Fonts.FontDate, Fonts.FontTemperature, Fonts.FontWeather, Fonts.FontWeatherDescribe};
        for (int i = 0; i < after.length; i++)
            assertNotSame(before[i], after[i]);
    }

    /** Starts the test server and points the user sensors link at it, as never updated. */
    private List<String> serve(Function<String, String> responder) throws Exception {
        // Called before start() so the activity's first weather request already goes to this
        // server.
        server = new TestServer();
        server.responder = responder;
        prefs.edit().putString(RuntimeEnvironment.getApplication().getString(R.string.key_user_sensors_link),
                "http://127.0.0.1:" + server.port + "/sensors").commit();
        // Zero marks the user sensors as never updated, so the activity requests them at once.
        WeatherMain.getWeather().UserSensorsUpdated = 0;
        return server.requests;
    }

    @Test
    public void updateWeatherNow_requestsInsideTheInterval() throws Exception {
        List<String> requests = serve(url -> "{\"sensors\":[{\"type\":1,\"value\":21.0}]}");
        start();
        // Waits for the first request and a successful update; the menu update must then send a
        // second request even though the update interval has not passed.
        TestServer.await(() -> requests.size() == 1 && WeatherMain.getWeather().UserSensorsUpdated > 0);
        click(R.id.m_update_weather);
        TestServer.await(() -> requests.size() == 2);
        click(R.id.m_show_error_update_weather);
        // After a successful update, the error item must report that there are no errors.
        assertEquals(a.getString(R.string.no_weather_update_errors), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weatherErrors_shown() throws Exception {
        // The server answers with an error code and message; the error text must read "User
        // sensors: " followed by that message.
        serve(url -> "{\"cod\":401,\"message\":\"Unknown sensors\"}");
        start();
        TestServer.await(() -> WeatherMain.getErrors().equals("User sensors: Unknown sensors"));
        click(R.id.m_show_error_update_weather);
        assertEquals("User sensors: Unknown sensors", ShadowToast.getTextOfLatestToast());
    }
}
