/*
 * Reads forecast page text line by line and fills an AllWeather object with current conditions,
 * the day forecast, daily summaries, an index value, location and hourly data. parse_html_weather
 * gives each line to a section parser according to the marker it contains, and parse_html_hour
 * does the same for the line holding hourly markup. The section parsers pull values out with
 * get_item and the related helpers, which leave their result in the static mValue. parse_date and
 * decode_foreca_id also report through static fields, and callers read those fields right after
 * the call. Because all of this state is shared and static, one parse must finish before another
 * starts.
 */
package lcf.weather;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

// ----------------------------------------------------------------------
abstract class ForecaWeatherParser {
// ----------------------------------------------------------------------

	static String mValue = "";
    /**
     * parse_date stores its broken-down fields here as a side effect, and parse_week_forecast
     * reads them right after the call to group entries by day. mYear holds the year minus 1900 and
     * mMonth is zero-based, as the Date constructor expects.
     */
    static int mHour = 0;
    static int mMin = 0;
    static int mSec = 0;
    static int mDay = 0;
    static int mMonth = 0;
    static int mYear = 0;
    /**
     * Set by decode_foreca_id; when no code branch matches, this keeps the value from the previous
     * call.
     */
    static int mID = 0;
    /**
     * Set by decode_foreca_id to a two-digit code plus the first character of the input code, to
     * just that character when no branch matched, or to "" for a code that is not four characters
     * long.
     */
    static String mIcon = "";
    /**
     * Cloud cover in percent, taken from the second code character times 25 and capped at 100.
     */
    static float mCloud = 0;

    // ----------------------------------------------------------------------
    // parse_integer
    // ----------------------------------------------------------------------
    private static int parse_integer(String pValue, int pDefault) {
        // Every exception from parseInt is swallowed, so null or non-numeric text returns
        // pDefault.
        int val = pDefault;

	    try { val = Integer.parseInt(pValue);
        } catch (Exception e) { }

        return val;
    }

    // ----------------------------------------------------------------------
    // parse_float
    // ----------------------------------------------------------------------
    private static float parse_float(String pValue, float pDefault) {
        // Callers pass the field's current value as pDefault, so unparseable text leaves that
        // field unchanged.
        float val = pDefault;

        try { val = Float.parseFloat(pValue);
        } catch (Exception e) { }

        return val;
    }

    // ----------------------------------------------------------------------
    // parse_date
    // ----------------------------------------------------------------------
    private static Date parse_date(String pValue, Date pDefault) {
        Date date  = pDefault;

        // Reads fixed positions: year 0-3, month 5-6, day 8-9, hour 11-12, minute 14-15, and
        // optional seconds 17-18; the separator characters are not checked. Shorter input returns
        // pDefault and leaves the static fields unchanged. Non-digits at these positions throw
        // NumberFormatException to the caller.
        if (pValue != null && pValue.length() >= 16)
        {
            mYear  = Integer.parseInt(pValue.substring(0,4)) - 1900;
            mMonth = Integer.parseInt(pValue.substring(5,7)) - 1;
            mDay   = Integer.parseInt(pValue.substring(8,10));
            mHour  = Integer.parseInt(pValue.substring(11,13));
            mMin   = Integer.parseInt(pValue.substring(14,16));
            mSec   = 0;
            if ( pValue.length() >= 19 )
            {
                mSec = Integer.parseInt(pValue.substring(17,19));
            }
            date = new Date(mYear,mMonth,mDay,mHour,mMin,mSec);

            // getTimezoneOffset gives the minutes to add to local time to reach UTC, e.g. -120 at
            // UTC+2. Subtracting it moves a 'Z' time that was built as local 10:00 forward two
            // hours, to the instant 10:00 UTC.
            long min = new Date().getTimezoneOffset();
            if (pValue.charAt(pValue.length()-1) == 'Z')
            {
	            date.setTime(date.getTime() - min * 60 * 1000);
	        }
        }

        return date;
    }

