/*
 * Dialog preference that edits one number, stored either as an int or as a float depending on a
 * styled type attribute. The constructor reads the type, the number of decimal digits and whether
 * a sign is allowed. onSetInitialValue and onBindDialogView load the stored number into value_int
 * or value_float. The dialog's text field shows that number and parses each edit back into the
 * same field. onDialogClosed saves it after a positive close, once the change listener accepts it.
 */
package lcf.clock.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import lcf.clock.R;

/*
 * Preference for entering a signed or unsigned integer or float number.
 */

public class DigitalPreference  extends DialogPreference {
    /**
     * Only TYPE_DIGITAL selects the int path; every other value of type_pref is handled as a float
     * throughout.
     */
    private int type_pref = TypePrefs.TYPE_DIGITAL;
    /**
     * Number of decimals shown for float values; it is ignored for ints.
     */
    private int digits_pref = 2;
    private boolean signed_pref = true;
    private int value_int = 0;
    private float value_float = 0;
    
    private EditText mTextValue;

    public DigitalPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public DigitalPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
       
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DigitalPreference);
        try {
        	type_pref = ta.getInt(R.styleable.DigitalPreference_type_digital_prefs, TypePrefs.TYPE_DIGITAL); 
        	digits_pref = ta.getInt(R.styleable.DigitalPreference_digits, 2);
        	signed_pref = ta.getBoolean(R.styleable.DigitalPreference_signed, true);
        } finally {
            ta.recycle();
        }
    }
    
    /**
     * Formats with digits_pref decimals, e.g. 3.14159 with 2 digits gives "3.14". In locales that
     * use a decimal comma, the output "3,14" is turned back into "3.14" so that Float.parseFloat
     * in the text watcher can read it.
     */
    private void display_value()
    {
    	if (type_pref == TypePrefs.TYPE_DIGITAL)
    		mTextValue.setText(String.valueOf(value_int));
    	else
    		mTextValue.setText(String.format("%1."+digits_pref+"f", value_float).replace(",", "."));
    }
    
    @Override
    protected View onCreateDialogView() {
    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;

    	mTextValue = new EditText(getContext());
        mTextValue.setLayoutParams(params);
    	// Input types are applied only from API 3 onward; the decimal flag is added only for
    	// floats, and the signed flag only when signed_pref is set.
    	if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.CUPCAKE)
        {
        	int input_type = InputType.TYPE_CLASS_NUMBER;
        	if (type_pref == TypePrefs.TYPE_FLOAT)
        		input_type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        	if (signed_pref)
        		input_type |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        	mTextValue.setInputType(input_type);
        }
    	mTextValue.setSingleLine(true);
    	mTextValue.addTextChangedListener(new TextWatcher() {
			
			 public void afterTextChanged(Editable s) {}
			 
			 public void beforeTextChanged(CharSequence s, int start,
					 int count, int after) {}
			 
			 // Each edit is parsed into the field for the current type. Text that fails to parse,
			 // such as an empty field or a lone "-", is ignored, so the last parseable value is
			 // kept and is the one that gets saved.
			 public void onTextChanged(CharSequence s, int start,
					 int before, int count) {
				 	try {
				 		if (type_pref == TypePrefs.TYPE_DIGITAL)
				 			value_int = Integer.parseInt(s.toString());
				 		else
				 			value_float = Float.parseFloat(s.toString());
		            } catch (Exception ex) {
		            }
			 }
		});
    	
        LinearLayout layoutRoot = new LinearLayout(getContext());
        layoutRoot.setOrientation(LinearLayout.VERTICAL);
        layoutRoot.setGravity(Gravity.CENTER_HORIZONTAL);
        layoutRoot.addView(mTextValue);
    	
    	return layoutRoot;
    }
    
    @Override
    protected void onBindDialogView(View view) {
    	// Reloads the stored number each time the dialog opens, using 0 when nothing is stored, so
    	// edits left from an earlier cancelled dialog are replaced.
    	super.onBindDialogView(view);
    	if (type_pref == TypePrefs.TYPE_DIGITAL)
    		value_int = getPersistedInt(0);
    	else
    		value_float = getPersistedFloat(0);
    	display_value();
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
    	// Saves only on a positive close and only when the change listener returns true; otherwise
    	// the stored value stays as it was.
    	if (positiveResult) {
    		if (type_pref == TypePrefs.TYPE_DIGITAL)
    		{
    			if (callChangeListener(value_int)) {
    				persistInt(value_int);
    			}
    		}
    		else
    		{
    			if (callChangeListener(value_float)) {
    				persistFloat(value_float);
    			}
    		}
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
    	boolean _int = true, _float = true;
    	int int_value = 0;
    	float float_value = 0;
    	// Tries the default attribute as an int first; e.g. a default of 5 returns Integer 5 and
    	// also sets value_int. If both reads throw, 0 is returned.
    	try {
    		int_value = a.getInt(index, 0);
    		value_int = int_value;
    	} catch (Exception e) {
    		_int = false;
    	}
    	// Fall back to a float default only when the value is not an integer
    	if (!_int) {
    		try {
    			float_value = a.getFloat(index, 0);
    			value_float = float_value;
    		} catch (Exception e) {
    			_float = false;
    		}
    	}
    	if (_int)
    		return int_value;
    	if (_float)
    		return float_value;
    	return 0;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    	if (type_pref == TypePrefs.TYPE_DIGITAL)
    	{
    		int current = 0;
    		// The default arrives as an Object and is parsed from its text; with no default the
    		// start value is 0.
    		if (defaultValue != null)
    			current = Integer.parseInt(defaultValue.toString());
    		
    		// A stored value is read with the default as fallback. If that read throws, for
    		// instance because the key holds another type, the default is used and written over
    		// it.
    		if (restoreValue) {
    			try {
    				Log.d("SharedPrefs", "Name prefs=(" + getKey() + ")");
    				value_int = getPersistedInt(current);
    			}
    			catch (Exception ex){
    				value_int = current;
    				persistInt(current);
    			}
    		} else {
    			value_int = current;
    		}
    	}
    	else
    	{
    		float current = 0;
    		if (defaultValue != null)
    			current = Float.parseFloat(defaultValue.toString());
    		
    		if (restoreValue) {
    			try {
    				Log.d("SharedPrefs", "Name prefs=(" + getKey() + ")");
    				value_float = getPersistedFloat(current);
    			}
    			catch (Exception ex){
    				value_float = current;
    				persistFloat(current);
    			}
    		} else {
    			value_float = current;
    		}
    	}
    }

    /**
     * Values for the type_digital_prefs attribute: 0 stores an int and 1 stores a float.
     */
    public static class TypePrefs {
        public static final int TYPE_DIGITAL = 0;
        public static final int TYPE_FLOAT = 1;
    }
}
