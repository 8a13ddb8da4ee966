/*
 * Runs one Foreca city lookup on its own thread. The constructor registers the worker in a shared
 * synchronized list and starts it. run downloads the search response, turns it into a
 * CityRequestResult, and posts the callback through a Handler, then deregisters itself. That
 * Handler binds to the Looper of the constructing thread, so ready runs there, and the worker must
 * be created on a thread that has a Looper, such as the UI thread.
 */
package lcf.weather;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ForecaCityWorker extends Thread
{
   private static final String TAG = "ForecaCityWorker";
   /**
    * Keeps a reference to each worker from construction until the end of run.
    */
   private static final List<ForecaCityWorker> workingThreads;

   static
   {
      workingThreads = Collections.synchronizedList(new ArrayList<>());
   }

   private final ForecaCitiesCallback mCitiesCallback;
   private final Handler mHandler;
   /**
    * The names this worker searches for.
    */
   private String mLandName = null;
   private String mCityName = null;


   ForecaCityWorker(String land, String city, ForecaCitiesCallback citiesCallback)
   {
      workingThreads.add(this);
      mLandName = land;
      mCityName = city;
      mCitiesCallback = citiesCallback;
      mHandler = new Handler();
      start();
   }

   @Override
   public void run()
   {
      InputStream stream;
      CityRequestResult result=new CityRequestResult();
      // A blank city name skips the download, so the callback gets an empty result with no error,
      // which the dialog reports as not found.
      if(mCityName.trim().length() > 0) {
         try
         {
            OWMUrl url = OWMUrl.getFindForecaCityUrlByName(mLandName, mCityName);
            stream = url.download();

            // read the whole response into memory
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[256];
            int read;
            try
            {
               while((read = stream.read(chunk)) != -1)
                  buffer.write(chunk, 0, read);
            } finally
            {
               stream.close();
            }

            // On a download error, the response body itself becomes the error text.
            if(url.getError())
            {
               result.error=true;
               result.text_error=buffer.toString("UTF-8");
            } else
            {
               stream = new ByteArrayInputStream(buffer.toByteArray());
               result = parse_foreca_city_html(stream);
            }

            stream.close();

         } catch(Exception ex)
         {
            Log.i(TAG, "ForecaCityWorker get Exception on download list cities", ex);
            result.error=true;
            result.text_error=ex.toString();
         }
      }

      // setResult must come before the post so that run on the handler thread sees this result.
      mCitiesCallback.setResult(result);
      mHandler.post(mCitiesCallback);

      workingThreads.remove(this);
   }

   private CityRequestResult parse_foreca_city_html(InputStream stream)
   {
      String line;
      int pos;

      CityRequestResult result=new CityRequestResult();

      BufferedReader reader=new BufferedReader(new InputStreamReader(stream));
      try
      {
         while (reader.ready())
         {
            line=reader.readLine();
            // Requires the marker past column 0, since pos>0 skips a match at the start of a line.
            pos=line.indexOf("stationName");
            if(pos>0)
            {
               do
               {
                  // Skips 14 characters from the match, which is the marker plus three more. The
                  // name ends one character before the next comma: for Oslo",... the comma is at
                  // 5, giving Oslo.
                  line=line.substring(pos+14);
                  pos=line.indexOf(",");

                  if(pos>1)
                  {
                     City city=new City();
                     city.setName(line.substring(0,pos-1));
                     result.list_city.add(city);
                  }
                  pos=line.indexOf("stationName");

               } while (pos!=-1);
               // only the first line with station names is parsed
               break;
            }
         }
      } catch (IOException e)
      {
      }

      return result;
   }

}
