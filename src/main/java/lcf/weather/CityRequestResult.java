/*
 * Carries the outcome of a city search: the found cities, or an error flag with its text.
 */
package lcf.weather;

import java.util.ArrayList;
import java.util.List;

public class CityRequestResult
{
   public List<City> list_city = new ArrayList<>();
   public boolean error = false;
   public String text_error = "";

   CityRequestResult()
   {
   }
}
