/*
 * Holds the settings a weather worker reads: location, update interval, API keys, source flags,
 * sensor IDs, a callback with its Handler, and prebuilt OWMUrl objects. set copies another
 * instance into this one field by field, and ClearUrl resets only the OWMUrl fields while the
 * plain settings stay in place.
 */
package lcf.weather;

import android.os.Handler;

import java.io.File;

public class WorkerParam {

    public File cacheDir;
    public long UpdateInterval=0;
    public float Lat = 0,Lon = 0;
    public String UserOpenWeatherLink = "";
    public Runnable callbackRunnable;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates this
     * object, so construction must happen on a thread that has a Looper.
     */
    public Handler handler = new Handler();
    public String apiKey = "", NarodMonAPIkey = "";
    public String MD5_1 = "", MD5_2 = "";
    public String ForecaLand = "",ForecaCity = "", ForecaPoint = "";
    public boolean UseOpenWeather = false,UseForeca = false;
    public boolean UseNarodMonTemperature = false,UseNarodMonPressure = false;
    public String NarodMonTemperatureID = "",NarodMonPressureID = "";
    public int HeightPressureSensor = 0;
    public int SourceWeather = 0;

    //OWM_URL
    public OWMUrl UrlNarodMon = null;
    public OWMUrl UrlTemperature = null;
    public OWMUrl UrlPressure = null;
    public OWMUrl UrlOnecall = null;
    public OWMUrl UrlWeather = null;
    public OWMUrl UrlForecast = null;

    public OWMUrl UrlWeatherForeca = null;
    public OWMUrl UrlHour0Foreca = null;
    public OWMUrl UrlHour1Foreca = null;

    //OWM_USER
    public String UserSensorsLink = "";
    public OWMUrl UserSensorsUrl = null;

    /**
     * Assignments copy references, not objects, so afterwards both instances share the same File,
     * Handler, Runnable and OWMUrl objects. Any field added to the class must also be copied here,
     * or it keeps its old value.
     */
    public void set(WorkerParam v) {
        cacheDir = v.cacheDir;
        UpdateInterval = v.UpdateInterval;
        Lat = v.Lat;Lon = v.Lon;
        UserOpenWeatherLink = v.UserOpenWeatherLink;
        callbackRunnable = v.callbackRunnable;
        handler = v.handler;
        apiKey = v.apiKey;
        NarodMonAPIkey = v.NarodMonAPIkey;
        MD5_1 = v.MD5_1;MD5_2 = v.MD5_2;
        ForecaLand = v.ForecaLand; ForecaCity = v.ForecaCity; ForecaPoint = v.ForecaPoint;
        UseOpenWeather = v.UseOpenWeather;
        UseForeca = v.UseForeca;
        UseNarodMonTemperature = v.UseNarodMonTemperature;
        NarodMonTemperatureID = v.NarodMonTemperatureID;
        UseNarodMonPressure = v.UseNarodMonPressure;
        NarodMonPressureID = v.NarodMonPressureID;
        HeightPressureSensor = v.HeightPressureSensor;
        SourceWeather = v.SourceWeather;
        //OWM_URL
        UrlNarodMon = v.UrlNarodMon;
        UrlTemperature = v.UrlTemperature;
        UrlPressure = v.UrlPressure;
        UrlOnecall = v.UrlOnecall;
        UrlWeather = v.UrlWeather;
        UrlForecast = v.UrlForecast;
        UrlWeatherForeca = v.UrlWeatherForeca;
        UrlHour0Foreca = v.UrlHour0Foreca;
        UrlHour1Foreca = v.UrlHour1Foreca;
        //OWM_USER
        UserSensorsLink = v.UserSensorsLink;
        UserSensorsUrl = v.UserSensorsUrl;
    }

    /**
     * Nulls all ten OWMUrl fields, including UserSensorsUrl, but leaves UserSensorsLink, the keys
     * and the location untouched.
     */
    public void ClearUrl() {
        UrlNarodMon = null;
        UrlTemperature = null;
        UrlPressure = null;
        UrlOnecall = null;
        UrlWeather = null;
        UrlForecast = null;
        UrlWeatherForeca = null;
        UrlHour0Foreca = null;
        UrlHour1Foreca = null;
        UserSensorsUrl = null;
    }
}
