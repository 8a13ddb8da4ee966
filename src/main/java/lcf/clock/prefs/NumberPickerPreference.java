/*
 * Dialog preference that picks an integer within a styled min and max range, using plus and minus
 * buttons and a numeric text field. Holding a button starts a Timer that steps the value every 150
 * ms. Its TimerTask subclasses post each step to the main looper, where inc_value or dec_value
 * changes value and refreshes the field. Typed text updates value only when it parses and falls
 * within the range. The value is loaded from storage when the dialog opens and saved on a positive
 * close after the change listener accepts it.
 */
package lcf.clock.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Timer;
import java.util.TimerTask;

import lcf.clock.R;

public class NumberPickerPreference extends DialogPreference {
	
	public static final int DEFAULT_MIN_VALUE = 1;
    public static final int DEFAULT_MAX_VALUE = 100;
    public static final boolean DEFAULT_WRAP_SELECTOR_WHEEL = false;
    private int value;
    private final int minValue;
    private final int maxValue;
    private final boolean wrapSelectorWheel;
    /**
     * A single timer is shared by both buttons; it is replaced on each press and cancelled on
     * release and when the dialog closes.
     */
    private Timer mTimer = null;
    /**
     * A zero start delay makes the first step happen as soon as the button is pressed, followed by
     * one step every REPEAT_INTERVAL milliseconds.
     */
    private static final long START_DELAY = 0L;
    private static final long REPEAT_INTERVAL = 150L;
    
	private EditText mTextValue;
	
	public NumberPickerPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
       
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerPreference);
        try {
        	minValue = ta.getInteger(R.styleable.NumberPickerPreference_minValue, DEFAULT_MIN_VALUE); 
        	maxValue = ta.getInteger(R.styleable.NumberPickerPreference_maxValue, DEFAULT_MAX_VALUE);
            wrapSelectorWheel = ta.getBoolean(R.styleable.NumberPickerPreference_wrapSelectorWheel, DEFAULT_WRAP_SELECTOR_WHEEL);
        } finally {
            ta.recycle();
        }
    }
    
    private void display_value()
    {
    	mTextValue.setText(String.valueOf(value));
    }
    
    /**
     * At maxValue the value wraps to minValue only when wrapSelectorWheel is set; otherwise it
     * stays put. E.g. with range 1..100, 100 becomes 1 with wrapping and stays 100 without it.
     */
    private void inc_value()
    {
    	if (value < maxValue)
    		value++;
    	else if (wrapSelectorWheel)
    		value = minValue;
		
    	display_value();
    }
    
    /**
     * Mirror of inc_value: at minValue the value either wraps to maxValue or stays.
     */
    private void dec_value()
    {
    	if (value > minValue)
    		value--;
    	else if (wrapSelectorWheel)
    		value = maxValue;
		
    	display_value();
    }
    
    @Override
    protected View onCreateDialogView() {
    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;

    	Button button_inc = new Button(getContext());
    	button_inc.setLayoutParams(params);
    	button_inc.setText("  +  ");
    	// ACTION_DOWN starts a new Timer and ACTION_UP or ACTION_CANCEL cancels it, as does closing
    	// the dialog. Returning true consumes these events, so the pressed look is set by hand.
    	button_inc.setOnTouchListener((v, event) -> {
                 if (event.getAction() == MotionEvent.ACTION_DOWN) {
                     // Cancelling any running timer first keeps a second press from leaving two
                     // timers stepping the value at once.
                     if (mTimer != null) mTimer.cancel();
                     mTimer = new Timer();
                     mTimer.scheduleAtFixedRate(new RepeatInc(), START_DELAY, REPEAT_INTERVAL);
                     button_inc.setPressed(true);
                     return true;
                 } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                     mTimer.cancel();
                     button_inc.setPressed(false);
                     return true;
                 }
                return false;
    			 });
    	
    	Button button_dec = new Button(getContext());
    	button_dec.setLayoutParams(params);
    	button_dec.setText("  -  ");
    	button_dec.setOnTouchListener((v, event) -> {
                 if (event.getAction() == MotionEvent.ACTION_DOWN) {
                     if (mTimer != null) mTimer.cancel();
                     mTimer = new Timer();
                     mTimer.scheduleAtFixedRate(new RepeatDec(), START_DELAY, REPEAT_INTERVAL);
                     button_dec.setPressed(true);
                     return true;
                 } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                     mTimer.cancel();
                     button_dec.setPressed(false);
                     return true;
                 }
                return false;
    			 });

    	mTextValue = new EditText(getContext());
        mTextValue.setLayoutParams(params);
    	if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.CUPCAKE)
        {
    		mTextValue.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    	mTextValue.setSingleLine(true);
    	mTextValue.addTextChangedListener(new TextWatcher() {
			
			 public void afterTextChanged(Editable s) {}
			 
			 public void beforeTextChanged(CharSequence s, int start,
					 int count, int after) {}
			 
			 // Typed numbers outside minValue..maxValue leave value unchanged. E.g. with range
			 // 1..100, typing "150" passes through "1" and "15", which are stored, and then "150"
			 // is rejected, so 15 remains.
			 public void onTextChanged(CharSequence s, int start,
					 int before, int count) {
				 	try {
				 		int value_tmp = Integer.parseInt(s.toString());
				 		if (value_tmp >= minValue && value_tmp <= maxValue)
				 			value = Integer.parseInt(s.toString());
	            	} catch (Exception ex) {
			 		}
			 }
		});
    	
        LinearLayout layoutRoot = new LinearLayout(getContext());
        layoutRoot.setOrientation(LinearLayout.VERTICAL);
        layoutRoot.setGravity(Gravity.CENTER_HORIZONTAL);
    	layoutRoot.addView(button_inc);
    	layoutRoot.addView(mTextValue);
    	layoutRoot.addView(button_dec);
    	
    	return layoutRoot;
    }
    
    @Override
    protected void onBindDialogView(View view) {
    	super.onBindDialogView(view);
    	// Reloads the stored value each time the dialog opens, falling back to maxValue when
    	// nothing is stored.
    	value = getPersistedInt(maxValue);
    	display_value();
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
    	// Stops a repeat that may still be running if the dialog closes while a button is held.
    	if (mTimer != null) mTimer.cancel();
    	if (positiveResult) {
            if (callChangeListener(value)) {
                persistInt(value);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
    	// A default attribute that holds no value yields maxValue.
    	return a.getInt(index, maxValue);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    	// The default is parsed from its text; with no default the start value is 0.
    	int current = 0;
    	if (defaultValue != null)
    		current = Integer.parseInt(defaultValue.toString());
    	
    	if (restoreValue) {
            value = getPersistedInt(current);
        } else {
            value = current;
        }
    }
    
    /**
     * Runs on the Timer's background thread, so it posts the step to the main looper, where the
     * views may be updated.
     */
    class RepeatInc extends TimerTask {
        public void run() {
            new Handler(Looper.getMainLooper()).post(NumberPickerPreference.this::inc_value
            );
        }
    }
    
    class RepeatDec extends TimerTask {
        public void run() {
            new Handler(Looper.getMainLooper()).post(NumberPickerPreference.this::dec_value
            );
        }
    }
}
