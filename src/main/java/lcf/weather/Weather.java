/*
 * Holds one weather reading and derives its display values: raw values come in through setters in
 * metric units, getters convert pressure and wind through WeatherUnits' current choice, and the
 * ...String getters round temperatures with a sign. Readings from the user's own sensors are kept
 * beside the service's and, while flagged actual, win in getTemperature and getPressureHPa.
 * getPressureHPa also reduces the sensor's pressure to sea level from the sensor height, choosing
 * the formula by WeatherParam.UseAbovePressure. The append methods merge several forecasts into
 * one day by keeping maxima, and Set copies another reading field by field.
 */
package lcf.weather;

import java.util.Date;

import lcf.clock.WeatherParam;

/**
 * Weather at one moment (now, an hour or a day). Values are kept metric (Celsius, hPa, m/s);
 * pressure and wind speed are read in the chosen units, temperatures through the ...String()
 * getters. Precipitation probability and GMI are 0..1. Temperature and pressure from the user's
 * sensors, when set, take the place of the service's.
 */
public class Weather
{
   private Date mDate = new Date();
   private float mTemperature = 0;
   private float mTemperatureMin = 0;
   private float mTemperatureMax = 0;
   private float mFeelsLike = 0;
   /**
    * Set only by setFeelsLike and never cleared here, so callers can tell a real 0 °C from "not
    * given"; mDewPointActual works the same way.
    */
   private boolean mFeelsLikeActual = false;
   private float mDewPoint = 0;
   private boolean mDewPointActual = false;
   private float mHumidity = 0;
   private int mPressure = 0;
   private float mWindSpeed = 0;
   private float mWindDirection = 0;
   private float mCloudValue = 0;
   private float mPrecipitation = 0;
   private float mGMI = 0;
   private int mWeatherId = 0;
   private String mWeatherIcon = "";
   private String mWeatherDescription = "";

   /**
    * The sensor's values live apart from the service's so clearUserTemperature and
    * clearUserPressure bring the service's values back without a new download.
    */
   private float mUserTemperature = 0;
   private boolean mUserTemperatureActual = false;
   private int mUserPressure = 0;
   private boolean mUserPressureActual = false;
   private int mHeightPressureSensor = 0;

   public Date getDate() { return mDate; }
   public void setDate(Date date) { mDate = date; }

   public long getTime() { return mDate.getTime(); }
   public void setTime(long time) { mDate = new Date(time); }

   /**
    * Min, max, feels-like and dew point have no sensor counterpart and always come from the
    * service.
    */
   public float getTemperature() { return mUserTemperatureActual ? mUserTemperature : mTemperature; }
   public void setTemperature(float temperature) { mTemperature = temperature; }
   public String getTemperatureString() { return temperatureString(getTemperature()); }

   public float getTemperatureMin() { return mTemperatureMin; }
   public void setTemperatureMin(float temperature) { mTemperatureMin = temperature; }
   public String getTemperatureMinString() { return temperatureString(mTemperatureMin); }

   public float getTemperatureMax() { return mTemperatureMax; }
   public void setTemperatureMax(float temperature) { mTemperatureMax = temperature; }
   public String getTemperatureMaxString() { return temperatureString(mTemperatureMax); }

   public float getFeelsLike() { return mFeelsLike; }
   public void setFeelsLike(float feelsLike) { mFeelsLike = feelsLike; mFeelsLikeActual = true; }
   public boolean getFeelsLikeActual() { return mFeelsLikeActual; }
   public String getFeelsLikeString() { return temperatureString(mFeelsLike); }

   public float getDewPoint() { return mDewPoint; }
   public void setDewPoint(float dewPoint) { mDewPoint = dewPoint; mDewPointActual = true; }
   public boolean getDewPointActual() { return mDewPointActual; }
   public String getDewPointString() { return temperatureString(mDewPoint); }

   public float getHumidity() { return mHumidity; }
   public void setHumidity(float humidity) { mHumidity = humidity; }

   /**
    * In the chosen units; see getPressureHPa for hPa.
    */
   public float getPressure() { return WeatherUnits.convertPressure(getPressureHPa()); }
   public void setPressure(int hPa) { mPressure = hPa; }

   /**
    * The user's sensor brought to sea level when there is one, else the service's value.
    */
   public int getPressureHPa()
   {
      // Order matters: without a sensor value the service's pressure is returned untouched, and a
      // height of 0 means the sensor reading already counts as sea level.
      if(!mUserPressureActual) return mPressure;
      if(mHeightPressureSensor == 0) return mUserPressure;
      // Example: 990 hPa at 100 m gives k ≈ 1.0119 with the standard atmosphere, and with 15 °C
      // air 100 / (29.263 × 288.15) ≈ 0.01186, k ≈ 1.0119 too; both round to 1002 hPa. The
      // hypsometric branch reads getTemperature, so a sensor temperature takes part when one is
      // set.
      double k;
      if(WeatherParam.UseAbovePressure)
         // true reduction: hypsometric formula with the air temperature now
         k = Math.exp(mHeightPressureSensor / (29.263 * (getTemperature() + 273.15)));
      else
         // theoretical: the standard atmosphere
         k = Math.pow(1 - 2.25577e-5 * mHeightPressureSensor, -5.25588);
      return (int) Math.round(mUserPressure * k);
   }

