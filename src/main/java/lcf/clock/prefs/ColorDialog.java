/*
 * Settings dialog for one colour preference. Intent extras give the title, the kind of colour
 * (text or background), the colour key and, optionally, a use-flag key. Three seek bars hold the
 * red, green and blue parts, and every change goes through showColor, which updates the labels and
 * a sample drawn against the other stored colour. OK writes the colour and, when there is a
 * use-flag key, the flag in one edit. The static helpers read the same values, with
 * DefaultColorPrefs supplying defaults, for summaries shown elsewhere.
 */
package lcf.clock.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import lcf.clock.DefaultColorPrefs;
import lcf.clock.R;

/**
 * Picks one colour by its red, green and blue parts and, for colours that have one, its use flag
 * (off: the main colour is used instead). Both are stored on OK.
 */
public class ColorDialog extends PrefsDialog
{
    /**
     * What the colour paints, which decides how the sample shows it.
     */
    public enum TypeDialog
    {
        /**
         * The int value, not the enum, travels in the intent extra that chooses the sample style.
         */
        TEXT(0),
        BACKGROUD(1);

        private final int value;

        TypeDialog(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * The preference keys are set from intent extras in onCreate and stay fixed for the dialog's
     * life.
     */
    private SharedPreferences mPrefs;
    private String mKeyColor;
    /**
     * Null when the caller passes no use-flag key; the checkbox is then hidden and the bars always
     * stay enabled.
     */
    private String mKeyUseColor;
    private int mType;
    private SeekBar mRSeek, mGSeek, mBSeek;
    private TextView mRText, mGText, mBText, mSample;
    private CheckBox mUseColor;

    /**
     * The stored colour, or its default, as #RRGGBB.
     */
    public static String getColorString(Context context, SharedPreferences prefs, String key)
    {
        // The mask drops alpha, so 0xFF112233 prints as "#112233".
        return String.format("#%06X", 0xFFFFFF & prefs.getInt(key, DefaultColorPrefs.getInt(context, key)));
    }

    public static boolean getUseColorBool(Context context, SharedPreferences prefs, String key)
    {
        return prefs.getBoolean(key, DefaultColorPrefs.getBool(context, key));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.color_dialog);
        applySize(R.id.dcroot);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        setTitle(getIntent().getStringExtra("lcf.clock.prefs.title_color_dialog"));
        // Without this extra the dialog treats the colour as a text colour.
        mType = getIntent().getIntExtra("lcf.clock.prefs.type_color_dialog", TypeDialog.TEXT.getValue());
        mKeyColor = getIntent().getStringExtra("lcf.clock.prefs.key_pref_color");
        mKeyUseColor = getIntent().getStringExtra("lcf.clock.prefs.key_pref_use_color");

        mSample = (TextView) findViewById(R.id.label);
        mRText = (TextView) findViewById(R.id.colorR);
        mGText = (TextView) findViewById(R.id.colorG);
        mBText = (TextView) findViewById(R.id.colorB);
        mRSeek = (SeekBar) findViewById(R.id.rSeek);
        mGSeek = (SeekBar) findViewById(R.id.gSeek);
        mBSeek = (SeekBar) findViewById(R.id.bSeek);
        mUseColor = (CheckBox) findViewById(R.id.useColor);

        // The stored colour, or its default, is split into the three bar positions.
        final int color = mPrefs.getInt(mKeyColor, DefaultColorPrefs.getInt(this, mKeyColor));
        mRSeek.setProgress(Color.red(color));
        mGSeek.setProgress(Color.green(color));
        mBSeek.setProgress(Color.blue(color));

        // One listener serves all three bars, since any change redraws the whole sample.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                showColor();
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        };
        mRSeek.setOnSeekBarChangeListener(listener);
        mGSeek.setOnSeekBarChangeListener(listener);
        mBSeek.setOnSeekBarChangeListener(listener);

        // A colour without a use flag can always be edited.
        if (mKeyUseColor == null)
        {
            mUseColor.setVisibility(android.view.View.GONE);
        }
        else
        {
            mUseColor.setChecked(getUseColorBool(this, mPrefs, mKeyUseColor));
            mUseColor.setOnClickListener(v -> showColor());
        }
        // Called once after setup, so the labels and sample are right even if no bar position
        // changed.
        showColor();

        findViewById(R.id.closeButton).setOnClickListener(v -> finish());
        findViewById(R.id.okButton).setOnClickListener(v -> {
            SharedPreferences.Editor editor = mPrefs.edit();
            // Color.rgb always gives full alpha, so any alpha the stored colour had is replaced.
            editor.putInt(mKeyColor, getColor());
            if (mKeyUseColor != null)
            {
                editor.putBoolean(mKeyUseColor, mUseColor.isChecked());
            }
            editor.apply();
            finish();
        });
    }

    private int getColor()
    {
        return Color.rgb(mRSeek.getProgress(), mGSeek.getProgress(), mBSeek.getProgress());
    }

    /**
     * A text colour is shown on the stored background, a background colour under the main text
     * colour. With the use flag off the parts cannot be moved.
     */
    private void showColor()
    {
        final int color = getColor();
        // The bars lock only when a use flag exists and is unchecked.
        final boolean enabled = mKeyUseColor == null || mUseColor.isChecked();
        mRSeek.setEnabled(enabled);
        mGSeek.setEnabled(enabled);
        mBSeek.setEnabled(enabled);
        mRText.setText(getString(R.string.r) + " " + mRSeek.getProgress());
        mGText.setText(getString(R.string.g) + " " + mGSeek.getProgress());
        mBText.setText(getString(R.string.b) + " " + mBSeek.getProgress());
        mSample.setText(String.format("#%06X", 0xFFFFFF & color));
        final String keyBackground = getString(R.string.key_background_color);
        final String keyText = getString(R.string.key_color);
        // The sample's other colour is read from preferences on each redraw, with
        // DefaultColorPrefs supplying it when nothing is stored.
        if (mType == TypeDialog.BACKGROUD.getValue())
        {
            mSample.setBackgroundColor(color);
            mSample.setTextColor(mPrefs.getInt(keyText, DefaultColorPrefs.getInt(this, keyText)));
        }
        else
        {
            mSample.setBackgroundColor(mPrefs.getInt(keyBackground, DefaultColorPrefs.getInt(this, keyBackground)));
            mSample.setTextColor(color);
        }
    }
}
