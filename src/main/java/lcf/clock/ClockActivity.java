/*
 * Runs a full-screen clock that shows the time, date, next alarm, weather and battery state, with
 * brightness control and file-based customisation. onCreate finds the views and loads shared
 * helpers and the stored pressure history. Each onResume reloads every preference into the static
 * Colors, Fonts and WeatherParam holders, starts the time updater and registers the battery
 * receiver, then posts a one-minute loop that refreshes the alarm, brightness and weather; onPause
 * undoes all three. Weather results come back through a callback that reads the shared weather
 * under Critical's semaphore and refills the views. Any change to content or sizes ends in
 * relayout, which forces resize to recompute every view's size on the next measure.
 */
package lcf.clock;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lcf.clock.backup.Backup;
import lcf.clock.backup.Files;
import lcf.clock.backup.Zip;
import lcf.clock.prefs.AppPreferences;
import lcf.clock.prefs.ColorDialog;
import lcf.clock.prefs.Preference;
import lcf.clock.prefs.VolumePreference;
import lcf.weather.AllWeather;
import lcf.weather.Weather;
import lcf.weather.WeatherMain;
import lcf.weather.WeatherUnits;
import lcf.weather.WorkerParam;

/**
 * The clock screen: builds the views, loads the settings into the shared classes and sets the
 * updaters going.
 */
public class ClockActivity extends FragmentActivity implements OpenFileDialog.OpenFileDialogListener {

	/**
	 * Subfolder name handed to Backup when saving a full or public backup.
	 */
	private static final String BACKUP_FOLDER = "Clock";
	/**
	 * Directory under getFilesDir() that holds an unpacked icon pack; WeatherParam.IconFolder is
	 * built from it with a trailing slash.
	 */
	private static final String ICON_DIR = "ICONS";
	/**
	 * Name in getFilesDir() of the copied background image; loadSettings shows it only while the
	 * file exists.
	 */
	private static final String BACKGROUND_FILE = "background";
	/**
	 * Name in getFilesDir() of the copied hourly chime sound, whose full path is published through
	 * SoundPlay.HourMessageSoundFileName.
	 */
	private static final String SOUND_FILE = "hour_message";
	/**
	 * Three hours in milliseconds (10,800,000); showWeather adds the update interval to it before
	 * treating the weather as stale.
	 */
	private static final long WEATHER_EXPIRED_TIME = 3 * 3600000L;
	/**
	 * Delay of mPeriodicRunnable: one minute between alarm, brightness and weather checks.
	 */
	private static final int PERIOD = 60000;
	/**
	 * Indexed by the key_type_date preference; updateDate falls back to index 0 when the stored
	 * type is past the end.
	 */
	private static final String[] DATE_FORMATS = {"EEEE, d MMMM yyyy", "dd.MM.yyyy, EEEE", "dd.MM.yy", "EE, d MMM"};

	/**
	 * Raw preferences, used for writes and for ColorDialog; reads go through mPrefs, which wraps
	 * the same store.
	 */
	private SharedPreferences mShared;
	private AppPreferences mPrefs;
	private final Handler mHandler = new Handler();
	/**
	 * Drives the time view; started in onResume and stopped in onPause.
	 */
	final TimeViewUpdater mTimeUpdater = new TimeViewUpdater();
	/**
	 * Brightness settings filled by loadBrightness; its mLayout is the black overlay that
	 * setBrightness tints in the alternate mode.
	 */
	final SheduleBrightnessData mBrightnessData = new SheduleBrightnessData();
	/**
	 * Null for manual or system brightness; Shedule or Camera makes each periodic tick recompute
	 * the brightness.
	 */
	TypeBrightnessChange mTypeBrightnessChange = null;
	/**
	 * Settings for the weather worker, refreshed by loadWeatherParam and passed on every
	 * WeatherMain.update call.
	 */
	private final WorkerParam mWorkerParam = new WorkerParam();

	private MainLayout mMainLayout;
	private MainClockView mClockView;
	private MainTextView mDateView;
	private MainTextView mAlarmView;
	private WeatherView mWeatherNow;
	private MainTextView mTemperatureView;
	/**
	 * Hourly forecast slots; showWeather fills slot i with the hour (i + 1) intervals ahead.
	 */
	private final WeatherView[] mWeatherSlots = new WeatherView[4];
	/**
	 * Daily forecast slots, filled with today and later days in list order; unused slots are
	 * cleared.
	 */
	private final WeatherView[] mWeekSlots = new WeatherView[8];
	private ProgressBar mBatteryBar;
	private ClockSettingLayout mSettingClock;
	private ClockSettingLayout mSettingScreen;
	private ImageView mBackgroundView;

	/**
	 * Clock width as a percentage of the screen width, kept between 10 and 100 by the size
	 * buttons.
	 */
	private int mClockWidth;
	private float mHeightCoef;
	/**
	 * Clock adjustments: mHeightCoef and mShift go to the clock view, mWidthAdd and mHeightAdd are
	 * added to the measured screen size in resize.
	 */
	private int mShift;
	private int mWidthAdd;
	private int mHeightAdd;
	/**
	 * Charge in percent and plug state, written by mBatteryReceiver and read by showBattery.
	 */
	private int mBatteryLevel = 100;
	private boolean mPlugged = false;
	/**
	 * Size that resize last handled; -1 makes the next measure recompute everything, which is how
	 * relayout forces a resize.
	 */
	private int mLastWidth = -1;
	private int mLastHeight = -1;

	/**
	 * Handed to the time updater so the date line and alarm refresh when it posts this runnable.
	 */
	private final Runnable mDateChangedRunnable = new Runnable() {
		@Override
		public void run() {
			updateDate();
		}
	};

	/**
	 * Reposts itself every PERIOD until onPause removes it; weather is not forced, so
	 * WeatherMain.update decides whether a download is due.
	 */
	private final Runnable mPeriodicRunnable = new Runnable() {
		@Override
		public void run() {
			updateAlarm();
			updateBrightness(Style.getMinsForTime(new Date()));
			updateWeather(false);
			mHandler.postDelayed(this, PERIOD);
		}
	};

