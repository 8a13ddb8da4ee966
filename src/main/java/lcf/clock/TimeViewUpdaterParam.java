/*
 * Holds the settings for updating the clock view and for the hourly message: volume, channel, and
 * which of the 24 hours are enabled.
 */
package lcf.clock;

import android.content.Context;

import lcf.clock.prefs.VolumePreference;

public class TimeViewUpdaterParam {
    public MainClockView mTimeView;
    public Runnable mDateChangedRunnable;

    public Context mContext;
    public int mVolume = VolumePreference.DEFAULT_VALUE;
    public int mChannel = 0;
    public boolean mEnableMessage = false;
    public boolean[] mEnabledHour = {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};

    public void Set(TimeViewUpdaterParam Param){
        mTimeView = Param.mTimeView;
        mDateChangedRunnable = Param.mDateChangedRunnable;
        mContext = Param.mContext;
        mVolume = Param.mVolume;
        mChannel = Param.mChannel;
        mEnableMessage = Param.mEnableMessage;
        // The hour flags are copied into this object's own 24-slot array, so later changes to
        // Param's array do not reach it.
        System.arraycopy( Param.mEnabledHour, 0, mEnabledHour, 0, mEnabledHour.length);
    }
}