    // ----------------------------------------------------------------------
    // parse_time
    // ----------------------------------------------------------------------
    private static Date parse_time(String pDate, String pTime)
    {
        Date date = new Date();

        // pDate is read as yyyy-MM-dd and pTime as HH:mm:ss, and pTime is read only when pDate is
        // long enough. If either string is too short, the current date and time are returned.
        if (pDate != null && pDate.length() >= 10)
        {
            int year  = Integer.parseInt(pDate.substring(0,4)) - 1900;
            int month = Integer.parseInt(pDate.substring(5,7)) - 1;
            int day   = Integer.parseInt(pDate.substring(8,10));
            if (pTime != null && pTime.length() >= 8)
            {
                int hour  = Integer.parseInt(pTime.substring(0,2));
                int min   = Integer.parseInt(pTime.substring(3,5));
                int sec   = Integer.parseInt(pTime.substring(6,8));
                date = new Date(year,month,day,hour,min,sec);
            }
        }
        return date;
    }

    // ----------------------------------------------------------------------
    // decode_foreca_id(wid)
    // ----------------------------------------------------------------------
    private static void decode_foreca_id(String wid)
    {
        String weather_id = "";
        String icon = "";

        // Character 1 must be a digit, or parseFloat throws NumberFormatException to the caller.
        if (wid != null && wid.length() == 4)
        {
            icon = wid.substring(0,1);
            // Digits 0 to 4 give 0 to 100 in steps of 25; higher digits are capped, e.g. '5' gives
            // 125 and then 100.
            mCloud = Float.parseFloat(wid.substring(1,2))*100f/4f;
            if (mCloud > 100) {
                mCloud = 100;
            }

            // code 801
            if (wid.charAt(1) == '5')
            {
                icon = "02" + icon;
                weather_id = "801";
            }
            // code 701 mist
            else if (wid.charAt(1) == '6')
            {
                icon = "50" + icon;
                weather_id = "701";
            }
            // code 80X
            else if (wid.charAt(2) == '0')
            {
                // Branches are tested in order, so digits 5 and 6 at position 1 take priority.
                // Example: "x300" has '3' at position 1 and '0' at position 2, giving id 803, icon
                // "03x" and cloud 75.
                weather_id = "80" + wid.charAt(1);
                icon = "0" + wid.charAt(1) + icon;
            }
            // code 211
            else if (wid.charAt(2) == '4')
            {
                icon = "11" + icon;
                weather_id = "211";
            }
            // code 50X
            else if (wid.charAt(3) == '0')
            {
                // Reached only when position 2 is neither '0' nor '4'; e.g. "x220" gives id 502
                // and icon "10x".
                weather_id = "50" + wid.charAt(2);
                icon = "10" + icon;
            }
            // code 61X rain snow
            else if (wid.charAt(3) == '1')
            {
                weather_id = "61" + wid.charAt(2);
                icon = "13" + icon;
            }
            // code 60X rain snow
            else if (wid.charAt(3) == '2')
            {
                weather_id = "60" + wid.charAt(2);
                icon = "13" + icon;
            }
        }
        mIcon = icon;
        // Only a matched branch overwrites mID.
        if (weather_id.length() > 0) {
            mID = Integer.parseInt(weather_id);
        }
    }

    // ----------------------------------------------------------------------
    // getDataForPoint
    // ----------------------------------------------------------------------
    private static String getDataForPoint(String pData, String pPoint) {
	    String str = "";

        // Returns the first segment containing pPoint, trimmed, or "" if none does. The text before
        // the first "stationId" is also searched.
        String[] split = pData.split("stationId");
        // split takes a regular expression, but "stationId" has no special characters, so the text
        // is split on it literally.
        for (int i = 0; i < split.length; i++) {
            if (split[i].contains(pPoint)) {
                str = split[i].trim();
                break;
            }
        }

        return str;
    }

