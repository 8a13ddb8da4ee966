/*
 * Parses a weather answer into an AllWeather. It reads the whole stream as text and picks a parser
 * by which top-level keys the JSON has. The parsers share parse_conditions and parse_city and fill
 * Today, Hourly, Daily, City and the user sensor values; each field is written only when it is
 * present. The boolean result tells callers whether anything usable was read. When nothing was,
 * ErrorMessage holds the service's own message or a fallback text.
 */
package lcf.weather;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * Reads the JSON answers: OpenWeather onecall, weather and forecast, and the sensors lists of
 * NarodMon (sensorsValues) and of the user's sensors link, which has the same format.
 */
abstract class OWMWeatherTagParser {

    // NarodMon sensor types
    private static final int SENSOR_TEMPERATURE = 1;
    /**
     * The pressure type code used in the sensors list, next to temperature's 1.
     */
    private static final int SENSOR_PRESSURE = 3;
    /**
     * Hectopascals in one millimetre of mercury; a reading in mmHg is multiplied by it.
     */
    private static final float HPA_IN_MMHG = 1.333224f;

    /**
     * Returns false and sets ErrorMessage when the answer holds nothing usable, for example
     * OpenWeather's {"cod":401,"message":...} or NarodMon's {"errno":...,"error":...}.
     */
    public static boolean parse_json_weather(AllWeather pWeather, InputStream pInput) {
        // Cleared first, so a successful parse never leaves an earlier error behind.
        pWeather.ErrorMessage = "";
        String text = OWMUrl.stream_to_byte_array(pInput).toString().trim();
        try {
            JSONObject json = new JSONObject(text);
            boolean ok = false;
            // Checked in this order: onecall items can also carry lists, so onecall keys are
            // tested first. A sensors answer is treated as usable only when it holds a known
            // sensor.
            if (json.has("current") || json.has("hourly") || json.has("daily")) {
                parse_onecall(pWeather, json);
                ok = true;
            } else if (json.has("main")) {
                parse_weather(pWeather, json);
                ok = true;
            } else if (json.has("list")) {
                parse_forecast(pWeather, json);
                ok = true;
            } else if (json.has("sensors")) {
                ok = parse_sensors(pWeather, json);
            }
            if (!ok) {
                // An empty "message" does not count, so an "error" text can still be used.
                if (json.has("message") && !json.optString("message").isEmpty())
                    pWeather.ErrorMessage = json.optString("message");
                else if (json.has("error"))
                    pWeather.ErrorMessage = json.optString("error");
                else
                    pWeather.ErrorMessage = "no weather data";
            }
            return ok;
        } catch (JSONException e) {
            pWeather.ErrorMessage = "error parse: " + e.getMessage();
            return false;
        }
    }

    /**
     * The JSON times are Unix seconds; Date takes milliseconds.
     */
    private static Date date(long seconds) {
        return new Date(seconds * 1000);
    }

    /**
     * The fields one onecall item, a weather answer and a forecast item share.
     */
    private static void parse_conditions(Weather w, JSONObject o) {
        JSONArray list = o.optJSONArray("weather");
        // Only the first condition in the "weather" array is used.
        JSONObject cond = list != null ? list.optJSONObject(0) : null;
        if (cond != null) {
            // The current value is the fallback, so a missing field keeps what the Weather already
            // held.
            w.setWeatherId(cond.optInt("id", w.getWeatherId()));
            w.setWeatherIcon(cond.optString("icon", w.getWeatherIcon()));
            w.setWeatherDescription(cond.optString("description", w.getWeatherDescription()));
        }
        if (o.has("dt")) w.setDate(date(o.optLong("dt")));
        if (o.has("pop")) w.setPrecipitation((float) o.optDouble("pop"));
    }

    /**
     * onecall's current and hourly items: flat temp, pressure, wind and clouds.
     */
    private static void parse_flat(Weather w, JSONObject o) {
        parse_conditions(w, o);
        // In daily onecall items "temp" and "feels_like" are objects, not numbers. This test skips
        // them here, and parse_onecall reads their parts instead.
        if (o.opt("temp") instanceof Number) w.setTemperature((float) o.optDouble("temp"));
        if (o.opt("feels_like") instanceof Number) w.setFeelsLike((float) o.optDouble("feels_like"));
        if (o.has("dew_point")) w.setDewPoint((float) o.optDouble("dew_point"));
        if (o.has("pressure")) w.setPressure((int) Math.round(o.optDouble("pressure")));
        if (o.has("humidity")) w.setHumidity((float) o.optDouble("humidity"));
        if (o.has("wind_speed")) w.setWindSpeed((float) o.optDouble("wind_speed"));
        if (o.has("wind_deg")) w.setWindDirection((float) o.optDouble("wind_deg"));
        if (o.has("clouds")) w.setCloudValue((float) o.optDouble("clouds"));
    }

