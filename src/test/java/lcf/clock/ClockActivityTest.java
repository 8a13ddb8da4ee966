package lcf.clock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ClockActivityTest {

    @Test
    public void clockShowsTime() {
        ClockActivity activity = Robolectric.buildActivity(ClockActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MainClockView clock = activity.findViewById(R.id.timeView);
        assertTrue(clock.getWidth() > 0);
        MainTextView date = activity.findViewById(R.id.date1);
        assertTrue(date.getText1().length() > 0);
    }
}