    // ----------------------------------------------------------------------
    // delete_quotes
    // ----------------------------------------------------------------------
    private static String delete_quotes(String str)
    {
        // Removes one leading quote, then one trailing '}', then one trailing quote, trimming
        // between steps; e.g. "Clear"} becomes Clear. The brace is removed before the closing
        // quote so that a value at the end of an object still loses its quote. Null becomes "".
        if (str != null)
        {
            str = str.trim();
            if (str.length() > 0)
            {
                if (str.startsWith("\"")) {
                    str = str.substring(1);
                }
                if (str.endsWith("}")) {
                    str = str.substring(0,str.length()-1);
                    str = str.trim();
                }
                if (str.endsWith("\"")) {
                    str = str.substring(0,str.length()-1);
                    str = str.trim();
                }
            }
        }
        else {
            str = "";
        }
        return str;
    }

    // ----------------------------------------------------------------------
    // get_item
    // ----------------------------------------------------------------------
    private static boolean get_item(String str, String item)
    {
        boolean ok = false;
        int i = str.indexOf(item);
        if (i >= 0) {
	        // The ':' and the ',' are both searched from the key's position, so the value ends at
	        // the first comma after the key; e.g. with key "temp", the text "temp":12.5,"rhum":80
	        // gives 12.5. A key with no later comma makes indexOf return -1, and substring then
	        // throws, which ends the read loop in the public methods.
	        mValue = delete_quotes(str.substring( str.indexOf(":",i)+1, str.indexOf(",",i) ));
            ok = true;
        }
        return ok;
    }

    // ----------------------------------------------------------------------
    // get_item_from_position
    // ----------------------------------------------------------------------
    private static boolean get_item_from_position(String str, int pStart)
    {
        boolean ok = false;
        // Both characters are searched from pStart independently, so the value lies between the
        // first '>' and the first '<' at or after the key; if the '<' comes first, substring
        // throws.
        int s = str.indexOf(">",pStart);
        int e = str.indexOf("<",pStart);
        if (s >= 0 && e >= 0) {
	        mValue = delete_quotes(str.substring(s+1,e));
            ok = true;
        }
        return ok;
    }

    // ----------------------------------------------------------------------
    // get_hour_item
    // ----------------------------------------------------------------------
    private static boolean get_hour_item(String str, String item) {
	    int i = str.indexOf(item);
	    if (i >= 0) {
            return get_item_from_position(str, i);
        }

        return false;
    }

    // ----------------------------------------------------------------------
    // get_img_item
    // ----------------------------------------------------------------------
    private static boolean get_img_item(String str, String item)
    {
        boolean ok = false;
        int i = str.indexOf(item);
        if (i >= 0) {
	        // Takes the first quoted string after the key and keeps the four characters after its
	        // last '/'; e.g. "/img/w270.png" gives "w270". A missing closing quote, or fewer than
	        // four characters after the slash, makes substring throw.
	        int s = str.indexOf("\"",i+item.length());
	        if (s >= 0) {
	            s = s+1;
                int e = str.indexOf("\"",s);
	            str = str.substring(s,e);
                int l = str.lastIndexOf("/");
	            if (l > 0)
	            {
	                mValue = str.substring(l+1,l+5);
	                ok = true;
                }
            }
        }
        return ok;
    }