    /**
     * weather's answer and forecast's items: temp and pressure in "main", then "wind", "clouds".
     */
    private static void parse_nested(Weather w, JSONObject o) {
        parse_conditions(w, o);
        JSONObject main = o.optJSONObject("main");
        if (main != null) {
            if (main.has("temp")) w.setTemperature((float) main.optDouble("temp"));
            if (main.has("feels_like")) w.setFeelsLike((float) main.optDouble("feels_like"));
            if (main.has("temp_min")) w.setTemperatureMin((float) main.optDouble("temp_min"));
            if (main.has("temp_max")) w.setTemperatureMax((float) main.optDouble("temp_max"));
            if (main.has("pressure")) w.setPressure((int) Math.round(main.optDouble("pressure")));
            if (main.has("humidity")) w.setHumidity((float) main.optDouble("humidity"));
        }
        JSONObject wind = o.optJSONObject("wind");
        if (wind != null) {
            // A "wind" object without speed or deg sets that value to 0 rather than leaving it
            // unchanged.
            w.setWindSpeed((float) wind.optDouble("speed", 0));
            w.setWindDirection((float) wind.optDouble("deg", 0));
        }
        JSONObject clouds = o.optJSONObject("clouds");
        if (clouds != null) w.setCloudValue((float) clouds.optDouble("all", 0));
    }

    private static void parse_city(AllWeather pWeather, JSONObject o) {
        if (o == null) return;
        JSONObject coord = o.optJSONObject("coord");
        // Onecall puts lat and lon at the top level instead of inside "coord", so the object
        // itself is searched instead.
        if (coord == null) coord = o;
        if (coord.has("lat")) pWeather.City.setLatitude((float) coord.optDouble("lat"));
        if (coord.has("lon")) pWeather.City.setLongtitude((float) coord.optDouble("lon"));
        JSONObject sys = o.optJSONObject("sys");
        // Onecall's current item holds sunrise and sunset directly, without a "sys" object.
        if (sys == null) sys = o;
        if (sys.has("sunrise")) pWeather.City.setSunRise(date(sys.optLong("sunrise")));
        if (sys.has("sunset")) pWeather.City.setSunSet(date(sys.optLong("sunset")));
        if (sys.has("country")) pWeather.City.setCountry(sys.optString("country"));
        if (o.has("name")) pWeather.City.setName(o.optString("name"));
    }

    private static void parse_onecall(AllWeather pWeather, JSONObject json) {
        // Called twice: the top level gives the coordinates and the current item gives sunrise and
        // sunset.
        parse_city(pWeather, json);
        JSONObject current = json.optJSONObject("current");
        if (current != null) {
            parse_flat(pWeather.Today, current);
            parse_city(pWeather, current);
        }
        JSONArray hourly = json.optJSONArray("hourly");
        if (hourly != null) {
            // Cleared only when the array is present, so an answer without "hourly" keeps the
            // earlier list.
            pWeather.Hourly.clear();
            for (int i = 0; i < hourly.length(); i++) {
                Weather hour = new Weather();
                parse_flat(hour, hourly.optJSONObject(i));
                pWeather.Hourly.add(hour);
            }
        }
        JSONArray daily = json.optJSONArray("daily");
        if (daily != null) {
            pWeather.Daily.clear();
            for (int i = 0; i < daily.length(); i++) {
                JSONObject o = daily.optJSONObject(i);
                Weather day = new Weather();
                parse_flat(day, o);
                JSONObject temp = o.optJSONObject("temp");
                if (temp != null) {
                    day.setTemperature((float) temp.optDouble("day", 0));
                    day.setTemperatureMin((float) temp.optDouble("min", 0));
                    day.setTemperatureMax((float) temp.optDouble("max", 0));
                }
                JSONObject feels = o.optJSONObject("feels_like");
                if (feels != null) day.setFeelsLike((float) feels.optDouble("day", 0));
                pWeather.Daily.add(day);
            }
            // The day's range comes from the first daily item, because the current item has no
            // minimum or maximum.
            if (pWeather.Daily.size() > 0) {
                pWeather.Today.setTemperatureMin(pWeather.Daily.get(0).getTemperatureMin());
                pWeather.Today.setTemperatureMax(pWeather.Daily.get(0).getTemperatureMax());
            }
        }
    }

    private static void parse_weather(AllWeather pWeather, JSONObject json) {
        parse_nested(pWeather.Today, json);
        parse_city(pWeather, json);
    }