   /**
    * Height of the user's pressure sensor above sea level, in metres.
    */
   public void setHeightPressureSensor(int height) { mHeightPressureSensor = height; }

   /**
    * Converted on every call, so a later WeatherUnits.setUnits changes what an existing reading
    * returns; appendWindSpeed compares in m/s before any conversion.
    */
   public float getWindSpeed() { return WeatherUnits.convertSpeed(mWindSpeed); }
   public void setWindSpeed(float metersPS) { mWindSpeed = metersPS; }

   public float getWindDirection() { return mWindDirection; }
   public void setWindDirection(float direction) { mWindDirection = direction; }

   public float getCloudValue() { return mCloudValue; }
   public void setCloudValue(float cloud) { mCloudValue = cloud; }

   public float getPrecipitation() { return mPrecipitation; }
   public void setPrecipitation(float probability) { mPrecipitation = probability; }

   public float getGMI() { return mGMI; }
   public void setGMI(float gmi) { mGMI = gmi; }

   public int getWeatherId() { return mWeatherId; }
   public void setWeatherId(int id) { mWeatherId = id; }

   public String getWeatherIcon() { return mWeatherIcon; }
   public void setWeatherIcon(String icon) { mWeatherIcon = icon; }

   public String getWeatherDescription() { return mWeatherDescription; }
   public void setWeatherDescription(String description) { mWeatherDescription = description; }

   /**
    * A day gathered from several forecasts keeps the highest probability of precipitation.
    */
   public void appendPrecipitation(float probability) { mPrecipitation = Math.max(mPrecipitation, probability); }

   /**
    * A day gathered from several forecasts keeps the strongest wind, in m/s.
    */
   public void appendWindSpeed(float metersPS) { mWindSpeed = Math.max(mWindSpeed, metersPS); }

   public void setUserTemperature(float temperature) { mUserTemperature = temperature; mUserTemperatureActual = true; }
   public void clearUserTemperature() { mUserTemperatureActual = false; }

   /**
    * Pressure measured by the user's sensor at its height, in hPa.
    */
   public void setUserPressure(int hPa) { mUserPressure = hPa; mUserPressureActual = true; }
   public void clearUserPressure() { mUserPressureActual = false; }
   public boolean getActualUserPressure() { return mUserPressureActual; }

   /**
    * Rounded in the chosen units, with a sign: "+5", "0", "-3".
    */
   private static String temperatureString(float celsius)
   {
      // Rounding happens after conversion, with Math.round's half-up rule: -0.5 °C gives "0", 0.5
      // °C gives "+1", and 10 °C shown in Fahrenheit gives "+50". Zero and negatives get no "+",
      // since String.valueOf already writes the minus.
      int t = Math.round(WeatherUnits.convertTemperature(celsius));
      return t > 0 ? "+" + t : String.valueOf(t);
   }

   /**
    * Copies every field of w into this object; a null w leaves it unchanged. The date goes into a
    * new Date so later changes to one object's Date don't reach the other, while the strings are
    * shared, which String's immutability allows. Sensor flags and height are copied too, so under
    * the same settings the copy returns the same getTemperature and getPressureHPa.
    */
   public void Set(Weather w)
   {
      if(w == null) return;
      mDate = w.mDate == null ? null : new Date(w.mDate.getTime());
      mTemperature = w.mTemperature;
      mTemperatureMin = w.mTemperatureMin;
      mTemperatureMax = w.mTemperatureMax;
      mFeelsLike = w.mFeelsLike;
      mFeelsLikeActual = w.mFeelsLikeActual;
      mDewPoint = w.mDewPoint;
      mDewPointActual = w.mDewPointActual;
      mHumidity = w.mHumidity;
      mPressure = w.mPressure;
      mWindSpeed = w.mWindSpeed;
      mWindDirection = w.mWindDirection;
      mCloudValue = w.mCloudValue;
      mPrecipitation = w.mPrecipitation;
      mGMI = w.mGMI;
      mWeatherId = w.mWeatherId;
      mWeatherIcon = w.mWeatherIcon;
      mWeatherDescription = w.mWeatherDescription;
      mUserTemperature = w.mUserTemperature;
      mUserTemperatureActual = w.mUserTemperatureActual;
      mUserPressure = w.mUserPressure;
      mUserPressureActual = w.mUserPressureActual;
      mHeightPressureSensor = w.mHeightPressureSensor;
   }
}