    // ----------------------------------------------------------------------
    // parse_now_weather
    // ----------------------------------------------------------------------
    private static boolean parse_now_weather(AllWeather pWeather, String pStr)
    {
        boolean ok = false;

        // Each key is looked up at its first occurrence in pStr, and ok becomes true as soon as
        // any key is found.
        if (get_item(pStr,"\"symb\""))
        {
            decode_foreca_id(mValue);
            // Only the id and the icon are taken from the symbol; cloud cover comes from its own
            // "cloud" key below.
            pWeather.Today.setWeatherId(mID);
            pWeather.Today.setWeatherIcon(mIcon);
            ok = true;
        }
        if (get_item(pStr,"\"temp\""))
        {
            pWeather.Today.setTemperature( parse_float(mValue, pWeather.Today.getTemperature()) );
            ok = true;
        }
        if (get_item(pStr,"\"rhum\""))
        {
            pWeather.Today.setHumidity( parse_float(mValue, pWeather.Today.getHumidity()) );
            ok = true;
        }
        if (get_item(pStr,"\"pres\""))
        {
            pWeather.Today.setPressure( Math.round( parse_float(mValue, pWeather.Today.getPressure())) );
            ok = true;
        }
        if (get_item(pStr,"\"dewp\""))
        {
            pWeather.Today.setDewPoint( parse_float(mValue, pWeather.Today.getDewPoint()) );
            ok = true;
        }
        if (get_item(pStr,"\"winds\""))
        {
            pWeather.Today.setWindSpeed( parse_float(mValue, pWeather.Today.getWindSpeed()) );
            ok = true;
        }
        if (get_item(pStr,"\"windd\""))
        {
            pWeather.Today.setWindDirection( parse_float(mValue, pWeather.Today.getWindDirection()) );
            ok = true;
        }
        if (get_item(pStr,"\"cloud\""))
        {
            pWeather.Today.setCloudValue( parse_float(mValue, pWeather.Today.getCloudValue()) );
            ok = true;
        }
        if (get_item(pStr,"\"flike\""))
        {
            pWeather.Today.setFeelsLike( parse_float(mValue, pWeather.Today.getFeelsLike()) );
            ok = true;
        }
        if (get_item(pStr,"\"wx\""))
        {
            pWeather.Today.setWeatherDescription( mValue.toLowerCase() );
            ok = true;
        }

        if (get_item(pStr,"\"time\""))
        {
            // "updated" in parse_day_forecast also sets Today's date, so whichever of the two
            // lines is read last wins; text too short for parse_date gives the current time.
            pWeather.Today.setDate( parse_date(mValue,new Date()) );
            ok = true;
        }

        return ok;
    }

    // ----------------------------------------------------------------------
    // parse_day_forecast
    // ----------------------------------------------------------------------
    private static boolean parse_day_forecast(AllWeather pWeather, String pStr)
    {
        boolean ok = false;
        String date = "";
        // Read first because sunrise and sunset hold only a time; without a "date" key, parse_time
        // gets "" and returns the current moment.
        if (get_item(pStr,"\"date\""))
        {
            date = mValue;
        }

        if (get_item(pStr,"\"sunrise\""))
        {
            pWeather.City.setSunRise( parse_time(date,mValue) );
            ok = true;
        }
        if (get_item(pStr,"\"sunset\""))
        {
            pWeather.City.setSunSet( parse_time(date,mValue) );
            ok = true;
        }
        if (get_item(pStr,"\"tmin\""))
        {
            pWeather.Today.setTemperatureMin( parse_float(mValue, pWeather.Today.getTemperatureMin()) );
            ok = true;
        }
        if (get_item(pStr,"\"tmax\""))
        {
            pWeather.Today.setTemperatureMax( parse_float(mValue, pWeather.Today.getTemperatureMax()) );
            ok = true;
        }

        if (get_item(pStr,"\"updated\""))
        {
            pWeather.Today.setDate( parse_date(mValue,new Date()) );
            ok = true;
        }

        return ok;
    }

