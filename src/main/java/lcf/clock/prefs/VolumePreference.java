package lcf.clock.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import lcf.clock.R;
import lcf.clock.SoundPlay;

/**
 * Dialog preference holding a volume from 0 to 100. Every change of the seek bar plays a sample at
 * that volume on the configured channel.
 */
public class VolumePreference extends DialogPreference
{
   private final static long REPEAT_INTERVAL = 150L;  // milliseconds between repeated steps
   /**
    * A zero delay makes the first step happen as soon as a button is pressed.
    */
   private final static long START_DELAY = 0L;
   private int mValue;

   private SeekBar mSeekBar;
   private TextView mTextView;
   
   public static final int DEFAULT_VALUE = 50;
   private int mChannel;

   private Timer mTimer = null;

   @Override
   protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
   {
      int temp;

      // The XML default arrives here from onGetDefaultValue, so it is converted with toString and
      // then parsed.
      if(defaultValue != null)                     //if there is a default value
         temp = Integer.parseInt(defaultValue.toString());
      else
         temp = DEFAULT_VALUE;

      if(restoreValue == true)                    //if we are restoring the value
      {
         mValue = getPersistedInt(temp);
      }
      else                                        //if we are setting the value
         mValue = temp;
   }

   public VolumePreference(Context context, AttributeSet attrs)
   {
      this(context, attrs,android.R.attr.dialogPreferenceStyle);
   }

   public VolumePreference(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);

      readChannel(context);
   }

   private void readChannel(Context context)                           //read the sound channel used for playback
   {
      SharedPreferences defaultPrefs = PreferenceManager
              .getDefaultSharedPreferences(context);
      // The channel is stored as a string preference, and "0" is used when it is unset. A
      // non-numeric value makes the constructor throw NumberFormatException.
      mChannel = Integer.parseInt(defaultPrefs.getString(context.getString(R.string.key_sound_channel_notification), "0"));
   }

   /**
    * Values outside 0..100 are ignored, so holding a button stops at either end. This method does
    * not change mValue itself; onProgressChanged does when the bar moves.
    */
   private void setNewValue(int v)
   {
      if(v<0 || v>100) return;
      mSeekBar.setProgress(v);
   }
   /**
    * Each step starts from mValue, which is the last value the seek bar reported.
    */
   private void inc_value()
   {
      setNewValue(mValue + 1);
   }
   private void dec_value()
   {
      setNewValue(mValue-1);
   }
   
   /**
    * Timer tasks run on the timer's own thread. The step is posted to the main looper because
    * views may only be touched on the UI thread.
    */
   class RepeatInc extends TimerTask
   {
      public void run()
      {
         new Handler(Looper.getMainLooper()).post(()->inc_value());
      }
   }

   class RepeatDec extends TimerTask
   {
      public void run()
      {
         new Handler(Looper.getMainLooper()).post(()->dec_value());
      }
   }
   
   @Override
   protected View onCreateDialogView()
   {
      FrameLayout.LayoutParams params;
      LinearLayout layout;
      
      params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.CENTER_HORIZONTAL;

      
      final Button button_dec = new Button(getContext());
      button_dec.setLayoutParams(params);
      button_dec.setText("  -  ");
      // A touch listener is used instead of a click listener. A press starts a timer that steps
      // every REPEAT_INTERVAL ms (about 6-7 steps per second) until ACTION_UP or ACTION_CANCEL.
      // Returning true consumes the event, so the pressed state is set by hand.
      button_dec.setOnTouchListener((v, event) -> {
         if(event.getAction() == MotionEvent.ACTION_DOWN)
         {
            // Each press creates a new Timer, which ACTION_UP, ACTION_CANCEL or closing the dialog
            // cancels.
            if (mTimer != null) mTimer.cancel();
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(new RepeatDec(), START_DELAY, REPEAT_INTERVAL);
            button_dec.setPressed(true);
            return true;
         } else
         if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
         {
            mTimer.cancel();
            button_dec.setPressed(false);
            return true;
         }
         return false;
      });
      
      final Button button_inc = new Button(getContext());
      button_inc.setLayoutParams(params);
      button_inc.setText("  +  ");
      button_inc.setOnTouchListener((v, event) -> {
         if(event.getAction() == MotionEvent.ACTION_DOWN)
         {
            if (mTimer != null) mTimer.cancel();
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(new RepeatInc(), START_DELAY, REPEAT_INTERVAL);
            button_inc.setPressed(true);
            return true;
         } else
         if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
         {
            mTimer.cancel();
            button_inc.setPressed(false);
            return true;
         }
         return false;
      });

      // The max of 100 matches the range that setNewValue accepts.
      mSeekBar = new SeekBar(getContext());
      mSeekBar.setMax(100);
      mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
         public void onStopTrackingTouch(SeekBar v)
         {
            setNewValue(v.getProgress());
         }

         public void onStartTrackingTouch(SeekBar v)
         {
         }

         // This fires for drags, button steps and programmatic setProgress alike, so every change
         // updates the label, logs the value and plays a sound.
         public void onProgressChanged(SeekBar v, int progress, boolean byHuman)
         {
            mValue = v.getProgress();
            mTextView.setText(mValue+"%");
            Log.i("VolumePreference","volume = "+mValue);
            SoundPlay.Play(getContext(),mValue,mChannel);
         }
      });

      mTextView = new TextView(getContext());
      mTextView.setLayoutParams(params);
      mTextView.setText("");

      layout = new LinearLayout(getContext());
      layout.setOrientation(LinearLayout.HORIZONTAL);
      layout.setGravity(Gravity.END);
      layout.addView(button_dec);
      layout.addView(button_inc);

      LinearLayout layout2 = new LinearLayout(getContext());
      layout2.setOrientation(LinearLayout.VERTICAL);
      layout2.setGravity(Gravity.CENTER_HORIZONTAL);
      layout2.addView(mTextView);
      layout2.addView(mSeekBar);
      layout2.addView(layout);

      return layout2;
   }

   @Override
   protected void onBindDialogView(View v)
   {
      super.onBindDialogView(v);
      // Loads the stored value each time the dialog is shown. The new seek bar starts at 0, so a
      // stored 0 fires no change and is set here.
      mValue = getPersistedInt(DEFAULT_VALUE);
      mTextView.setText(mValue + "%");
      setNewValue(mValue);
   }

   @Override
   protected void onDialogClosed(boolean positiveResult)
   {
      if (mTimer != null) mTimer.cancel();
      // Cancelling leaves the persisted value unchanged, although mValue keeps the last shown
      // value.
      if(positiveResult)						//if the value returned should be saved
      {
         if(callChangeListener(mValue))		//if the new value should be saved
            persistInt(mValue);				//save the new value
      }
   }

   @Override
   protected Object onGetDefaultValue(TypedArray a, int index)
   {
      // Used when the XML declares a default value. It falls back to DEFAULT_VALUE (50).
      return a.getInt(index, DEFAULT_VALUE);			//returns the default value
   }

}
