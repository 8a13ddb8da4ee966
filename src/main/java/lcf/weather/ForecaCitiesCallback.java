/*
 * Carries a city search result back to the caller: the worker stores the result with setResult and
 * then posts this Runnable, whose run passes it to ready.
 */
package lcf.weather;

public abstract class ForecaCitiesCallback implements Runnable
{
   private String mPattern = null;
   private CityRequestResult mResult;

   @Override
   public void run()
   {
      ready(mResult);
   }

   void setResult(CityRequestResult result)
   {
      this.mResult = result;
   }

   void setPattern(String pattern)
   {
      this.mPattern = pattern;
   }

   public String getPattern()
   {
      return this.mPattern;
   }

   public abstract void ready(CityRequestResult result);
}