    // ----------------------------------------------------------------------
    // parse_week_forecast
    // ----------------------------------------------------------------------
    private static boolean parse_week_forecast(AllWeather pWeather, String pStr)
    {
        // Cleared so that a repeated "data:" line replaces the daily list instead of adding to it.
        pWeather.Daily.clear();
        // Every closing brace becomes '@' and the text is split there, so each object ends one
        // segment; a literal '@' in the data would also split.
        pStr = pStr.replace('}','@');
        String[] split = pStr.split("@");
	    Weather  day = null;
	    int day_cur = -1;
	    int temp_num = 0;
	    boolean day_main = false;
	    boolean ok = false;

        for (int i = 0; i < split.length; i++)
        {
            String str = split[i];
            if (get_item(str,"\"time\""))
            {
	            // Called only for its side effect on the static date fields. If the value is too
	            // short, those fields keep their earlier values, and the entry joins the current
	            // day.
	            parse_date(mValue,new Date());
                // A new Weather starts when the day of month changes, e.g. an entry at 22:00 on
                // the 5th followed by one at 01:00 on the 6th.
                if (day_cur != mDay)
                {
                    day_cur = mDay;
                    day = new Weather();
                    day.setTime(0);
                    pWeather.Daily.add(day);
                    day.setTemperatureMax(0);
	                day.setTemperatureMin(0);
                    day_main = false;
                    temp_num = 0;
                    ok = true;
                }

                // The getTime()==0 test depends on the setTime(0) done at creation, so the day's
                // date is set once, to noon of the first entry's day.
                Date date = new Date(mYear,mMonth,mDay,12,0,0);
                if (day.getTime()==0) {
                    day.setDate(date);
                }

                // daily conditions come from the first entry after 10 o'clock
                if (mHour > 10)
                {
                    // mHour > 10 means 11:00 or later, and day_main lets only the first such entry
                    // supply wind direction, humidity, pressure and symbol; e.g. with entries at
                    // 09, 12 and 15, only 12 is used.
                    if (!day_main)
                    {
                        day_main = true;
                        if (get_item(str,"\"windd\""))
                        {
                            day.setWindDirection( parse_float(mValue, day.getWindDirection()) );
                        }
                        if (get_item(str,"\"rhum\""))
                        {
                            day.setHumidity( parse_float(mValue, day.getHumidity()) );
                        }
                        if (get_item(str,"\"pres\""))
                        {
                            day.setPressure( Math.round( parse_float(mValue, day.getPressure())) );
                        }
                        if (get_item(str,"\"symb\""))
                        {
                            decode_foreca_id(mValue);
                            day.setCloudValue(mCloud);
                            day.setWeatherId(mID);
                            day.setWeatherIcon(mIcon);
                        }
                    }
                }

                if (get_item(str,"\"temp\""))
                {
	                // The first temperature of a day sets both minimum and maximum, and later ones
	                // widen the range; e.g. 3, 7, 1 gives min 1 and max 7. temp_num is reset for
	                // each new day.
	                float value = parse_float(mValue, day.getTemperatureMin());
                    if (temp_num == 0)
                    {
                        day.setTemperatureMax(value);
                        day.setTemperatureMin(value);
                        temp_num++;
                    }
                    else
                    {
	                    if (day.getTemperatureMax() < value) {
		                    day.setTemperatureMax(value);
	                    }
	                    if (day.getTemperatureMin() > value) {
		                    day.setTemperatureMin(value);
	                    }
                    }
                }

                if (get_item(str,"\"rainp\""))
                {
                    // The value is taken as a percentage and divided by 100, e.g. "40" appends
                    // 0.4. The default is multiplied by 100 first, so unparseable text appends the
                    // current precipitation.
                    day.appendPrecipitation(parse_float(mValue, day.getPrecipitation()*100)/100);
                }

                if (get_item(str,"\"winds\""))
                {
                    day.appendWindSpeed(parse_float(mValue, day.getWindSpeed()));
                }
            }
        }

        // True when at least one day was created.
        return ok;
    }

