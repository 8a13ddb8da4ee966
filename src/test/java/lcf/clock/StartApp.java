/*
 * Runs ClockActivity under Robolectric as a live app that a person watches, not as a test. It
 * first presets shared preferences, the battery state and the next alarm from system properties,
 * and all of these are stored before the activity is built, so they are in place when setup()
 * creates and resumes it. It then lets real elapsed time drive the paused main looper, renders the
 * decor view to a PNG and prints every visible text. print walks the finished view tree depth
 * first, and name labels each line.
 */
package lcf.clock;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's host (not a test; surefire runs it only with -Dtest=StartApp, see README):
 * starts ClockActivity on a landscape tablet screen, idles the main looper as real time passes
 * for -Dseconds (default 20), then saves the window to target/clock.png and prints the texts on screen.
 * -Dsettings="key=text;key:i=1;key:f=1.5;key:b=true" presets settings as the settings screen stores them;
 * -Dalarm=HH:MM sets the device's next alarm clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// Each entry has the form name[:type]=value and entries are split on ';'. An entry without
		// '=' is skipped, and so is the empty string an unset property gives. For example 'k:i=5'
		// stores int 5 under k, and 'k=on' stores the string 'on'. A malformed number throws and
		// ends the run.
		for (String setting : System.getProperty("settings", "").split(";")) {
			if (!setting.contains("="))
				continue;
			// The name and type come only from the text before the first '=', so a value may
			// itself contain '=' or ':'.
			String[] name = setting.substring(0, setting.indexOf('=')).split(":");
			String value = setting.substring(setting.indexOf('=') + 1);
			// A missing or unrecognised suffix falls through to putString.
			String type = name.length > 1 ? name[1] : "";
			if (type.equals("i"))
				editor.putInt(name[0], Integer.parseInt(value));
			else if (type.equals("f"))
				editor.putFloat(name[0], Float.parseFloat(value));
			else if (type.equals("b"))
				editor.putBoolean(name[0], Boolean.parseBoolean(value));
			else
				editor.putString(name[0], value);
		}
		// commit writes synchronously, so the values are stored before the activity reads them.
		editor.commit();
		// a device always holds the battery's state as a sticky broadcast
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// -Dalarm=HH:MM: the next alarm that the device's alarm clock app has set
		String alarm = System.getProperty("alarm", "");
		// Keeps today's date and sets only the hour and minute; the seconds and milliseconds stay
		// those of the current instant.
		if (alarm.contains(":")) {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(alarm.split(":")[0]));
			c.set(Calendar.MINUTE, Integer.parseInt(alarm.split(":")[1]));
			// A time already past today moves to tomorrow: at 23:00, -Dalarm=07:30 becomes 07:30
			// on the next day.
			if (c.getTimeInMillis() < System.currentTimeMillis())
				c.add(Calendar.DATE, 1);
			// The show intent the alarm info carries opens ClockActivity, with request code 0.
			Intent show = new Intent(RuntimeEnvironment.getApplication(), ClockActivity.class);
			RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class).setAlarmClock(
					new AlarmManager.AlarmClockInfo(c.getTimeInMillis(), null), PendingIntent.getActivity(
							RuntimeEnvironment.getApplication(), 0, show, PendingIntent.FLAG_IMMUTABLE));
		}
		ClockActivity activity = Robolectric.buildActivity(ClockActivity.class).setup().get();
		// With the default of 20 seconds, end is 20000 ms from now.
		long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 20);
		long last = System.currentTimeMillis();
		// Robolectric's paused main looper runs nothing by itself. Each pass advances its clock by
		// exactly the real time elapsed, about 20 ms, so posted ticks and delays fire at the pace
		// they would on a device.
		while (last < end) {
			Thread.sleep(20);
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		}
		View root = activity.getWindow().getDecorView();
		// setup and the looper passes have laid the decor view out, so its size is the window's.
		// At mdpi one dp is one pixel.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/clock.png");
		try (OutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window " + root.getWidth() + "x" + root.getHeight() + " saved to " + png.getAbsolutePath()
				+ ", its brightness " + activity.getWindow().getAttributes().screenBrightness + " (-1: the system's)");
		print(root);
	}

	/**
	 * Prints one line per visible view with non-blank text, depth first. A view that is not
	 * VISIBLE returns before its children, so a hidden group's whole subtree is left out.
	 */
	private static void print(View v) throws Exception {
		if (v.getVisibility() != View.VISIBLE)
			return;
		String text = null;
		if (v instanceof TextView)
			text = ((TextView) v).getText().toString();
		else if (v instanceof MainTextView) {
			MainTextView t = (MainTextView) v;
			text = "";
			for (String part : new String[] { t.getText1(), t.getText2(), t.getText3() })
				if (part != null && !part.isEmpty())
					text += (text.isEmpty() ? "" : " | ") + part;
		} else if (v instanceof MainClockView) {
			// it keeps what it draws in private fields
			StringBuilder s = new StringBuilder();
			// Reads the fields by name, so renaming one throws NoSuchFieldException and ends the
			// run. A space follows only the minutes: field values '12', ':', '34' and '56' print
			// as '12:34 56'. A null field prints as 'null'.
			for (String name : new String[] { "mHour", "mDelimiter", "mMin", "mSec" }) {
				Field f = MainClockView.class.getDeclaredField(name);
				f.setAccessible(true);
				s.append(f.get(v)).append(name.equals("mMin") ? " " : "");
			}
			text = s.toString();
		}
		if (text != null && !text.trim().isEmpty())
			System.out.println(name(v) + ": " + text);
		// Children are visited in index order, so the output follows the layout's drawing order.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}

	/**
	 * A view without an id has View.NO_ID, which getResourceEntryName rejects with an exception;
	 * such a view is labelled by its class's simple name.
	 */
	private static String name(View v) {
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			return v.getClass().getSimpleName();
		}
	}
}