	/**
	 * Set as the worker's callback in loadWeatherParam, so finished weather updates redraw the
	 * weather views.
	 */
	private final Runnable mWeatherCallback = new Runnable() {
		@Override
		public void run() {
			showWeather();
		}
	};

	private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			// Turns level into a percentage of scale; a missing or zero scale counts as 100.
			// Example: level 45 with scale 50 gives 45 * 100 / 50 = 90.
			mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / (scale > 0 ? scale : 100);
			mPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
			showBattery();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clock);

		// The shared helpers are set up before any preference is read, and the pressure history
		// loads only after mPrefs exists, because it reads its stored entries.
		BitmapCollection.Init(getResources());
		Fonts.Init(this);
		PressureData.Init();
		mShared = PreferenceManager.getDefaultSharedPreferences(this);
		mPrefs = new AppPreferences(this, mShared);
		loadPressureHistory();

		mMainLayout = findViewById(R.id.rootView);
		mClockView = findViewById(R.id.timeView);
		mDateView = findViewById(R.id.date1);
		mAlarmView = findViewById(R.id.alarm1);
		mAlarmView.setNameBitmap1(BitmapNames.Alarm);
		mWeatherNow = findViewById(R.id.weatherNow);
		mTemperatureView = findViewById(R.id.temperature);
		int[] slots = {R.id.weatherSlot1, R.id.weatherSlot2, R.id.weatherSlot3, R.id.weatherSlot4};
		for (int i = 0; i < slots.length; i++)
			mWeatherSlots[i] = findViewById(slots[i]);
		int[] week = {R.id.weatherWeekSlot1, R.id.weatherWeekSlot2, R.id.weatherWeekSlot3, R.id.weatherWeekSlot4,
				R.id.weatherWeekSlot5, R.id.weatherWeekSlot6, R.id.weatherWeekSlot7, R.id.weatherWeekSlot8};
		for (int i = 0; i < week.length; i++)
			mWeekSlots[i] = findViewById(week[i]);
		mBatteryBar = findViewById(R.id.batteryProgressBar);
		mSettingClock = findViewById(R.id.layoutSettingClock);
		mSettingScreen = findViewById(R.id.layoutSettingScreen);
		mBackgroundView = findViewById(R.id.background_view);
		// The overlay view that setBrightness tints black in the alternate brightness mode.
		mBrightnessData.mLayout = findViewById(R.id.blackout_view);

		// Every measure of the root layout goes through resize, which returns early while the size
		// is unchanged.
		mMainLayout.setOnMeasureListener(new MainOnMeasureListener() {
			@Override
			public void OnMeasure(int w, int h) {
				resize(w, h);
			}
		});

		int[] buttons = {R.id.buttonDecWidthClock, R.id.buttonIncWidthClock, R.id.buttonDecHeightClock,
				R.id.buttonIncHeightClock, R.id.buttonDecShiftClock, R.id.buttonIncShiftClock,
				R.id.buttonDecWidthScreen, R.id.buttonIncWidthScreen, R.id.buttonResetWidthScreen,
				R.id.buttonDecHeightScreen, R.id.buttonIncHeightScreen, R.id.buttonResetHeightScreen};
		// All twelve size buttons share one listener that tells them apart by view id.
		for (int id : buttons)
			findViewById(id).setOnClickListener(mSizeButtonListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Settings load first, so colours, fonts and weather parameters are current before the
		// updaters below start using them.
		loadSettings();

		TimeViewUpdaterParam param = new TimeViewUpdaterParam();
		param.mTimeView = mClockView;
		param.mDateChangedRunnable = mDateChangedRunnable;
		param.mContext = this;
		param.mVolume = mPrefs.getInt(R.string.key_volume_sound_notification, VolumePreference.DEFAULT_VALUE);
		param.mChannel = Integer.parseInt(mPrefs.getString(R.string.key_sound_channel_notification, "0"));
		param.mEnableMessage = mPrefs.getBoolean(R.string.key_enable_hocal_notification, false);
		// One enable flag per hour of the day, stored under the hour-notification key followed by
		// the hour 0 to 23.
		for (int i = 0; i < 24; i++)
			param.mEnabledHour[i] = mPrefs.getBoolean(getString(R.string.key_hour_notification_) + i, false);
		mTimeUpdater.start(param, mPrefs.getString(R.string.key_dot, getString(R.string.value_dot_flash)),
				mPrefs.getBoolean(R.string.key_seconds, true));

		// The battery intent is sticky, so registerReceiver returns the last state at once;
		// feeding it to the receiver shows the battery before the next broadcast.
		Intent battery = registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery != null)
			mBatteryReceiver.onReceive(this, battery);

		WeatherMain.update(mWorkerParam, false);
		// The first run is immediate; the runnable then repeats every minute.
		mHandler.post(mPeriodicRunnable);
	}

	@Override
	protected void onPause() {
		// Undoes the three things onResume starts, so no updater, loop or receiver outlives the
		// visible activity.
		mTimeUpdater.stop();
		mHandler.removeCallbacks(mPeriodicRunnable);
		unregisterReceiver(mBatteryReceiver);
		super.onPause();
	}

	private int prefColor(int key) {
		// Reads a colour, defaulting to the value DefaultColorPrefs holds for the same key name.
		return mPrefs.getInt(key, DefaultColorPrefs.getInt(this, getString(key)));
	}

	private boolean useColor(int key) {
		// Whether the separate colour for this element is switched on; when it is off,
		// loadSettings falls back to a more general colour.
		return ColorDialog.getUseColorBool(this, mShared, getString(key));
	}

	/**
	 * Reads every setting the screen shows into the shared classes and the views; runs on each
	 * resume, so changes made on the settings screen take effect when the clock returns.
	 */
	private void loadSettings() {
		// Text colour is read first because most other colours fall back to it.
		Colors.TextColor = prefColor(R.string.key_color);
		Colors.BackgroundColor = prefColor(R.string.key_background_color);
		Colors.ClockColor = useColor(R.string.key_use_clock_color) ? prefColor(R.string.key_clock_color) : Colors.TextColor;
		Colors.DateColor = useColor(R.string.key_use_date_color) ? prefColor(R.string.key_date_color) : Colors.TextColor;
		Colors.TemperatureColor = useColor(R.string.key_use_temperature_color) ? prefColor(R.string.key_temperature_color) : Colors.TextColor;
		// The negative temperature falls back to the temperature colour, which may itself already
		// have fallen back to the text colour.
		Colors.NegativeTemperatureColor = useColor(R.string.key_use_color_negative_temperature) ? prefColor(R.string.key_color_negative_temperature) : Colors.TemperatureColor;
		Colors.WeatherColor = useColor(R.string.key_use_weather_color) ? prefColor(R.string.key_weather_color) : Colors.TextColor;
		Colors.WeatherDescribeColor = useColor(R.string.key_use_weather_describe_color) ? prefColor(R.string.key_weather_describe_color) : Colors.TextColor;
		Colors.PressureWarningColor = useColor(R.string.key_use_pressure_warning_color) ? prefColor(R.string.key_pressure_warning_color) : Colors.WeatherColor;
		Colors.PrecipitationColor = prefColor(R.string.key_color_indicator_probability_precipitation);
		Colors.GMI_Low_Color = prefColor(R.string.key_color_indicator_gmi_low);
		Colors.GMI_Height_Color = prefColor(R.string.key_color_indicator_gmi_height);
		Colors.BatteryIconColor = useColor(R.string.key_use_battery_icon_color) ? prefColor(R.string.key_battery_icon_color) : Colors.TextColor;
		Colors.BatteryChargeIconColor = useColor(R.string.key_use_battery_charge_icon_color) ? prefColor(R.string.key_battery_charge_icon_color) : Colors.BatteryIconColor;

		Fonts.setFontClock(Integer.parseInt(mPrefs.getString(R.string.key_type_font_clock, "0")));
		Fonts.setFontDate(Integer.parseInt(mPrefs.getString(R.string.key_type_font_date, "0")));
		Fonts.setFontTemperature(Integer.parseInt(mPrefs.getString(R.string.key_type_font_temperature, "0")));
		Fonts.setFontWeather(Integer.parseInt(mPrefs.getString(R.string.key_type_font_weather, "0")));
		Fonts.setFontWeatherDescribe(Integer.parseInt(mPrefs.getString(R.string.key_type_font_weather_describe, "0")));

		// A stored -1 is the platform's unspecified orientation, leaving rotation to the system.
		setRequestedOrientation(Integer.parseInt(mPrefs.getString(R.string.key_orientation, "-1")));

		mClockView.setTypeface(Fonts.FontClock);
		mClockView.setTextColor(Colors.ClockColor);
		mDateView.setTypeface(Fonts.FontDate);
		mDateView.setTextColor(Colors.DateColor);
		mAlarmView.setTypeface(Fonts.FontDate);
		mAlarmView.setTextColor(Colors.DateColor);
		mAlarmView.setIconColor(Colors.DateColor);
		mTemperatureView.setTypeface(Fonts.FontTemperature);
		mMainLayout.setColor(Colors.TextColor);
		mClockWidth = mPrefs.getMaxClockWidth();
		mHeightCoef = mPrefs.getFloat(R.string.key_font_clock_height_coef_float, 1.0f);
		mShift = mPrefs.getInt(R.string.key_font_clock_shift, 0);
		mWidthAdd = mPrefs.getInt(R.string.key_screen_width_add_int, 0);
		mHeightAdd = mPrefs.getInt(R.string.key_screen_height_add_int, 0);

		File background = new File(getFilesDir(), BACKGROUND_FILE);
		findViewById(R.id.root).setBackgroundColor(Colors.BackgroundColor);
		// The image is decoded on every settings load; with no file the view's drawable is cleared
		// so the background colour shows through.
		if (background.exists())
			mBackgroundView.setImageBitmap(BitmapFactory.decodeFile(background.getAbsolutePath()));
		else
			mBackgroundView.setImageDrawable(null);
		SoundPlay.HourMessageSoundFileName = new File(getFilesDir(), SOUND_FILE).getAbsolutePath();

		loadBrightness();
		loadWeatherParam();
		// Refreshes the date text and then redraws the weather with the new colours and
		// parameters.
		updateDate();
		showWeather();
	}

	private void loadBrightness() {
		String mode = mPrefs.getString(R.string.key_brightness, getString(R.string.value_brightness_system));
		SheduleBrightnessData d = mBrightnessData;
		d.mUseAlternateBrightness = mPrefs.getBoolean(R.string.key_use_alternate_brightness, false);
		// -1, the default, means no fixed time: the schedule then takes the sunrise or sunset that
		// showWeather stored from the weather.
		d.mStartDayTime = mPrefs.getInt(R.string.key_day_shedule, -1);
		d.mStartNightTime = mPrefs.getInt(R.string.key_nightly_shedule, -1);
		d.mStartDayTimeUseWeather = d.mStartDayTime < 0;
		d.mStartNightTimeUseWeather = d.mStartNightTime < 0;
		d.mDayValue = mPrefs.getInt(R.string.key_day_brightness_value, 50);
		d.mNightlyValue = mPrefs.getInt(R.string.key_nightly_brightness_value, 50);
		d.mMinBrightness = mPrefs.getInt(R.string.key_min_brightness_value, 2);
		d.mMaxBrightness = mPrefs.getInt(R.string.key_max_brightness_value, 100);
		d.mTypeBrightnessLimit = Integer.parseInt(mPrefs.getString(R.string.key_type_brightness_limit, "0"));

		// Reset first so that switching to manual or system brightness stops the periodic changes
		// of the previous mode.
		mTypeBrightnessChange = null;
		if (mode.equals(getString(R.string.value_brightness_manual)))
			setBrightness(mPrefs.getInt(R.string.key_manual_brightness_value, 50));
		else if (mode.equals(getString(R.string.value_brightness_shedule)))
			mTypeBrightnessChange = TypeBrightnessChange.Shedule;
		else if (mode.equals(getString(R.string.value_brightness_camera)))
			mTypeBrightnessChange = TypeBrightnessChange.Camera;
		else
			setBrightness(-1);
	}

	/**
	 * value 0..100; -1 leaves the brightness to the system. With the alternate mode the black
	 * overlay dims the screen instead of the window's brightness.
	 */
	void setBrightness(int value) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		if (value >= 0 && mBrightnessData.mUseAlternateBrightness) {
			lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			// The window brightness goes back to the system and the overlay's alpha rises as the
			// value falls. Example: value 30 gives alpha 70 * 255 / 100 = 178.
			mBrightnessData.mLayout.setBackgroundColor(Color.argb((100 - value) * 255 / 100, 0, 0, 0));
		} else {
			// Value 50 becomes a window brightness of 0.5; the overlay is cleared so that no
			// dimming stays from the alternate mode.
			lp.screenBrightness = value >= 0 ? value / 100.0f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			mBrightnessData.mLayout.setBackgroundColor(Color.TRANSPARENT);
		}
		getWindow().setAttributes(lp);
	}

	/**
	 * mins is the minute of the day. The schedule's day runs from its start (or the weather's
	 * sunrise) to the night's start (or the sunset).
	 */
	void updateBrightness(int mins) {
		SheduleBrightnessData d = mBrightnessData;
		if (mTypeBrightnessChange == TypeBrightnessChange.Shedule) {
			int day = d.mStartDayTimeUseWeather ? mPrefs.getInt(R.string.key_sunrise_value, -1) : d.mStartDayTime;
			int night = d.mStartNightTimeUseWeather ? mPrefs.getInt(R.string.key_sunset_value, -1) : d.mStartNightTime;
			// When day comes before night, day is the span between them; otherwise the day wraps
			// past midnight. Example: day 420, night 1320 and mins 600 is day; day 1320, night 420
			// and mins 100 is also day. With both times unknown (-1) every minute counts as night.
			boolean isDay = day <= night ? (day <= mins && mins < night) : (mins >= day || mins < night);
			setBrightness(isDay ? d.mDayValue : d.mNightlyValue);
		} else if (mTypeBrightnessChange == TypeBrightnessChange.Camera) {
			// This opens the camera and returns; the brightness is set later, from the first
			// preview frame.
			measureCameraBrightness();
		}
	}

	private void measureCameraBrightness() {
		// Camera 0 is used unless a front-facing camera exists; with several front cameras the
		// last one found wins.
		int id = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				id = i;
		}
		try {
			final Camera camera = Camera.open(id);
			// A preview texture is set here because no on-screen preview view is used; frames
			// still arrive through the callback.
			camera.setPreviewTexture(new SurfaceTexture(0));
			camera.setPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera cam) {
					Camera.Size size = cam.getParameters().getPreviewSize();
					// Only the first width × height bytes are summed, which in the default preview
					// format are the luminance plane; the average is 0..255.
					int count = Math.min(data.length, size.width * size.height);
					long sum = 0;
					for (int i = 0; i < count; i++)
						sum += data[i] & 0xFF;
					// After one frame the callback is removed and the camera stopped and released,
					// so each measurement takes a single frame.
					cam.setPreviewCallback(null);
					cam.stopPreview();
					cam.release();
					// An empty frame counts as luminance 0, which maps to the minimum brightness.
					setBrightness(cameraBrightness(count > 0 ? (int) (sum / count) : 0));
				}
			});
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps a luminance 0..255 into min..max: type 0 cuts the linear value at the limits, type 1
	 * scales the whole range into them.
	 */
	int cameraBrightness(int luminance) {
		SheduleBrightnessData d = mBrightnessData;
		if (d.mTypeBrightnessLimit == 1)
			return d.mMinBrightness + luminance * (d.mMaxBrightness - d.mMinBrightness) / 255;
		// Example with min 2 and max 100: luminance 128 gives 12800 / 255 = 50; luminance 0 gives
		// 0, raised to 2.
		return Math.max(d.mMinBrightness, Math.min(d.mMaxBrightness, luminance * 100 / 255));
	}

	private void loadWeatherParam() {
		WeatherParam.SourceWeather = Integer.parseInt(mPrefs.getString(R.string.key_source_weather, WeatherParam.SourcesWeather.OPENWEATHER.value_string()));
		WeatherParam.APIkey = mPrefs.getString(R.string.key_api_key, "");
		WeatherParam.UserOpenWeatherLink = mPrefs.getString(R.string.key_user_openweather_link, "");
		WeatherParam.UserSensorsLink = mPrefs.getString(R.string.key_user_sensors_link, "");
		WeatherParam.ForecaLand = mPrefs.getString(R.string.key_foreca_land, "");
		WeatherParam.ForecaCity = mPrefs.getString(R.string.key_foreca_city, "");
		WeatherParam.ForecaPoint = mPrefs.getString(R.string.key_foreca_point, "");
		// This source is used only when it is selected and has either an API key or a user link.
		WeatherParam.UseOpenWeather = WeatherParam.SourceWeather == WeatherParam.SourcesWeather.OPENWEATHER.getValue()
				&& (WeatherParam.APIkey.length() > 0 || WeatherParam.UserOpenWeatherLink.length() > 0);
		// This source is used only when it is selected and a city is set.
		WeatherParam.UseForeca = WeatherParam.SourceWeather == WeatherParam.SourcesWeather.FORECA.getValue()
				&& WeatherParam.ForecaCity.length() > 0;
		// Manual coordinates take precedence over the ones stored for the chosen city.
		if (mPrefs.getBoolean(R.string.key_use_manual_coordinates, false)) {
			WeatherParam.Lat = mPrefs.getFloat(R.string.key_manual_lat_float, 0.0f);
			WeatherParam.Lon = mPrefs.getFloat(R.string.key_manual_lon_float, 0.0f);
		} else {
			WeatherParam.Lat = mPrefs.getFloat(R.string.key_city_lat, 0.0f);
			WeatherParam.Lon = mPrefs.getFloat(R.string.key_city_lon, 0.0f);
		}
		WeatherParam.UseNarodMonTemperature = mPrefs.getBoolean(R.string.key_use_narod_mon_temperature, false);
		WeatherParam.NarodMonTemperatureID = mPrefs.getString(R.string.key_narod_mon_temperature_sensor_id, "");
		WeatherParam.UseNarodMonPressure = mPrefs.getBoolean(R.string.key_use_narod_mon_pressure, false);
		WeatherParam.NarodMonPressureID = mPrefs.getString(R.string.key_narod_mon_pressure_sensor_id, "");
		WeatherParam.NarodMonAPIkey = mPrefs.getString(R.string.key_narod_mon_key, "");
		WeatherParam.MD5_1 = mPrefs.getString(R.string.key_md5, "");
		WeatherParam.MD5_2 = mPrefs.getString(R.string.key_md5_2, "");
		WeatherParam.HeightPressureSensor = mPrefs.getInt(R.string.key_height_for_pressure, 0);
		WeatherParam.UseAbovePressure = mPrefs.getBoolean(R.string.key_use_above_pressure, true);
		WeatherParam.ShowFeelsLike = mPrefs.getBoolean(R.string.key_show_feels_like, false);
		WeatherParam.ShowFeelsLikeHours = mPrefs.getBoolean(R.string.key_show_feels_like_hours, false);
		WeatherParam.ShowDewPoint = mPrefs.getBoolean(R.string.key_show_dew_point, false);
		WeatherParam.ShowWeatherTime = mPrefs.getBoolean(R.string.key_show_time_weather, false);
		WeatherParam.ShowProbabilityPrecipitationColumn = mPrefs.getBoolean(R.string.key_show_indicator_probability_precipitation, true);
		WeatherParam.SideProbabilityPrecipitationColumn = Integer.parseInt(mPrefs.getString(R.string.key_position_indicator_probability_precipitation, "0"));
		WeatherParam.ShowGMI = mPrefs.getBoolean(R.string.key_show_indicator_gmi, false);
		WeatherParam.SideGMI = Integer.parseInt(mPrefs.getString(R.string.key_position_indicator_gmi, "0"));
		WeatherParam.UpdateIntervalMin = Integer.parseInt(mPrefs.getString(R.string.key_update, "5"));
		// The trailing slash lets icon file names be appended to the folder directly; the moon
		// phase count is taken from the files found in it.
		WeatherParam.IconFolder = new File(getFilesDir(), ICON_DIR).getAbsolutePath() + "/";
		WeatherParam.MoonPhasesCount = WeatherView.calcMoonPhaseCount(WeatherParam.IconFolder);
		WeatherUnits.setUnits(Integer.parseInt(mPrefs.getString(R.string.key_tunit, "0")),
				Integer.parseInt(mPrefs.getString(R.string.key_punit, "0")),
				Integer.parseInt(mPrefs.getString(R.string.key_sunit, "0")));

		mWorkerParam.cacheDir = getFilesDir();
		// The interval is stored in minutes and converted to milliseconds: the default 5 becomes
		// 300,000.
		mWorkerParam.UpdateInterval = WeatherParam.UpdateIntervalMin * 60000L;
		mWorkerParam.Lat = WeatherParam.Lat;
		mWorkerParam.Lon = WeatherParam.Lon;
		mWorkerParam.UserOpenWeatherLink = WeatherParam.UserOpenWeatherLink;
		// Updates report back through mWeatherCallback, which redraws the weather views.
		mWorkerParam.callbackRunnable = mWeatherCallback;
		mWorkerParam.apiKey = WeatherParam.APIkey;
		mWorkerParam.NarodMonAPIkey = WeatherParam.NarodMonAPIkey;
		mWorkerParam.MD5_1 = WeatherParam.MD5_1;
		mWorkerParam.MD5_2 = WeatherParam.MD5_2;
		mWorkerParam.ForecaLand = WeatherParam.ForecaLand;
		mWorkerParam.ForecaCity = WeatherParam.ForecaCity;
		mWorkerParam.ForecaPoint = WeatherParam.ForecaPoint;
		mWorkerParam.UseOpenWeather = WeatherParam.UseOpenWeather;
		mWorkerParam.UseForeca = WeatherParam.UseForeca;
		mWorkerParam.UseNarodMonTemperature = WeatherParam.UseNarodMonTemperature;
		mWorkerParam.UseNarodMonPressure = WeatherParam.UseNarodMonPressure;
		mWorkerParam.NarodMonTemperatureID = WeatherParam.NarodMonTemperatureID;
		mWorkerParam.NarodMonPressureID = WeatherParam.NarodMonPressureID;
		mWorkerParam.HeightPressureSensor = WeatherParam.HeightPressureSensor;
		mWorkerParam.SourceWeather = WeatherParam.SourceWeather;
		mWorkerParam.UserSensorsLink = WeatherParam.UserSensorsLink;
	}

	private void updateWeather(boolean force) {
		WeatherMain.update(mWorkerParam, force);
	}

	private void updateDate() {
		int type = Integer.parseInt(mPrefs.getString(R.string.key_type_date, "0"));
		// Example: type 2 selects the dd.MM.yy pattern; a type past the end of DATE_FORMATS uses
		// the first pattern.
		mDateView.setText1(new SimpleDateFormat(DATE_FORMATS[type < DATE_FORMATS.length ? type : 0],
				Locale.getDefault()).format(new Date()));
		// The alarm line sits beside the date, so it is refreshed with it.
		updateAlarm();
	}

	private void updateAlarm() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		AlarmManager.AlarmClockInfo next = am.getNextAlarmClock();
		String text = "";
		// The alarm text is the weekday followed by the time of the next system alarm; it stays
		// empty when no alarm is set or the alarm display is turned off.
		if (next != null && mPrefs.getBoolean(R.string.key_alarm, true))
			text = new SimpleDateFormat("EE ", Locale.getDefault()).format(new Date(next.getTriggerTime()))
					+ Style.getTime(this, new Date(next.getTriggerTime()), ":");
		mAlarmView.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
		// Layout is forced only when the text changes, so the minute-by-minute check does not
		// trigger a resize every time.
		if (!text.equals(mAlarmView.getText1())) {
			mAlarmView.setText1(text);
			relayout();
		}
	}

	private void showBattery() {
		int blevel = Integer.parseInt(mPrefs.getString(R.string.key_blevel, "-1"));
		// A stored 101 keeps the screen on while charging; 0 to 100 keeps it on while the charge
		// is above that level; -1 never keeps it on. Example: level 20 with 35 percent charge
		// keeps it on.
		boolean keepOn = blevel == 101 ? mPlugged : blevel >= 0 && mBatteryLevel > blevel;
		if (keepOn)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mBatteryBar.setProgress(mBatteryLevel);
		// The bar tint switches to the charging colour while plugged in.
		mBatteryBar.getProgressDrawable().setColorFilter(mPlugged ? Colors.BatteryChargeIconColor : Colors.BatteryIconColor,
				android.graphics.PorterDuff.Mode.MULTIPLY);
	}

	/**
	 * Feeds the weather views from the shared weather; runs on the main thread after each update.
	 */
	private void showWeather() {
		// The weather data is shared with the update worker, so it is read only while holding the
		// semaphore; finally releases it even if a view throws.
		Critical.mSemaphore.acquireUninterruptibly();
		try {
			AllWeather weather = WeatherMain.getWeather();
			boolean error = WeatherMain.isError();
			long now = System.currentTimeMillis();
			long updated = Math.max(Math.max(weather.OnecallUpdated, weather.WeatherUpdated), weather.ForecaUpdated);
			// Weather counts as stale when the newest update of any source is older than three
			// hours plus the update interval. Example: with a 5-minute interval that is 11,100,000
			// ms.
			boolean expired = WeatherParam.useWeather() && now - updated > WEATHER_EXPIRED_TIME + WeatherParam.UpdateIntervalMin * 60000L;

			mWeatherNow.setShowPressureGraph(mPrefs.getBoolean(R.string.key_show_pressure_graph, true));
			// Cleared first because showTemperature sets the feels-like parts only when they
			// apply.
			mTemperatureView.Clear();
			if (!weather.NowUpdated() || !mPrefs.getBoolean(R.string.key_now, true))
				mWeatherNow.clear();
			else if (expired)
				mWeatherNow.setExpired();
			else {
				// Appending the pressure before setWeather means the now view's pressure graph
				// already includes the current hour.
				appendPressure(weather.Today);
				showTemperature(weather.Today);
				mWeatherNow.setWeather(weather.Today, weather.City, WeatherType.Now, error);
			}

			boolean showOnliTemp = mPrefs.getBoolean(R.string.key_show_onli_temp, false);
			boolean showHourly = mPrefs.getBoolean(R.string.key_weather_24h, true) && !expired;
			int interval = mPrefs.getInt(R.string.key_interval_hour_weather, AppPreferences.DEFAULT_INTERVAL_HOUR_WEATHER);
			for (int i = 0; i < mWeatherSlots.length; i++) {
				// Example: with a 3-hour interval, slot 0 looks for the first hour at or after now
				// + 2.5 h and slot 1 at or after now + 5.5 h.
				Weather w = showHourly ? findHour(weather.Hourly, now + (i + 1) * interval * 3600000L) : null;
				mWeatherSlots[i].setShowOnliTemp(showOnliTemp);
				if (w == null)
					mWeatherSlots[i].clear();
				else
					mWeatherSlots[i].setWeather(w, weather.City, WeatherType.Hourly, error);
			}

			List<Weather> days = new ArrayList<>();
			// Past days are dropped, so the week row begins with today.
			if (weather.Daily != null && mPrefs.getBoolean(R.string.key_weather_week, true) && !expired)
				for (Weather d : weather.Daily)
					if (d != null && (Style.isToday(d.getDate()) || d.getDate().getTime() > now))
						days.add(d);
			for (int i = 0; i < mWeekSlots.length; i++) {
				mWeekSlots[i].setShowOnliTemp(showOnliTemp);
				if (i < days.size())
					mWeekSlots[i].setWeather(days.get(i), weather.City, WeatherType.Day, error);
				else
					mWeekSlots[i].clear();
			}

			// Sunrise and sunset are saved as minutes of the day; updateBrightness reads them back
			// when the schedule has no fixed times.
			if (weather.City.getSunRise() != null && weather.City.getSunSet() != null)
				mShared.edit().putInt(getString(R.string.key_sunrise_value), weather.City.getSunRiseMins())
						.putInt(getString(R.string.key_sunset_value), weather.City.getSunSetMins()).apply();
		} finally {
			Critical.mSemaphore.release();
		}
		// Relayout runs after the semaphore is released, as the new content may change the view
		// sizes.
		relayout();
	}

	/**
	 * The current temperature beside the now view, with the feels-like one after a slash if chosen.
	 */
	private void showTemperature(Weather today) {
		// The degree sign is appended to the formatted temperature; the colour switches below
		// zero.
		mTemperatureView.setText1(today.getTemperatureString() + '\u00B0');
		mTemperatureView.setText1Color(today.getTemperature() < 0 ? Colors.NegativeTemperatureColor : Colors.TemperatureColor);
		if (WeatherParam.ShowFeelsLike && today.getFeelsLikeActual()) {
			mTemperatureView.setText2("/");
			mTemperatureView.setText2Color(Colors.WeatherColor);
			mTemperatureView.setText3(today.getFeelsLikeString() + '\u00B0');
			mTemperatureView.setText3Color(today.getFeelsLike() < 0 ? Colors.NegativeTemperatureColor : Colors.TemperatureColor);
		}
	}

	/**
	 * The first hour of the list at or after half an hour before time, or null.
	 */
	private static Weather findHour(List<Weather> hourly, long time) {
		if (hourly != null)
			for (Weather w : hourly)
				if (w != null && w.getDate().getTime() >= time - 1800000L)
					return w;
		return null;
	}

	/**
	 * Appends this hour's pressure (hPa) to the history, keeps it in the settings and fills the
	 * graph window around the current hour.
	 */
	private void appendPressure(Weather today) {
		long hour = PressureData.getFullHour(System.currentTimeMillis());
		// The current hour is rounded to a full hour first, so repeated updates within one hour
		// share one history time.
		PressureData.AppendPressureHourHistory(hour, today.getPressureHPa());
		PressureData.FillGraphPressure(hour);
		SharedPreferences.Editor editor = mShared.edit();
		TValuePressure[] history = PressureData.getPressureHourHistory();
		for (int i = 0; i < history.length; i++)
			editor.putString(getString(R.string.key_pressure_history) + i, history[i].time + ";" + history[i].value);
		editor.apply();
	}

	private void loadPressureHistory() {
		for (int i = 0; i < PressureData.PRESSURE_HOUR_HISTORY_COUNT; i++) {
			// A missing entry reads as "0;0", so the history always receives
			// PRESSURE_HOUR_HISTORY_COUNT entries.
			String[] item = mPrefs.getString(getString(R.string.key_pressure_history) + i, "0;0").split(";");
			PressureData.AppendPressureHourHistory(Long.parseLong(item[0]), Integer.parseInt(item[1]));
		}
		PressureData.FillGraphPressure(PressureData.getFullHour(System.currentTimeMillis()));
	}

	private void relayout() {
		// Clearing the remembered width defeats resize's unchanged-size check, so the next measure
		// recomputes every size.
		mLastWidth = -1;
		mMainLayout.requestLayout();
		mMainLayout.invalidate();
	}

	/**
	 * Sizes the views to the screen (plus the screen additions): the clock at its width in per cent,
	 * the date line, then the weather rows in what is left.
	 */
	private void resize(int width, int height) {
		// Measures come often; skipping an unchanged size avoids recomputing every view.
		if (width == mLastWidth && height == mLastHeight)
			return;
		mLastWidth = width;
		mLastHeight = height;
		// The screen additions correct the measured size; all of the sizes below use the corrected
		// values.
		int w = width + mWidthAdd;
		int h = height + mHeightAdd;
		Style.setDisplaySize(w, h);

		boolean weather = WeatherParam.useWeather() || WeatherParam.UseNarodMonPressure || WeatherParam.UseNarodMonTemperature;
		mClockView.mHeightCoef = mHeightCoef;
		mClockView.mShift = mShift;
		mClockView.setSecondVisible(mPrefs.getBoolean(R.string.key_seconds, true));
		// Without any weather source the clock may use 70% of the height instead of 45%. Example:
		// 1000 × 600 at 80% width gives an 800 × 270 box with weather.
		int clockHeight = mClockView.setSize(w * mClockWidth / 100, h * (weather ? 45 : 70) / 100);
		// Date and alarm share the line, two thirds and one third of the width, each at most h /
		// 12 high; the taller of the two is the line height.
		int dateHeight = Math.max(mDateView.setSize(null, w * 2 / 3, h / 12), mAlarmView.setSize(null, w / 3, h / 12));
		// Clamped at zero so that a clock filling the screen never yields negative sizes for the
		// weather rows.
		int rest = Math.max(h - clockHeight - dateHeight, 0);
		// The now view gets two fifths of the remaining height; the value its setSize returns sets
		// the temperature view's size.
		mTemperatureView.setSize(null, w / 4, mWeatherNow.setSize(rest * 2 / 5, w * 3 / 5));
		// The hourly and week rows each get three tenths of the remaining height and share the
		// width equally: 250 and 125 for a width of 1000.
		for (WeatherView v : mWeatherSlots)
			v.setSize(rest * 3 / 10, w / mWeatherSlots.length);
		for (WeatherView v : mWeekSlots)
			v.setSize(rest * 3 / 10, w / mWeekSlots.length);

		int position = Integer.parseInt(mPrefs.getString(R.string.key_position_battery_icon, "0"));
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mBatteryBar.getLayoutParams();
		lp.width = w * mPrefs.getInt(R.string.key_progressbar_width, AppPreferences.DEFAULT_BATTERY_BAR_WIDTH) / 100;
		// Width and height are percentages of the screen; the height stays at least one pixel.
		lp.height = Math.max(1, h * mPrefs.getInt(R.string.key_progressbar_height, AppPreferences.DEFAULT_BATTERY_BAR_HEIGHT) / 100);
		lp.gravity = android.view.Gravity.BOTTOM | (position == 1 ? android.view.Gravity.RIGHT : android.view.Gravity.LEFT);
		mBatteryBar.setLayoutParams(lp);
	}

	private final View.OnClickListener mSizeButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// The clock width stays between 10 and 100 percent and the height coefficient at 0.05
			// or more; shift and screen additions have no bounds, and the reset buttons set the
			// additions back to zero.
			if (id == R.id.buttonDecWidthClock)
				mClockWidth = Math.max(10, mClockWidth - 1);
			else if (id == R.id.buttonIncWidthClock)
				mClockWidth = Math.min(100, mClockWidth + 1);
			else if (id == R.id.buttonDecHeightClock)
				mHeightCoef = Math.max(0.05f, mHeightCoef - 0.05f);
			else if (id == R.id.buttonIncHeightClock)
				mHeightCoef += 0.05f;
			else if (id == R.id.buttonDecShiftClock)
				mShift--;
			else if (id == R.id.buttonIncShiftClock)
				mShift++;
			else if (id == R.id.buttonDecWidthScreen)
				mWidthAdd--;
			else if (id == R.id.buttonIncWidthScreen)
				mWidthAdd++;
			else if (id == R.id.buttonResetWidthScreen)
				mWidthAdd = 0;
			else if (id == R.id.buttonDecHeightScreen)
				mHeightAdd--;
			else if (id == R.id.buttonIncHeightScreen)
				mHeightAdd++;
			else if (id == R.id.buttonResetHeightScreen)
				mHeightAdd = 0;
			// All five values are written on every click so that loadSettings restores exactly
			// what is shown.
			mShared.edit().putInt(getString(R.string.key_clock_width), mClockWidth)
					.putFloat(getString(R.string.key_font_clock_height_coef_float), mHeightCoef)
					.putInt(getString(R.string.key_font_clock_shift), mShift)
					.putInt(getString(R.string.key_screen_width_add_int), mWidthAdd)
					.putInt(getString(R.string.key_screen_height_add_int), mHeightAdd).apply();
			relayout();
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.clock, menu);
		return true;
	}

	private void showFileDialog(int id, int title, String filters) {
		// The chosen file comes back through onFileSelect with the same id, which decides what is
		// done with it.
		OpenFileDialog.newInstance(this, id, "", getString(title), filters).show(getSupportFragmentManager(), "open_file");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.m_settings)
			startActivity(new Intent(this, Preference.class));
		else if (id == R.id.m_update_weather)
			updateWeather(true);
		else if (id == R.id.m_show_error_update_weather) {
			String errors = WeatherMain.getErrors();
			Toast.makeText(this, errors.length() > 0 ? errors : getString(R.string.no_weather_update_errors), Toast.LENGTH_LONG).show();
		} else if (id == R.id.m_show_hide_config_clock) {
			mSettingClock.setVisibility(mSettingClock.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			// The border helps when adjusting and is shown only while the clock adjustment panel
			// is open.
			mClockView.mShowBorder = mSettingClock.getVisibility() == View.VISIBLE;
			relayout();
		} else if (id == R.id.m_show_hide_config_screen) {
			mSettingScreen.setVisibility(mSettingScreen.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			Style.mShowBorder = mSettingScreen.getVisibility() == View.VISIBLE;
			// The root layout draws only while the screen border is shown; otherwise drawing is
			// skipped.
			mMainLayout.setWillNotDraw(!Style.mShowBorder);
			relayout();
		} else if (id == R.id.m_save_full_backup)
			Backup.ProcessBackup(this, BACKUP_FOLDER, Backup.TypeBackup.Full);
		else if (id == R.id.m_save_public_backup)
			Backup.ProcessBackup(this, BACKUP_FOLDER, Backup.TypeBackup.Public);
		else if (id == R.id.m_load_backup)
			showFileDialog(id, R.string.select_backup_file, Backup.EXT_BACKUP);
		else if (id == R.id.m_set_background_image)
			showFileDialog(id, R.string.select_background_image, "png,jpg,bmp");
		else if (id == R.id.m_set_icon_pack)
			showFileDialog(id, R.string.select_iconpack, "zip");
		else if (id == R.id.m_set_hour_message_sound_file)
			showFileDialog(id, R.string.select_hour_message_sound_file, "mp3,ogg,wav");
		else if (id == R.id.m_set_clock_font)
			showFileDialog(id, R.string.select_font_clock, "ttf");
		else if (id == R.id.m_set_date_font)
			showFileDialog(id, R.string.select_font_date, "ttf");
		else if (id == R.id.m_set_temperature_font)
			showFileDialog(id, R.string.select_font_temperature, "ttf");
		else if (id == R.id.m_set_weather_font)
			showFileDialog(id, R.string.select_font_weather, "ttf");
		else if (id == R.id.m_set_weather_describe_font)
			showFileDialog(id, R.string.select_font_weather_describe, "ttf");
		else if (id == R.id.m_clear_background_image) {
			// Deleting the file and reloading the settings clears the background view.
			new File(getFilesDir(), BACKGROUND_FILE).delete();
			loadSettings();
		} else if (id == R.id.m_clear_icon_pack) {
			Files.ClearDir(new File(WeatherParam.IconFolder));
			// The reload recounts the moon phase icons in the now empty folder.
			loadSettings();
		} else if (id == R.id.m_clear_hour_message_sound_file)
			new File(SoundPlay.HourMessageSoundFileName).delete();
		else
			return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	public void onFileSelect(int id, URL url) {
		if (id == R.id.m_load_backup) {
			// Restoring returns before loadSettings, unlike the other file actions.
			Backup.RestoreBackup(this, url);
			return;
		}
		if (id == R.id.m_set_background_image)
			Files.CopyFileFromTo(url, new File(getFilesDir(), BACKGROUND_FILE).getAbsolutePath());
		else if (id == R.id.m_set_icon_pack) {
			// The old icons are removed before unpacking, so no files from the previous pack
			// remain.
			Files.ClearDir(new File(WeatherParam.IconFolder));
			Zip.Decompress(WeatherParam.IconFolder, url, "");
		} else if (id == R.id.m_set_hour_message_sound_file)
			Files.CopyFileFromTo(url, SoundPlay.HourMessageSoundFileName);
		else if (id == R.id.m_set_clock_font)
			setUserFont(url, Fonts.FONT_NAME_CLOCK, R.string.key_type_font_clock);
		else if (id == R.id.m_set_date_font)
			setUserFont(url, Fonts.FONT_NAME_DATE, R.string.key_type_font_date);
		else if (id == R.id.m_set_temperature_font)
			setUserFont(url, Fonts.FONT_NAME_TEMPERATURE, R.string.key_type_font_temperature);
		else if (id == R.id.m_set_weather_font)
			setUserFont(url, Fonts.FONT_NAME_WEATHER, R.string.key_type_font_weather);
		else if (id == R.id.m_set_weather_describe_font)
			setUserFont(url, Fonts.FONT_NAME_WEATHER_DESCRIBE, R.string.key_type_font_weather_describe);
		// Reloads so that the new background, icons or font take effect at once.
		loadSettings();
	}

	/**
	 * Copies the font into Fonts.FONT_PATH under its slot's name and switches the slot to the user
	 * font (type 2).
	 */
	private void setUserFont(URL url, String name, int key) {
		Files.CopyFileFromTo(url, Fonts.FONT_PATH + name);
		// apply updates the in-memory preferences at once, so the loadSettings call in
		// onFileSelect already reads the new font type.
		mShared.edit().putString(getString(key), "2").apply();
	}
}