    // ----------------------------------------------------------------------
    // parse_hour_forecast
    // ----------------------------------------------------------------------
    private static boolean parse_hour_forecast(AllWeather pWeather, String pStr, String pDay)
    {
        boolean ok = false;

        // pDay is read as yyyyMMdd with no separators, and its 1-based month is converted below.
        int year  = Integer.parseInt(pDay.substring(0,4));
        int month = Integer.parseInt(pDay.substring(4,6));
        int day   = Integer.parseInt(pDay.substring(6,8));
        // Each segment after a "value time" marker holds one hour's markup; segments without
        // "time_24h" are skipped.
        String[] split = pStr.split("value time");
	    Weather hour = null;

        for (int i = 0; i < split.length; i++) {
            String str = split[i];
            if (get_hour_item(str, "time_24h\"")) {
                // Only a plain hour number creates an entry, e.g. "14" gives 14:00 on pDay; values
                // containing ':' are skipped.
                if (!mValue.contains(":")) {
                    hour = new Weather();
                    // tmpHourly is appended to and is not cleared here.
                    pWeather.tmpHourly.add(hour);
                    int hr = Integer.parseInt(mValue);

                    hour.setDate(new Date(year - 1900, month - 1, day, hr, 0));

                    // The "cold" and "warm" markers both set the temperature. The plain marker has
                    // its closing quote right after temp_c, so it does not match those classes,
                    // and it sets feels-like. In this method, unparseable numbers throw instead of
                    // falling back to a default.
                    if (get_hour_item(str, "\"value temp temp_c cold\"")) {
                        hour.setTemperature(Float.parseFloat(mValue));
                        ok = true;
                    }
                    if (get_hour_item(str, "\"value temp temp_c warm\"")) {
                        hour.setTemperature(Float.parseFloat(mValue));
                        ok = true;
                    }
                    if (get_hour_item(str, "\"value temp temp_c\"")) {
                        hour.setFeelsLike(Float.parseFloat(mValue));
                        ok = true;
                    }
                    if (get_hour_item(str, "\"humidity\"")) {
                        hour.setHumidity(Float.parseFloat(mValue));
                        ok = true;
                    }
                    if (get_hour_item(str, "\"value wind wind_ms\"")) {
                        hour.setWindSpeed(Float.parseFloat(mValue));
                        ok = true;
                    }
                    if (get_img_item(str, "\"wind\"")) {
                        // The first character of the four-character image name is dropped, e.g.
                        // "w270" gives 270.
                        hour.setWindDirection(Float.parseFloat(mValue.substring(1)));
                        ok = true;
                    }
                    if (get_img_item(str, "\"symb\"")) {
                        decode_foreca_id(mValue);
                        hour.setCloudValue(mCloud);
                        hour.setWeatherId(mID);
                        hour.setWeatherIcon(mIcon);

                        ok = true;
                    }
                    if (get_hour_item(str, "\"value pres pres_hpa\"")) {
                        // Takes the number before the first space and rounds it, e.g. "1013 hPa"
                        // gives 1013; without a space, substring throws.
                        int index = mValue.indexOf(' ');
                        hour.setPressure(Math.round(Float.parseFloat(mValue.substring(0, index))));
                        ok = true;
                    }
                    // Uses the last space-separated token before the second '%' in the segment,
                    // e.g. "... 35%" gives 0.35; text up to the first '%' is skipped.
                    int per1 = str.indexOf('%');
                    if (per1 > 0) {
                        int per2 = str.indexOf('%', per1 + 1);
                        if (per2 > 0) {
                            mValue = str.substring(0, per2);
                            int index = mValue.lastIndexOf(' ');
                            mValue = mValue.substring(index + 1);
                            hour.setPrecipitation(Float.parseFloat(mValue) / 100);
                            ok = true;
                        }
                    }
                    // Any created hour marks success, even when none of its values were found.
                    ok = true;
                }
            }
        }
        return ok;
    }

    // ----------------------------------------------------------------------
    // parse_gmi
    // ----------------------------------------------------------------------
    private static boolean parse_gmi(AllWeather pWeather, String pStr)
    {
	    boolean ok = false;

        // The test is > 0, so a marker at position 0 is not accepted. The number runs from after
        // the third '_' counted from the marker to the next '.', e.g. "biom_legend_value_3." gives
        // 3, which is stored as 0.6.
        int i = pStr.indexOf("biom_legend_value");
        if (i > 0)
        {
	        int a = pStr.indexOf("_",i);
	        a = pStr.indexOf("_",a+1);
	        a = pStr.indexOf("_",a+1);
	        int b = pStr.indexOf(".",a);
	        float gmi = Float.parseFloat(pStr.substring(a+1,b));
	        pWeather.Today.setGMI(gmi/5);
            ok = true;
        }

        return ok;
    }

