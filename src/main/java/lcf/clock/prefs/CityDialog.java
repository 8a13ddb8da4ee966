/*
 * Settings dialog that searches cities by name through WeatherMain.findCities, using the stored
 * API key, and lists the results with CityListAdapter. Each search first clears the list. While a
 * request is pending the search button is disabled, and the callback then shows an error, "not
 * found" or the rows. Tapping a row stores that city's name, query id, latitude and longitude in
 * one edit and closes the dialog.
 */
package lcf.clock.prefs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import lcf.clock.R;
import lcf.weather.City;
import lcf.weather.CityRequestResult;
import lcf.weather.ForecaCitiesCallback;
import lcf.weather.WeatherMain;

/**
 * Searches OpenWeather's cities by name and stores the one picked: its name, id (name and country
 * as OpenWeather's city query takes them), latitude and longitude.
 */
public class CityDialog extends PrefsDialog
{
    private EditText mSearchText;
    private Button mSearchButton;
    private TextView mStatus;
    private ListView mList;
    private SharedPreferences mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.city_dialog);
        setTitle(R.string.cat1_city);
        applySize(R.id.dcityroot);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mSearchText = (EditText) findViewById(R.id.citysearch);
        mSearchButton = (Button) findViewById(R.id.buttonSearch);
        mStatus = (TextView) findViewById(R.id.searchStatus);
        mList = (ListView) findViewById(R.id.citieslist);

        mSearchButton.setOnClickListener(v -> search());
        findViewById(R.id.closeButton).setOnClickListener(v -> finish());
        // The adapter's getItem returns the City, which is why this cast holds.
        mList.setOnItemClickListener((parent, view, position, id) -> {
            final City city = (City) parent.getItemAtPosition(position);
            // The query id is name and country joined by a comma, for example "Paris,FR".
            mPrefs.edit()
                    .putString(getString(R.string.key_city), city.getName())
                    .putString(getString(R.string.key_city_id), city.getName() + "," + city.getCountry())
                    .putFloat(getString(R.string.key_city_lat), city.getLatitude())
                    .putFloat(getString(R.string.key_city_lon), city.getLongtitude())
                    .apply();
            finish();
        });
    }

    /**
     * A blank name finds nothing without asking the server.
     */
    private void search()
    {
        final String name = mSearchText.getText().toString().trim();
        // Clearing first means results from an earlier search never stay visible next to the new
        // status.
        mList.setAdapter(new CityListAdapter(this, new ArrayList<City>()));
        if (name.length() == 0)
        {
            mStatus.setText(R.string.notfound);
            return;
        }
        mStatus.setText(R.string.search_process);
        mSearchButton.setEnabled(false);
        // With no key stored, an empty string is sent and any failure comes back through
        // result.error.
        WeatherMain.findCities(name, mPrefs.getString(getString(R.string.key_api_key), ""), new ForecaCitiesCallback()
        {
            @Override
            public void ready(CityRequestResult result)
            {
                // Re-enabled on every outcome, so a failed search can be retried.
                mSearchButton.setEnabled(true);
                if (result.error)
                {
                    mStatus.setText(result.text_error);
                }
                else if (result.list_city.isEmpty())
                {
                    mStatus.setText(R.string.notfound);
                }
                else
                {
                    mStatus.setText("");
                    // A new adapter replaces the empty one set at the start of the search.
                    mList.setAdapter(new CityListAdapter(CityDialog.this, result.list_city));
                }
            }
        });
    }
}
