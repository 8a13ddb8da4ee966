/*
 * Linear layout that, from Honeycomb on, sets its own vertical position every time it is laid out.
 */
package lcf.clock;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ClockSettingLayout extends LinearLayout {

    public ClockSettingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public ClockSettingLayout(Context context) {
		super(context);
	}

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // shift the layout up by half its height
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setY needs API 11. For example, a top of 200 and a height of 100 give y = 150.
            setY(t - getHeight()/2);
        }
        super.onLayout(changed, l, t, r, b);
    }
}