    // ----------------------------------------------------------------------
    // parse_location
    // ----------------------------------------------------------------------
    private static boolean parse_location(AllWeather pWeather, String pStr)
    {
        // Returns false when pWeather or Today is null, although the values go into City.
        if (pWeather == null) {
            return false;
        }
        if (pWeather.Today == null) {
            return false;
        }

        // Latitude is read only when longitude is present, and the result depends on longitude
        // alone.
        if (get_item(pStr,"\"lon\"")) {
        pWeather.City.setLongtitude( parse_float(mValue, pWeather.City.getLongtitude()) );
	    if (get_item(pStr,"\"lat\""))
            {
	        pWeather.City.setLatitude( parse_float(mValue, pWeather.City.getLatitude()) );
            }
	        return true;
        }
        else
        {
	        return false;
        }
    }

    // ----------------------------------------------------------------------
    // parse_html_weather
    // ----------------------------------------------------------------------
    public static boolean parse_html_weather(AllWeather pWeather, InputStream pInput, String pPoint) {
        // Cleared so the message describes only this parse.
        pWeather.ErrorMessage = "";
	    boolean now_ok = false;
	    boolean day_ok = false;
	    boolean week_ok = false;
	    boolean gmi_ok = false;
	    boolean loc_ok = false;
	    boolean ok = false;

        try
        {
	        BufferedReader myReader = new BufferedReader(new InputStreamReader(pInput));

            try
            {
                // InputStreamReader uses the platform default charset.
                String  string;
                while ((string = myReader.readLine()) != null)
                {
                    string = string.trim();
                    // A line goes to the first marker it contains. "data:" lines are used for the
                    // week only until a day forecast has been parsed.
                    if (string.contains("obs:")) {
                        // The observation line is narrowed to the segment mentioning pPoint; if
                        // there is none, "" is parsed and now_ok becomes false.
                        now_ok = parse_now_weather(pWeather, getDataForPoint(string, pPoint));
                    } else if (string.contains("dayForecast:")) {
                        day_ok = parse_day_forecast(pWeather,string);
                    } else if (string.contains("data:") && !day_ok) {
                        week_ok = parse_week_forecast(pWeather, string);
                    } else if (string.contains("biom_legend_value")) {
                        gmi_ok = parse_gmi(pWeather, string);
                    } else if (string.contains("\"lon\":")) {
                        loc_ok = parse_location(pWeather, string);
                    }
                    // Each flag holds the result of the last line handled for its section. Reading
                    // stops once all five flags are true and otherwise runs to the end of input.
                    ok = now_ok && day_ok && week_ok && gmi_ok && loc_ok;

                    if (ok) {
                        break;
                    }
                }
            }

            catch (IOException e)
            {
            }
        }
        catch (Exception e)
        {
            // Runtime exceptions from the parsers, such as NumberFormatException or
            // StringIndexOutOfBoundsException, end reading here, and the flags keep the values set
            // before the exception.
            e.printStackTrace();
        }

        // A suffix is added for each missing section except the day forecast, which shows up only
        // as "error parse"; e.g. failing only the week section gives "error parse week".
        if (!ok) {
            pWeather.ErrorMessage = "error parse";
        }
        if (!now_ok) {
            pWeather.ErrorMessage += " now";
        }
        if (!week_ok) {
            pWeather.ErrorMessage += " week";
        }
        if (!gmi_ok) {
            pWeather.ErrorMessage += " gmi";
        }
        if (!loc_ok) {
            pWeather.ErrorMessage += " location";
        }

        return ok;
    }

    // ----------------------------------------------------------------------
    // parse_html_hour
    // ----------------------------------------------------------------------
    public static boolean parse_html_hour(AllWeather pWeather, InputStream pInput, String pDay) {
        pWeather.ErrorMessage = "";
        boolean ok = false;

        try
        {
            BufferedReader myReader = new BufferedReader(new InputStreamReader(pInput));
            try
            {
                String  string;
                while ((string = myReader.readLine()) != null)
                {
                    string = string.trim();

                    // Reading stops at the first "time_24h" line that yields an hour; lines that
                    // yield none do not stop it.
                    if (string.contains("time_24h")) {
                        ok = parse_hour_forecast(pWeather,string,pDay);
                        if (ok) {
                            break;
                        }
                    }
                }
            }
            catch (IOException e)
            {
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (!ok) {
            pWeather.ErrorMessage = "error parse hour";
        }

        return ok;
    }
}
