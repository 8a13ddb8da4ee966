/*
 * Drives ClockActivity under Robolectric and checks what the user sees: the clock digits, the
 * date, the alarm line, colours and fonts, the battery bar, the keep-screen-on flag, the size
 * panels and the blinking delimiter. Each test writes its settings into the default
 * SharedPreferences before building the activity with start(), because the activity reads them
 * while it is being set up. Most checks read private view fields by reflection. Fixed times are
 * fed to mTimeUpdater.update so the results do not follow the wall clock, except in the one test
 * that watches the clock tick by itself.
 */
package lcf.clock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/**
 * The qualifiers fix a 1280x800 dp landscape screen at mdpi, where one dp is one pixel, so the
 * percentage checks on view widths work on whole pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ClockActivityTest {

    /**
     * The application context, used both for the preference store and for resolving the R.string
     * key names.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Style.mShowBorder is static and so outlives a test; the screen panel test turns it on,
        // and this reset stops that from leaking into the next test.
        Style.mShowBorder = false;
    }

    /**
     * Every call returns a new editor, so each chain must end in commit() before start() for the
     * activity to see the values.
     */
    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private int storedInt(int key) {
        // The default of -100 makes a key that was never written fail a check for 0 or any other
        // stored value.
        return PreferenceManager.getDefaultSharedPreferences(app).getInt(app.getString(key), -100);
    }

    private ActivityController<ClockActivity> start() {
        // setup() runs create, start, resume and makes the window visible; idling the main looper
        // then runs the posted work, such as layout and the first clock update.
        ActivityController<ClockActivity> c = Robolectric.buildActivity(ClockActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /**
     * Joins hour, delimiter, minutes and seconds with "|"; for 15:07:09 with a shown colon this
     * gives "15|:|07|09", and with a hidden delimiter "15||07|09".
     */
    private static String clockText(MainClockView v) {
        return ReflectionHelpers.getField(v, "mHour") + "|" + ReflectionHelpers.getField(v, "mDelimiter") + "|"
                + ReflectionHelpers.getField(v, "mMin") + "|" + ReflectionHelpers.getField(v, "mSec");
    }

    private static Paint paint(View v) {
        return ReflectionHelpers.getField(v, "mPaint");
    }

    /**
     * Only the time of day matters to the callers. The milliseconds are set explicitly because
     * Calendar.getInstance() keeps the current ones and set(...) with six fields does not clear
     * them.
     */
    private static long at(int hour, int min, int sec, int ms) {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.MARCH, 10, hour, min, sec);
        c.set(Calendar.MILLISECOND, ms);
        return c.getTimeInMillis();
    }

    /**
     * A scale of 100 makes the level a percentage; a plugged value of 0 means running on battery.
     * Idling delivers the broadcast to the activity's receiver before the caller checks the
     * result.
     */
    private void battery(ClockActivity a, int level, int plugged) {
        a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean keptOn(ClockActivity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Sets 24-hour mode before the activity starts so the first display already uses it, then
     * switches it off later to check the 12-hour form.
     */
    @Test
    public void clockTicksInTwelveAndTwentyFourHours() throws Exception {
        ShadowSettings.set24HourTimeFormat(true);
        ClockActivity a = start().get();
        MainClockView clock = a.findViewById(R.id.timeView);
        // A non-zero width shows that layout has already run during start().
        assertTrue(clock.getWidth() > 0);
        Calendar now = Calendar.getInstance();
        assertEquals(String.format("%02d", now.get(Calendar.MINUTE)), ReflectionHelpers.getField(clock, "mMin"));
        String sec = ReflectionHelpers.getField(clock, "mSec");
        // The real sleep moves the seconds that the updater reads, and idleFor then advances the
        // looper's clock so the updater's next posted tick actually runs.
        Thread.sleep(1100); // the updater reads the real time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(sec, ReflectionHelpers.getField(clock, "mSec"));
        a.mTimeUpdater.update(at(15, 7, 9, 0));
        // The delimiter may be shown or hidden at this instant, so the pattern accepts either.
        assertTrue(clockText(clock).matches("15\\|:?\\|07\\|09"));
        ShadowSettings.set24HourTimeFormat(false);
        a.mTimeUpdater.update(at(15, 7, 9, 0));
        // In 12-hour mode 15 becomes 03, still padded to two digits, and hour 0 is shown as 12
        // rather than 00.
        assertTrue(clockText(clock).startsWith("03|"));
        a.mTimeUpdater.update(at(0, 7, 9, 0));
        assertTrue(clockText(clock).startsWith("12|"));
    }

    @Test
    public void secondsOffAndClockWidthShrinkTheClock() {
        prefs().putBoolean(app.getString(R.string.key_seconds), false).commit();
        ClockActivity a = start().get();
        MainClockView clock = a.findViewById(R.id.timeView);
        assertFalse((Boolean) ReflectionHelpers.getField(clock, "mSecondVisible"));
        // The clock width is read when the activity is set up, so a second activity is built; with
        // a 1280 pixel root, 40 percent allows at most 512 pixels.
        prefs().putInt(app.getString(R.string.key_clock_width), 40).commit();
        a = start().get();
        int width = a.findViewById(R.id.timeView).getWidth();
        assertTrue(width > 0 && width <= a.findViewById(R.id.rootView).getWidth() * 40 / 100);
    }

    @Test
    public void dateInChosenFormatAndNextAlarm() {
        // Three hours ahead keeps the alarm in the future for the whole test, so the activity has
        // a next alarm clock to show.
        long alarm = System.currentTimeMillis() + 3 * 3600000L;
        AlarmManager am = (AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(alarm, null),
                android.app.PendingIntent.getBroadcast(app, 0, new Intent("alarm"), android.app.PendingIntent.FLAG_IMMUTABLE));
        // Date type "1" must give the long form with the weekday name.
        prefs().putString(app.getString(R.string.key_type_date), "1").commit();
        ClockActivity a = start().get();
        MainTextView date = a.findViewById(R.id.date1);
        assertEquals(new SimpleDateFormat("dd.MM.yyyy, EEEE", Locale.getDefault()).format(new Date()), date.getText1());
        MainTextView alarmView = a.findViewById(R.id.alarm1);
        assertEquals(View.VISIBLE, alarmView.getVisibility());
        // Only the end is compared because the alarm line may carry other text before the time,
        // which is formatted the same way Style.getTime formats it.
        assertTrue(alarmView.getText1().endsWith(Style.getTime(a, new Date(alarm), ":")));
        assertEquals(BitmapNames.Alarm, ReflectionHelpers.getField(alarmView, "mBitmap1"));
        assertNotNull(BitmapCollection.getBitmap(BitmapNames.Alarm));
    }

    @Test
    public void appearanceFromSettings() {
        ClockActivity a = start().get();
        // No alarm has been set in this test, so the alarm line must be hidden.
        assertEquals(View.GONE, a.findViewById(R.id.alarm1).getVisibility()); // no alarm set
        assertEquals(Colors.DEFAULT_FONT_COLOR, paint(a.findViewById(R.id.timeView)).getColor());
        assertEquals(Colors.DEFAULT_BACKGROUND_COLOR, ((ColorDrawable) a.findViewById(R.id.root).getBackground()).getColor());
        assertEquals(Colors.DEFAULT_PRESSURE_WARNING_COLOR, Colors.PressureWarningColor);
        // The default clock font must differ from the system default; later, font type "1" selects
        // Typeface.DEFAULT itself.
        assertNotSame(Typeface.DEFAULT, Fonts.FontClock);

        // With key_use_clock_color on, the clock takes key_clock_color while the date keeps the
        // general key_color, so both colours can be checked apart.
        prefs().putInt(app.getString(R.string.key_color), 0xFF112233)
                .putBoolean(app.getString(R.string.key_use_clock_color), true)
                .putInt(app.getString(R.string.key_clock_color), 0xFF445566)
                .putInt(app.getString(R.string.key_date_color), 0xFF778899)
                .putInt(app.getString(R.string.key_background_color), 0xFF0000AA)
                .putString(app.getString(R.string.key_type_font_clock), "1")
                .putString(app.getString(R.string.key_orientation), "1").commit();
        a = start().get();
        assertEquals(0xFF445566, paint(a.findViewById(R.id.timeView)).getColor());
        assertEquals(0xFF112233, (int) ReflectionHelpers.getField(a.findViewById(R.id.date1), "mColor1"));
        assertEquals(0xFF0000AA, ((ColorDrawable) a.findViewById(R.id.root).getBackground()).getColor());
        assertSame(Typeface.DEFAULT, paint(a.findViewById(R.id.timeView)).getTypeface());
        assertEquals(1, a.getRequestedOrientation());
    }

    @Test
    public void settingsTakeEffectWhenTheClockReturns() {
        ActivityController<ClockActivity> c = start();
        prefs().putString(app.getString(R.string.key_type_date), "2")
                .putInt(app.getString(R.string.key_color), 0xFF123456).commit();
        // Goes through stop and restart on the same activity rather than building a new one, so
        // the check only passes if the settings are applied again on the way back to the
        // foreground.
        c.pause().stop().restart().start().resume();
        MainTextView date = c.get().findViewById(R.id.date1);
        // Date type "2" must give the short two-digit-year form.
        assertEquals(new SimpleDateFormat("dd.MM.yy", Locale.getDefault()).format(new Date()), date.getText1());
        assertEquals(0xFF123456, paint(c.get().findViewById(R.id.timeView)).getColor());
    }

    @Test
    public void batteryBarShowsTheLevel() {
        // A bar width of 50 percent must become half the root width, for example 640 pixels out of
        // 1280.
        prefs().putInt(app.getString(R.string.key_progressbar_width), 50).commit();
        ClockActivity a = start().get();
        battery(a, 40, 0);
        android.widget.ProgressBar bar = a.findViewById(R.id.batteryProgressBar);
        assertEquals(40, bar.getProgress());
        assertEquals(a.findViewById(R.id.rootView).getWidth() / 2, bar.getLayoutParams().width);
        assertFalse(keptOn(a));
    }

    @Test
    public void keepScreenOnRule() {
        // With a threshold of 30 on battery, the screen is kept on only above it: level 31 keeps
        // it on, level 30 does not.
        prefs().putString(app.getString(R.string.key_blevel), "30").commit();
        ClockActivity a = start().get();
        battery(a, 31, 0);
        assertTrue(keptOn(a));
        battery(a, 30, 0);
        assertFalse(keptOn(a));
        // A threshold of 101 is above any level on the 0 to 100 scale, so on battery the screen is
        // never kept on; plugging into AC keeps it on even at 10 percent.
        prefs().putString(app.getString(R.string.key_blevel), "101").commit();
        battery(a, 90, 0);
        assertFalse(keptOn(a));
        battery(a, 10, BatteryManager.BATTERY_PLUGGED_AC);
        assertTrue(keptOn(a));
    }

    @Test
    public void sizePanelsToggleAndResize() {
        ClockActivity a = start().get();
        MainClockView clock = a.findViewById(R.id.timeView);
        View panel = a.findViewById(R.id.layoutSettingClock);
        int width = clock.getWidth();
        // The menu item toggles the clock settings panel, and the clock's border is shown only
        // while the panel is open.
        shadowOf(a).clickMenuItem(R.id.m_show_hide_config_clock);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(clock.mShowBorder);
        // Twenty clicks must leave the stored clock width at 80.
        for (int i = 0; i < 20; i++)
            a.findViewById(R.id.buttonDecWidthClock).performClick();
        // The button's text must be the down arrow, and one click must store a shift of 1.
        Button down = a.findViewById(R.id.buttonIncShiftClock);   // a positive shift moves the digits down
        assertEquals("↓", down.getText().toString());
        down.performClick();
        // Runs the posted work so the stored values and the new layout exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(80, storedInt(R.string.key_clock_width));
        assertEquals(1, storedInt(R.string.key_font_clock_shift));
        assertTrue(clock.getWidth() < width);
        shadowOf(a).clickMenuItem(R.id.m_show_hide_config_clock);
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(clock.mShowBorder);

        shadowOf(a).clickMenuItem(R.id.m_show_hide_config_screen);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutSettingScreen).getVisibility());
        assertTrue(Style.mShowBorder);
        // The screen width from Style follows a stored offset: one decrease lowers it by one
        // pixel, and reset restores it and stores an offset of 0.
        int screen = Style.getDisplayWidth();
        a.findViewById(R.id.buttonDecWidthScreen).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen - 1, Style.getDisplayWidth());
        a.findViewById(R.id.buttonResetWidthScreen).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen, Style.getDisplayWidth());
        assertEquals(0, storedInt(R.string.key_screen_width_add_int));

        // Automatic sizing fits the text to the parent's sizes, the same on every pass.
        clock.mAutoTextSize = true;
        // With a height coefficient of 0.5 the 300 pixel height limit becomes 150, which is why
        // the measured height is checked against 150.
        clock.mHeightCoef = 0.5f;
        // The first pass fits the text to the limits; the second starts from the already fitted
        // size and must land inside the same bounds.
        for (int pass = 0; pass < 2; pass++) {
            clock.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
            // Fitting must nearly fill at least one limit, either width over 500 of 600 or height
            // over 120 of 150.
            assertTrue(clock.getMeasuredWidth() > 500 || clock.getMeasuredHeight() > 120);
            assertTrue(clock.getMeasuredWidth() <= 600 && clock.getMeasuredHeight() <= 150);
        }
    }

    @Test
    public void delimiterModes() {
        // The four delimiter modes in the order their expected patterns are listed below.
        String[] modes = {app.getString(R.string.value_dot_no), app.getString(R.string.value_dot_flash),
                app.getString(R.string.value_dot_flash_sec), app.getString(R.string.value_dot_perm)};
        // Each pattern has one character per sample time (second 2 at 100 ms, second 3 at 100 ms,
        // second 4 at 700 ms), with a space for a hidden delimiter; for example, the flashing mode
        // shows it at the first and third times only.
        String[] expected = {"   ", ": :", ":: ", ":::"};
        ActivityController<ClockActivity> c = start();
        MainClockView clock = c.get().findViewById(R.id.timeView);
        for (int i = 0; i < modes.length; i++) {
            prefs().putString(app.getString(R.string.key_dot), modes[i]).commit();
            // Pausing and resuming makes the activity pick up the newly stored delimiter mode.
            c.pause().resume();
            StringBuilder s = new StringBuilder();
            for (long t : new long[] {at(10, 0, 2, 100), at(10, 0, 3, 100), at(10, 0, 4, 700)}) {
                c.get().mTimeUpdater.update(t);
                String d = ReflectionHelpers.getField(clock, "mDelimiter");
                // An empty delimiter becomes a space so that every sample adds exactly one
                // character.
                s.append(d.isEmpty() ? " " : d);
            }
            assertEquals(modes[i], expected[i], s.toString());
        }
    }

    @Test
    public void sizeChangeKeptAfterRestart() {
        // Shrinks the clock and widens the screen by one pixel, destroys the activity, then builds
        // a new one to show both changes were stored rather than held only in the old views.
        ActivityController<ClockActivity> c = start();
        int width = c.get().findViewById(R.id.timeView).getWidth();
        int screen = Style.getDisplayWidth();
        shadowOf(c.get()).clickMenuItem(R.id.m_show_hide_config_clock);
        for (int i = 0; i < 30; i++)
            c.get().findViewById(R.id.buttonDecWidthClock).performClick();
        c.get().findViewById(R.id.buttonIncWidthScreen).performClick();
        c.pause().stop().destroy();
        ClockActivity a = start().get();
        assertTrue(a.findViewById(R.id.timeView).getWidth() < width);
        assertEquals(screen + 1, Style.getDisplayWidth());
    }
}
