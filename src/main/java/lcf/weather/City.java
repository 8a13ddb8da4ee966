/*
 * Holder for a city's name, country, coordinates and sunrise and sunset times, filled by the
 * weather parser and read by the views. Set copies another City's fields, with new Date objects,
 * so the two share no mutable state.
 */
package lcf.weather;

import java.util.Calendar;
import java.util.Date;

/**
 * A place: its name and country, coordinates and the day's sunrise and sunset.
 */
public class City
{
   /**
    * Empty strings and zero coordinates stand until the parser fills them; the sun times stay null
    * until then.
    */
   private String mName = "";
   private String mCountry = "";
   private float mLatitude = 0;
   private float mLongtitude = 0;
   private Date mSunRise = null;
   private Date mSunSet = null;

   public String getName() { return mName; }
   public void setName(String name) { mName = name; }

   public String getCountry() { return mCountry; }
   public void setCountry(String country) { mCountry = country; }

   public float getLatitude() { return mLatitude; }
   public void setLatitude(float latitude) { mLatitude = latitude; }

   public float getLongtitude() { return mLongtitude; }
   public void setLongtitude(float longtitude) { mLongtitude = longtitude; }

   public Date getSunRise() { return mSunRise; }
   public void setSunRise(Date sunRise) { mSunRise = sunRise; }

   public Date getSunSet() { return mSunSet; }
   public void setSunSet(Date sunSet) { mSunSet = sunSet; }

   /**
    * Minutes of the local day, or -1 while unknown (then no minute counts as day).
    */
   public int getSunRiseMins() { return mins(mSunRise); }
   public int getSunSetMins() { return mins(mSunSet); }

   /**
    * Converts in the default time zone. For example, a sunrise at 06:30 gives 390.
    */
   private static int mins(Date date)
   {
      if(date == null) return -1;
      Calendar c = Calendar.getInstance();
      c.setTime(date);
      return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
   }

   /**
    * Copies every field; a null argument changes nothing.
    */
   public void Set(City city)
   {
      if(city == null) return;
      mName = city.mName;
      mCountry = city.mCountry;
      mLatitude = city.mLatitude;
      mLongtitude = city.mLongtitude;
      // Copies each Date into a new object, so later changes to the source's dates do not show up
      // here.
      mSunRise = city.mSunRise == null ? null : new Date(city.mSunRise.getTime());
      mSunSet = city.mSunSet == null ? null : new Date(city.mSunSet.getTime());
   }
}
