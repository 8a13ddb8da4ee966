/*
 * Base activity for the settings dialogs: subclasses call applySize once after setContentView. It
 * sets a minimum width on the root view found by the given id.
 */
package lcf.clock.prefs;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Base of the settings dialogs: activities shown as dialogs, widened to most of the screen.
 */
public class PrefsDialog extends Activity
{
    private static final float WIDTH_PART = 0.9f;

    /**
     * Gives the dialog's root view at least WIDTH_PART of the shorter screen side, so a dialog
     * theme does not wrap it to its narrowest content.
     */
    protected void applySize(int rootId)
    {
        final View root = findViewById(rootId);
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        // Uses the shorter side, so the width is the same in both orientations. For example, 1080
        // by 1920 pixels gives 972.
        root.setMinimumWidth((int) (Math.min(dm.widthPixels, dm.heightPixels) * WIDTH_PART));
    }
}
