/*
 * Holds one snapshot of weather state: the city, the current reading, hourly and daily lists, one
 * update timestamp per source, and flags for user sensors. Set copies another snapshot into this
 * one in place, and the three query methods test whether any of a chosen group of timestamps is
 * set.
 */
package lcf.weather;

import java.util.ArrayList;
import java.util.List;

public class AllWeather
{
   public City City = new City();
   public Weather Today = new Weather();
   public List<Weather> tmpHourly = new ArrayList<>();
   public List<Weather> Hourly = new ArrayList<>();       // Array of Weather data
   public List<Weather> Daily = new ArrayList<>();

   public long OnecallUpdated = 0;    // Time stamp of last update
   public long WeatherUpdated = 0;    // Time stamp of last update
   public long ForecastUpdated = 0;   // Time stamp of last update
   public long ForecaUpdated = 0;     // Time stamp of last update
   public long NarodMonUpdated = 0;   // Time stamp of last update
   public long NarodMonTemperatureUpdated = 0;   // Time stamp of last update
   public long NarodMonPressureUpdated = 0;      // Time stamp of last update
   public long UserSensorsUpdated = 0;      // Time stamp of last update
   public boolean UseUserTemperature = false;
   public boolean UseUserPressure = false;
   public String ErrorMessage = "";
   public boolean FromCache = true;


   /**
    * Copies in place, reusing existing Weather objects and calling their Set. A null source list
    * makes this list null too, and null entries stay null. tmpHourly and FromCache are left
    * untouched.
    */
   public void Set(AllWeather weather)
   {
      if(weather == null) return;

      if(weather.Today != null)
      {
         if(this.Today == null) this.Today = new Weather();
         this.Today.Set(weather.Today);
      } else
      {
         this.Today = null;
      }

      if(weather.Hourly != null)
      {
         if(this.Hourly == null) this.Hourly = new ArrayList<>();

         // Example: this list has 5 entries and the source has 3. Entries 0 to 2 are copied, and
         // the loop below removes the last 2. If this list has 1 entry instead, new Weather
         // objects are added to reach index 2.
         if(weather.Hourly.size() > 0)
         {
            for(int ii = 0; ii < weather.Hourly.size(); ii++)
            {
               while(this.Hourly.size() <= ii) this.Hourly.add(new Weather());

               if(weather.Hourly.get(ii) != null)
               {
                  if(this.Hourly.get(ii) == null) this.Hourly.set(ii, new Weather());
                  this.Hourly.get(ii).Set(weather.Hourly.get(ii));
               } else
               {
                  this.Hourly.set(ii, null);
               }
            }
         }

         // Trims extra tail entries so the size matches the source; an empty source empties this
         // list.
         while(this.Hourly.size() != weather.Hourly.size())
         {
            this.Hourly.remove(this.Hourly.size() - 1);
         }
      } else
      {
         this.Hourly = null;
      }

      if(weather.Daily != null)
      {
         if(this.Daily == null) this.Daily = new ArrayList<>();

         if(weather.Daily.size() > 0)
         {
            for(int ii = 0; ii < weather.Daily.size(); ii++)
            {
               while(this.Daily.size() <= ii) this.Daily.add(new Weather());

               if(weather.Daily.get(ii) != null)
               {
                  if(this.Daily.get(ii) == null) this.Daily.set(ii, new Weather());
                  this.Daily.get(ii).Set(weather.Daily.get(ii));
               } else
               {
                  this.Daily.set(ii, null);
               }
            }
         }

         while(this.Daily.size() != weather.Daily.size())
         {
            this.Daily.remove(this.Daily.size() - 1);
         }
      } else
      {
         this.Daily = null;
      }

      this.OnecallUpdated = weather.OnecallUpdated;
      this.WeatherUpdated = weather.WeatherUpdated;
      this.ForecastUpdated = weather.ForecastUpdated;
      this.ForecaUpdated = weather.ForecaUpdated;
      this.NarodMonUpdated = weather.NarodMonUpdated;
      this.NarodMonTemperatureUpdated = weather.NarodMonTemperatureUpdated;
      this.NarodMonPressureUpdated = weather.NarodMonPressureUpdated;
      this.UserSensorsUpdated = weather.UserSensorsUpdated;
      this.ErrorMessage = weather.ErrorMessage;
      this.UseUserTemperature = weather.UseUserTemperature;
      this.UseUserPressure = weather.UseUserPressure;

      this.City.Set(weather.City);
   }

   /**
    * True once any source has set its timestamp above 0.
    */
   public boolean Updated()
   {
      return ForecaUpdated > 0 || OnecallUpdated > 0 || WeatherUpdated > 0 || ForecastUpdated > 0 || NarodMonUpdated > 0 || NarodMonTemperatureUpdated > 0 || NarodMonPressureUpdated > 0 || UserSensorsUpdated > 0;
   }

   /**
    * Same as Updated, but counting only these four sources.
    */
   public boolean TemperatureUpdated()
   {
      return ForecaUpdated > 0 || OnecallUpdated > 0 || WeatherUpdated > 0 || NarodMonTemperatureUpdated > 0;
   }

   /**
    * Like TemperatureUpdated, except that it counts the NarodMon pressure timestamp in place of
    * the temperature one.
    */
   public boolean NowUpdated()
   {
      return ForecaUpdated > 0 || OnecallUpdated > 0 || WeatherUpdated > 0 || NarodMonPressureUpdated > 0;
   }
}