    /**
     * The 3-hour list becomes Hourly, and the days are gathered from it: lowest and highest
     * temperature, strongest wind and likeliest precipitation, the rest from the first item after
     * 10 o'clock (or the day's first item).
     */
    private static void parse_forecast(AllWeather pWeather, JSONObject json) {
        // In a forecast answer the city data sits in the "city" object; parse_city returns at once
        // when it is absent.
        parse_city(pWeather, json.optJSONObject("city"));
        JSONArray list = json.optJSONArray("list");
        // Both lists are always rebuilt from this answer alone.
        pWeather.Hourly.clear();
        pWeather.Daily.clear();
        Calendar c = Calendar.getInstance();
        int day_cur = -1;
        Weather day = null;
        boolean day_main = false;
        for (int i = 0; i < list.length(); i++) {
            Weather hour = new Weather();
            parse_nested(hour, list.optJSONObject(i));
            pWeather.Hourly.add(hour);

            c.setTime(hour.getDate());
            // Items are grouped by day of year in the default time zone. The first item of each
            // day starts a new Weather, which the later items of that day update.
            if (day == null || c.get(Calendar.DAY_OF_YEAR) != day_cur) {
                day_cur = c.get(Calendar.DAY_OF_YEAR);
                day = new Weather();
                day.Set(hour);
                day.setTemperatureMin(hour.getTemperature());
                day.setTemperatureMax(hour.getTemperature());
                // The day's date is set to noon of that day, whatever time its first item has.
                Calendar noon = (Calendar) c.clone();
                noon.set(Calendar.HOUR_OF_DAY, 12);
                noon.set(Calendar.MINUTE, 0);
                day.setDate(noon.getTime());
                // If the first item is already past 10 o'clock its values stay. With items at 00,
                // 03, 06, 09 and 12, the 12 o'clock item replaces the conditions.
                day_main = c.get(Calendar.HOUR_OF_DAY) > 10;
                pWeather.Daily.add(day);
            } else {
                if (!day_main && c.get(Calendar.HOUR_OF_DAY) > 10) {
                    day_main = true;
                    day.setWeatherId(hour.getWeatherId());
                    day.setWeatherIcon(hour.getWeatherIcon());
                    day.setWeatherDescription(hour.getWeatherDescription());
                    day.setCloudValue(hour.getCloudValue());
                    day.setHumidity(hour.getHumidity());
                    day.setPressure(hour.getPressureHPa());
                    day.setWindDirection(hour.getWindDirection());
                    day.setTemperature(hour.getTemperature());
                }
                // The range covers every item of the day, the first one included because min and
                // max start at its temperature.
                day.setTemperatureMin(Math.min(day.getTemperatureMin(), hour.getTemperature()));
                day.setTemperatureMax(Math.max(day.getTemperatureMax(), hour.getTemperature()));
                day.appendPrecipitation(hour.getPrecipitation());
                // The wind speed is read again from the raw JSON so it can be passed to
                // appendWindSpeed.
                JSONObject wind = list.optJSONObject(i).optJSONObject("wind");
                if (wind != null) day.appendWindSpeed((float) wind.optDouble("speed", 0));
            }
        }
        // Today's range comes from the first gathered day, which is the day of the first forecast
        // item.
        if (pWeather.Daily.size() > 0) {
            pWeather.Today.setTemperatureMin(pWeather.Daily.get(0).getTemperatureMin());
            pWeather.Today.setTemperatureMax(pWeather.Daily.get(0).getTemperatureMax());
        }
    }

    /**
     * Temperature (type 1) and pressure (type 3, mmHg when the unit or the value says so) go to
     * Today's user values.
     */
    private static boolean parse_sensors(AllWeather pWeather, JSONObject json) {
        boolean ok = false;
        JSONArray list = json.optJSONArray("sensors");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject s = list.optJSONObject(i);
            // Entries without a value are skipped. If several sensors have the same type, the last
            // one wins.
            if (s == null || !s.has("value")) continue;
            float value = (float) s.optDouble("value");
            int type = s.optInt("type", 0);
            String unit = s.optString("unit", "");
            if (type == SENSOR_TEMPERATURE) {
                pWeather.Today.setUserTemperature(value);
                pWeather.UseUserTemperature = true;
                ok = true;
            } else if (type == SENSOR_PRESSURE) {
                // Without a unit, a value under 900 is taken as mmHg. For example 750 gives 750 ×
                // 1.333224 ≈ 999.9, stored as 1000.
                if (unit.contains("mm") || unit.contains("мм") || (unit.isEmpty() && value < 900))
                    value *= HPA_IN_MMHG;
                pWeather.Today.setUserPressure(Math.round(value));
                pWeather.UseUserPressure = true;
                ok = true;
            }
        }
        // True only if at least one temperature or pressure sensor was read.
        return ok;
    }
}
