/*
 * Lets the user enter land and city names, search for matching Foreca points, pick one from a
 * spinner and store the choice. onCreate loads the stored land, city, point and point list from
 * AppPreferences and preselects the stored point. The search button calls
 * WeatherMain.findForecaCities, whose callback refills the shared mListPoint, rebuilds the spinner
 * adapter and re-enables the buttons. The spinner listener keeps mForecaPoint in step with the
 * selection, and OK writes the list and the three values back before closing.
 */
package lcf.clock.prefs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import lcf.clock.R;
import lcf.weather.CityRequestResult;
import lcf.weather.ForecaCitiesCallback;
import lcf.weather.WeatherMain;

public class foreca_city_dialog extends PrefsDialog
{
   private EditText mLandName,mCityName;
   private Button mSearchButton,mOkButton;
   private AppPreferences mAppPreferences;
   private List<String> mListPoint;
   private Spinner mSpinner;
   private ArrayAdapter<String> mCityListadapter;
   private String mForecaPoint;
   private TextView mSearchStatus;
   private Context mContext;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Kept so the anonymous search callback can build a new adapter with the activity as
      // context.
      mContext = this;
      setContentView(R.layout.foreca_city_dialog);
      setTitle(R.string.foreca_city_dialog_title);
      applySize(R.id.foreca_city_dialog_root_layout);

      mAppPreferences = new AppPreferences(this);
      mLandName = (EditText)findViewById(R.id.land_name);
      mLandName.setText(mAppPreferences.getForecaLand());
      mCityName = (EditText)findViewById(R.id.city_name);
      mCityName.setText(mAppPreferences.getForecaCity());
      // Starts as the stored point, so OK can save it unchanged even if the user never touches the
      // spinner.
      mForecaPoint = mAppPreferences.getForecaPoint();
      mSpinner = (Spinner)findViewById(R.id.list_point);
      mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
         @Override
         public void onItemSelected(AdapterView<?> spinner, View view, int position, long l)
         {
            if(position >= 0)
            {
               mForecaPoint = mSpinner.getItemAtPosition(position).toString();
            }
         }

         @Override
         public void onNothingSelected(AdapterView<?> spinner)
         {

         }
      });
      mSpinner.setPrompt(getString(R.string.foreca_city_dialog_point_title));
      mSearchStatus = (TextView) findViewById(R.id.search_status);
      // The adapter wraps this same list object, so the search callback's clear and add calls
      // change what the spinner shows.
      mListPoint=mAppPreferences.getForecaListPoint();
      mCityListadapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, mListPoint);
      mCityListadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      mSpinner.setAdapter(mCityListadapter);
      setPoint();

      mSearchButton = (Button)findViewById(R.id.button_check_city);
      // Both buttons stay disabled while the lookup runs; the callback re-enables search always
      // but OK only on a non-empty result.
      mSearchButton.setOnClickListener(v -> {
         mSearchButton.setEnabled(false);
         mOkButton.setEnabled(false);
         search();
      });

      findViewById(R.id.closeButton).setOnClickListener(v -> finish());

      mOkButton = (Button)findViewById(R.id.okButton);
      // OK starts enabled only when land, city and point are all non-empty.
      mOkButton.setEnabled(isCitySelected());
      mOkButton.setOnClickListener(v -> {
         mAppPreferences.setForecaListPoint(mListPoint);
         mAppPreferences.setForecaCity(mLandName.getText().toString(), mCityName.getText().toString(), mForecaPoint);

         finish();
      });
   }

   @Override
   protected void onResume()
   {
      super.onResume();

   }
   /**
    * Selects the entry equal to mForecaPoint, if there is one; with an empty list or a blank
    * point, nothing is selected.
    */
   private void setPoint()
   {
      mSpinner.setSelection(-1);
      if(!mListPoint.isEmpty() && mForecaPoint.trim().length() > 0)
      {
         int ii=0;
         for(String s:mListPoint)
         {
            if(mForecaPoint.equals(s))
            {
               mSpinner.setSelection(ii);
               break;
            }
            ii++;
         }
      }
   }
   private boolean isCitySelected()
   {
      return
              mLandName.getText().toString().length() > 0
              && mCityName.getText().toString().length() > 0
              && mForecaPoint.length() > 0;
   }

   private void search()
   {
      mSearchStatus.setText(R.string.search_process);
      ForecaCitiesCallback foreca_callback=new ForecaCitiesCallback()
      {
         @Override
         public void ready(CityRequestResult result)
         {
            // The list is cleared on every outcome, so an error or an empty result leaves the
            // spinner with no entries.
            mListPoint.clear();
            if(result.error)
            {
               mSearchStatus.setText(result.text_error);
               mSpinner.setEnabled(false);
            } else
            if(result.list_city == null || result.list_city.size() == 0)
            {
               mSearchStatus.setText(R.string.notfound);
               mSpinner.setEnabled(false);
            } else
            {
               for(int ii=0;ii<result.list_city.size();ii++)
               {
                  mListPoint.add(result.list_city.get(ii).getName());
               }
               mSearchStatus.setText("");
               mOkButton.setEnabled(true);
               mSpinner.setEnabled(true);
            }
            // A new adapter over the refilled list, followed by setPoint, reselects the stored
            // point if the new results contain it.
            mCityListadapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, mListPoint);
            mCityListadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinner.setAdapter(mCityListadapter);
            setPoint();
            mSearchButton.setEnabled(true);
         }
      };

      WeatherMain.findForecaCities(mLandName.getText().toString(), mCityName.getText().toString(),foreca_callback);
   }

}
