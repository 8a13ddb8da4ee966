/*
 * Checks the hourly sound message and the manual, scheduled and camera brightness modes of
 * ClockActivity, with settings stored under literal preference keys. For sound, the MediaPlayer
 * shadow names each file's data source by its first four bytes, so the built-in sound and a user
 * file are told apart by content; an hour change is made with two updates on either side of the
 * hour. For the camera mode, a custom Camera shadow records the opened camera so a test can push a
 * preview frame through it and read back the window brightness.
 */
package lcf.clock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The hourly sound message and the screen brightness, through ClockActivity as Robolectric
 * starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = SoundBrightnessTest.CameraSpy.class)
public class SoundBrightnessTest {
    private SharedPreferences prefs;

    /** Remembers the camera the app opened, so a test can hand its preview callback a frame. */
    @Implements(Camera.class)
    public static class CameraSpy extends ShadowCamera {
        /**
         * Set each time the app opens a camera and cleared before every test, so a non-null value
         * proves that this test's activity opened it.
         */
        static Camera opened;

        @Implementation
        protected static Camera open(int id) {
            // Opens the camera as ShadowCamera would and keeps the result.
            return opened = ShadowCamera.open(id);
        }
    }

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        CameraSpy.opened = null;
    }

    private ClockActivity start() {
        ClockActivity activity = Robolectric.buildActivity(ClockActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static long at(int hour, int min, int sec) {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.MARCH, 10, hour, min, sec);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Reads a private static field of SoundPlay: td is the sound thread and mMedia the player.
     */
    private static Object soundField(String name) throws Exception {
        Field f = SoundPlay.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Turns the hour from hour-1 to hour and waits for the sound thread, if one started. */
    private static void turnHour(ClockActivity activity, int hour) throws Exception {
        // 59:59 followed by 00:00 makes the updater see the hour change; the join waits up to five
        // seconds for the sound thread.
        activity.mTimeUpdater.update(at(hour - 1, 59, 59));
        activity.mTimeUpdater.update(at(hour, 0, 0));
        Thread td = (Thread) soundField("td");
        if (td != null)
            td.join(5000);
    }

    @Test
    public void hourMessagePlaysAtEnabledHoursOnly() throws Exception {
        // A file descriptor's source is named by the first four bytes it points at.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            // Reads at most four bytes at the descriptor's offset; a shorter file gives fewer,
            // which is why the string is cut at head.position().
            ByteBuffer head = ByteBuffer.allocate(4);
            try {
                new FileInputStream(fd).getChannel().read(head, offset);
            } catch (Exception e) {
                return "unreadable";
            }
            return new String(head.array(), 0, head.position());
        });
        List<DataSource> played = new ArrayList<>();
        // Records every source the player prepares; MediaInfo gives a duration of 1000 ms and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // Hours 10, 12 and 13 are enabled and 11 is not; volume 30 must become a player volume of
        // 0.3 and channel "2" the notification stream.
        prefs.edit().putBoolean("key_enable_hocal_notification", true).putBoolean("key_hour_notification_10", true)
                .putBoolean("key_hour_notification_12", true).putBoolean("key_hour_notification_13", true).putInt("key_volume_sound_notification", 30)
                .putString("key_sound_channel_notification", "2").commit();
        ClockActivity activity = start();
        // Stops the updater so only the times the test feeds reach it.
        activity.mTimeUpdater.stop();

        turnHour(activity, 10);
        assertEquals(1, played.size());
        assertEquals(DataSource.toDataSource("RIFF"), played.get(0));
        ShadowMediaPlayer player = shadowOf((android.media.MediaPlayer) soundField("mMedia"));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(0.3f, player.getLeftVolume(), 1e-6);
        assertEquals(AudioManager.STREAM_NOTIFICATION, player.getTheAudioStreamType());

        turnHour(activity, 11);
        // Hour 11 is not enabled, so the count stays at 1.
        assertEquals(1, played.size());

        // Writing hour_message in the files folder makes the next hour play the user file, whose
        // first four bytes name its source.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "hour_message"))) {
            out.write("USER sound".getBytes());
        }
        turnHour(activity, 12);
        assertEquals(2, played.size());
        assertEquals(DataSource.toDataSource("USER"), played.get(1));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // A file that cannot be read leaves the player unprepared, and it is not started.
        ShadowMediaPlayer.addException(DataSource.toDataSource("BAD!"), new IOException("unreadable"));
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "hour_message"))) {
            out.write("BAD! sound".getBytes());
        }
        turnHour(activity, 13);
        assertEquals(ShadowMediaPlayer.State.IDLE, player.getState());
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.SILENT);
    }

    private static float windowBrightness(ClockActivity activity) {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void systemAndManualBrightness() {
        // With no brightness setting the window does not override the system brightness.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, windowBrightness(start()), 0);

        // Manual brightness of 30 percent becomes a window brightness of 0.3.
        prefs.edit().putString("key_brightness", "manual").putInt("key_manual_brightness_value", 30).commit();
        assertEquals(0.3f, windowBrightness(start()), 1e-6);

        // Alternate brightness leaves the window alone and darkens through the black overlay
        // instead, with alpha 70*255/100 = 178.
        prefs.edit().putBoolean("key_use_alternate_brightness", true).commit();
        ClockActivity activity = start();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, windowBrightness(activity), 0);
        ColorDrawable overlay = (ColorDrawable) activity.findViewById(R.id.blackout_view).getBackground();
        assertEquals(Color.argb(70 * 255 / 100, 0, 0, 0), overlay.getColor());
    }

    @Test
    public void scheduleSwitchesAtItsTimes() {
        // Day starts at 420 minutes (07:00) and night at 1320 (22:00), with 80 and 10 percent
        // brightness.
        prefs.edit().putString("key_brightness", "shedule").putInt("key_day_shedule", 7 * 60)
                .putInt("key_nightly_shedule", 22 * 60).putInt("key_day_brightness_value", 80)
                .putInt("key_nightly_brightness_value", 10).commit();
        ClockActivity activity = start();
        int now = Style.getMinsForTime(new java.util.Date());
        // The first value depends on the real time when the activity starts.
        assertEquals(now >= 7 * 60 && now < 22 * 60 ? 0.8f : 0.1f, windowBrightness(activity), 1e-6);
        // 419 minutes is still night (0.1), 420 is day (0.8), and 1320 is night again.
        activity.updateBrightness(7 * 60 - 1);
        assertEquals(0.1f, windowBrightness(activity), 1e-6);
        activity.updateBrightness(7 * 60);
        assertEquals(0.8f, windowBrightness(activity), 1e-6);
        activity.updateBrightness(22 * 60);
        assertEquals(0.1f, windowBrightness(activity), 1e-6);

        // -1: the day and the night start at the weather's sunrise and sunset.
        prefs.edit().putInt("key_day_shedule", -1).putInt("key_nightly_shedule", -1).commit();
        activity = start();
        // The sunrise and sunset values are written after start, and updateBrightness must read
        // them on each call to switch at 06:00 and 18:00.
        prefs.edit().putInt("key_sunrise_value", 6 * 60).putInt("key_sunset_value", 18 * 60).commit();
        activity.updateBrightness(6 * 60);
        assertEquals(0.8f, windowBrightness(activity), 1e-6);
        activity.updateBrightness(18 * 60);
        assertEquals(0.1f, windowBrightness(activity), 1e-6);
    }

    /** Hands the frame to the camera that the app opens to measure; returns the window brightness. */
    private static float frame(ClockActivity activity, int luminance) {
        // Asking for brightness makes the app open the camera to measure. The frame is a YUV 4:2:0
        // buffer: width*height luma bytes followed by half as many chroma bytes, with only the
        // luma filled.
        activity.updateBrightness(0);
        Camera.Size size = CameraSpy.opened.getParameters().getPreviewSize();
        byte[] data = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(data, 0, size.width * size.height, (byte) luminance);
        ShadowCamera camera = (ShadowCamera) Shadow.extract(CameraSpy.opened);
        camera.invokePreviewCallback(data);
        // The camera must be released after one frame.
        assertTrue(camera.isReleased());
        return windowBrightness(activity);
    }

    @Test
    public void cameraLuminanceMapsIntoLimits() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 faces back and camera 1 front; the app must open the front one, id 1.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        prefs.edit().putString("key_brightness", "camera").putInt("key_min_brightness_value", 20)
                .putInt("key_max_brightness_value", 60).commit();
        ClockActivity activity = start();
        assertNotNull(CameraSpy.opened);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Type 0 cuts the linear value at the limits; type 1 scales 0..255 into them.
        assertEquals(0.6f, frame(activity, 255), 1e-6);
        assertEquals(0.2f, frame(activity, 0), 1e-6);
        assertEquals(0.5f, frame(activity, 128), 1e-6);
        // Type 1 maps 0..255 onto 20..60: 20 + 128*40/255 is about 40, giving 0.4, and 255 reaches
        // 60.
        prefs.edit().putString("key_type_brightness_limit", "1").commit();
        activity = start();
        assertEquals(0.4f, frame(activity, 128), 1e-6);
        assertEquals(0.6f, frame(activity, 255), 1e-6);
    }
}
