/*
 * Drives the clock face off the main-thread Handler: run updates once, then posts itself again at
 * the next half-second boundary. Each update sets the hour, minute and second text on
 * mParam.mTimeView and picks the delimiter from the dot mode. It plays the hour sound once when
 * the hour changes, and calls the date-changed callback when the day of year changes. start copies
 * the parameters and resets that state, and stop removes the pending post; after stop nothing runs
 * until the next start.
 */
package lcf.clock;

import android.os.Handler;

import java.util.Calendar;

/**
 * The per-second updater: twice a second it sets the clock's text, plays the hour message when the
 * hour turns at an enabled hour, and runs mDateChangedRunnable when the date turns.
 */
class TimeViewUpdater implements Runnable {

	private static final String DELIMITER = ":";
	/**
	 * Delay between updates in milliseconds, which is half a second.
	 */
	private static final int TICK = 500;

	private final Handler mHandler = new Handler();
	final TimeViewUpdaterParam mParam = new TimeViewUpdaterParam();
	final DecodedTime mDecodedTime = new DecodedTime();
	/**
	 * -1 never equals a real day of year, so the first update always runs mDateChangedRunnable.
	 */
	private int mDay = -1;
	private String mDotMode = "";
	private boolean mSeconds = true;

	/**
	 * dotMode is a key_dot value (value_dot_no, _flash, _flash_sec or _perm).
	 */
	public void start(TimeViewUpdaterParam param, String dotMode, boolean seconds) {
		mParam.Set(param);
		mDotMode = dotMode;
		mSeconds = seconds;
		// Resetting both makes a restart behave like a first start: the date callback fires once,
		// and no hour sound plays.
		mDay = -1;
		mDecodedTime.mSecond = 0;
		// Drops any pending post before running, so two start calls never leave two chains of
		// updates.
		mHandler.removeCallbacks(this);
		run();
	}

	public void stop() {
		mHandler.removeCallbacks(this);
	}

	@Override
	public void run() {
		long now = System.currentTimeMillis();
		update(now);
		// Aligns the next run to the next multiple of TICK. For example, if now ends in ...1730
		// the delay is 270 ms and the next run lands at ...2000.
		mHandler.postDelayed(this, TICK - now % TICK);
	}

	void update(long now) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		// Whole seconds since the epoch. With two ticks a second, the block below runs only on the
		// tick that starts a new second.
		long second = now / 1000;

		if (second != mDecodedTime.mSecond) {
			// The first tick only records the hour, so starting the clock plays nothing.
			if (mDecodedTime.mSecond != 0 && hour != mDecodedTime.mHour
					&& mParam.mEnableMessage && mParam.mEnabledHour[hour])
				SoundPlay.Play(mParam.mContext, mParam.mVolume, mParam.mChannel);
			mDecodedTime.mSecond = second;
			mDecodedTime.mHour = hour;
		}

		// Compared against the day of year alone, so a change of day always triggers even when the
		// year rolls over.
		if (c.get(Calendar.DAY_OF_YEAR) != mDay) {
			mDay = c.get(Calendar.DAY_OF_YEAR);
			if (mParam.mDateChangedRunnable != null)
				mParam.mDateChangedRunnable.run();
		}

		int h = hour;
		if (!Style.is24Hour(mParam.mContext)) {
			h = h % 12;
			if (h == 0)
				h = 12;
		}
		String delimiter = DELIMITER;
		// With no dots the delimiter is empty. Flash shows the colon on even seconds. Flash_sec
		// shows it in the first half of every second. Any other value, such as the permanent mode,
		// keeps ":".
		if (mDotMode.equals(mParam.mContext.getString(R.string.value_dot_no)))
			delimiter = "";
		else if (mDotMode.equals(mParam.mContext.getString(R.string.value_dot_flash)))
			delimiter = second % 2 == 0 ? DELIMITER : "";
		else if (mDotMode.equals(mParam.mContext.getString(R.string.value_dot_flash_sec)))
			delimiter = now % 1000 < TICK ? DELIMITER : "";

		// Runs on every tick, so a change to mSeconds through start shows at once.
		mParam.mTimeView.setSecondVisible(mSeconds);
		mParam.mTimeView.setText(String.format("%02d", h), delimiter,
				String.format("%02d", c.get(Calendar.MINUTE)), String.format("%02d", c.get(Calendar.SECOND)));
	}
}
