/*
 * Dialog preference that stores a time of day as minutes since midnight, or -1 when the time
 * should come from the weather instead. The dialog holds a checkbox and a TimePicker, and both
 * report changes to set_value, which turns the current UI state into value. display_value does the
 * reverse when the dialog opens. The result is saved only on a positive close.
 */
package lcf.clock.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import lcf.clock.R;
import lcf.clock.Style;

public class TimePreference extends DialogPreference {
	
	private int type_pref = TypePrefs.TYPE_DEFAULT;
	/**
	 * Minutes since midnight, e.g. 7:30 is 450; any negative value means the weather checkbox is
	 * on.
	 */
	private int value = 0;
    
    private TimePicker mTimeValue;
    private CheckBox mUseWeather; 

    public TimePreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
       
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TimePreference);
        try {
            type_pref = ta.getInt(R.styleable.TimePreference_type_time_prefs, TypePrefs.TYPE_DEFAULT);
        } finally {
            ta.recycle();
        }
    }
    
    private void display_value()
    {
    	// Splits minutes back into hour and minute, e.g. 450 gives hour 7 and minute 30. A
    	// negative value checks the box and disables the picker instead.
    	if (value >= 0)
    	{
    		int value_hour = value/60;
        	int value_minute = value - (value_hour * 60);
        	// The hour and minute accessors changed name at API 23, so the form used is picked by
        	// the running version.
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mTimeValue.setCurrentHour(value_hour);
                mTimeValue.setCurrentMinute(value_minute);
            } else {

                mTimeValue.setHour(value_hour);
                mTimeValue.setMinute(value_minute);
            }
        	mUseWeather.setChecked(false);
        	mTimeValue.setEnabled(true);
    	}
    	else
    	{
    		mUseWeather.setChecked(true);
    		mTimeValue.setEnabled(false);
    	}
    }
    
    private static int getTime(TimePicker timePicker)
    {
    	int value_hour, value_minute;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			value_hour = timePicker.getCurrentHour();
			value_minute = timePicker.getCurrentMinute();
		} else {

			value_hour = timePicker.getHour();
			value_minute = timePicker.getMinute();
		}
		// Combines the picker's hour and minute into minutes since midnight, e.g. 7 and 30 give
		// 450.
		return (value_hour * 60)+value_minute;
    }
    
    private void set_value()
    {
    	// Unchecking the box reads the picker's current time into value at once, so value does not
    	// stay at -1.
    	if (mUseWeather.isChecked()) {
    		mTimeValue.setEnabled(false);
    		value = -1;
    	} else {
    		mTimeValue.setEnabled(true);
    		value = getTime(mTimeValue);
    	}
    }
    
    @Override
    protected View onCreateDialogView() {
    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;

        mUseWeather = new CheckBox(getContext());
    	mUseWeather.setLayoutParams(params);
    	mUseWeather.setText(R.string.time_from_weather);
        mUseWeather.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
        mUseWeather.setOnClickListener(v -> set_value());

        mTimeValue = new TimePicker(getContext());
        mTimeValue.setLayoutParams(params);
    	mTimeValue.setIs24HourView(Style.is24Hour(getContext()));
        // Picker changes, including those made by display_value, go through set_value, so value
        // tracks the picker while the box is unchecked.
        mTimeValue.setOnTimeChangedListener((timePicker, i, i1) -> set_value());

        LinearLayout layoutRoot = new LinearLayout(getContext());
        layoutRoot.setOrientation(LinearLayout.VERTICAL);
        layoutRoot.setGravity(Gravity.CENTER_HORIZONTAL);
        layoutRoot.addView(mUseWeather);
        layoutRoot.addView(mTimeValue);
    	
    	return layoutRoot;
    }
    
    @Override
    protected void onBindDialogView(View view) {
    	super.onBindDialogView(view);
    	// Reads the stored minutes each time the dialog opens, using 0 (midnight) when nothing is
    	// stored.
    	value = getPersistedInt(0);
    	display_value();
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
    	if (positiveResult) {
            // Saves the minutes, or -1 for the weather option, only when the dialog is closed with
            // a positive result.
            persistInt(value);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
    	return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    	int current = 0;
    	// The default is parsed from its text; with no default the start value is 0.
    	if (defaultValue != null)
    		current = Integer.parseInt(defaultValue.toString());
    	
    	if (restoreValue) {
            value = getPersistedInt(current);
        } else {
            value = current;
        }
    }

    /**
     * Values for the type_time_prefs attribute.
     */
    public static class TypePrefs {
        public static final int TYPE_DEFAULT = 0;
        public static final int TYPE_FROM_WEATHER = 1;
    }
}
