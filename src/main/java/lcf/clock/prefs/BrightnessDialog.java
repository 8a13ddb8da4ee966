/*
 * Settings dialog for one brightness percentage, whose preference key and fallback value come from
 * intent extras. Moving the bar updates the label and sets the window's screenBrightness, so the
 * choice shows live on this window only. OK writes the bar's position under the key and closes.
 * Close leaves the stored value unchanged, and the window brightness ends with the window.
 */
package lcf.clock.prefs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import lcf.clock.R;

/**
 * Sets a brightness value 0..100 for the key it is given. While the bar moves, this window takes
 * that brightness so the user sees it; the value is stored on OK.
 */
public class BrightnessDialog extends PrefsDialog
{
    private SeekBar mSeek;
    private TextView mLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brightness_dialog);
        setTitle(R.string.dbrightness);
        applySize(R.id.dbroot);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Both extras come from the caller; 50 is used only when the caller gives no default and
        // nothing is stored.
        final String key = getIntent().getStringExtra("key");
        final int value = prefs.getInt(key, getIntent().getIntExtra("default_value", 50));

        mLevel = (TextView) findViewById(R.id.dbrightnesslevel);
        mSeek = (SeekBar) findViewById(R.id.brightnessSeek);
        // Bar positions map one to one onto percentages.
        mSeek.setMax(100);
        mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                showValue(progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        // setProgress calls the listener only when the position changes. The explicit showValue
        // makes sure the label and brightness are set even when it does not.
        mSeek.setProgress(value);
        showValue(value);

        findViewById(R.id.closeButton).setOnClickListener(v -> finish());
        findViewById(R.id.okButton).setOnClickListener(v -> {
            // The bar position is stored, not the adjusted window value, so 0 is saved as 0.
            prefs.edit().putInt(key, mSeek.getProgress()).apply();
            finish();
        });
    }

    /**
     * 0 would switch some screens off, so the window gets at least 1 %.
     */
    private void showValue(int value)
    {
        mLevel.setText(value + " " + getString(R.string.percents));
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // For example 50 gives 0.5, and both 0 and 1 give 0.01.
        lp.screenBrightness = Math.max(value, 1) / 100f;
        getWindow().setAttributes(lp);
    }
}
