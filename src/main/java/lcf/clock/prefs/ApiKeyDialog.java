/*
 * Settings dialog for the weather service key: it fills the field with the stored key and sends
 * the trimmed text to WeatherMain.checkApiKey. The callback re-enables the button and writes
 * either the error text or the success message into the status line. The key is written to the
 * default preferences only when the check reports no error.
 */
package lcf.clock.prefs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import lcf.clock.R;
import lcf.weather.CityRequestResult;
import lcf.weather.ForecaCitiesCallback;
import lcf.weather.WeatherMain;

/**
 * Asks OpenWeather whether the entered key is valid and stores it only then. The answer is shown
 * either way.
 */
public class ApiKeyDialog extends PrefsDialog
{
    private EditText mKeyText;
    private Button mSetButton;
    private TextView mStatus;
    private SharedPreferences mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_key_dialog);
        setTitle(R.string.preference_api_key);
        applySize(R.id.dialog_layout);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mKeyText = (EditText) findViewById(R.id.apiKeyEditText);
        // Shows the currently stored key, or an empty field when none is stored.
        mKeyText.setText(mPrefs.getString(getString(R.string.key_api_key), ""));
        mSetButton = (Button) findViewById(R.id.setApiKeyButton);
        mStatus = (TextView) findViewById(R.id.setStatus);

        mSetButton.setOnClickListener(v -> check());
        findViewById(R.id.closeButton).setOnClickListener(v -> finish());
    }

    private void check()
    {
        // The trimmed text is both what gets checked and what gets stored, so surrounding spaces
        // are never saved.
        final String key = mKeyText.getText().toString().trim();
        // Stays disabled until the callback runs, so a second check can't start while one is
        // pending.
        mSetButton.setEnabled(false);
        mStatus.setText(R.string.verifying_api_key);
        WeatherMain.checkApiKey(key, new ForecaCitiesCallback()
        {
            @Override
            public void ready(CityRequestResult result)
            {
                mSetButton.setEnabled(true);
                if (result.error)
                {
                    mStatus.setText(getString(R.string.api_key_invalid) + " " + result.text_error);
                }
                else
                {
                    // A failed check never reaches this line, so any key stored earlier stays in
                    // place.
                    mPrefs.edit().putString(getString(R.string.key_api_key), key).apply();
                    mStatus.setText(R.string.api_key_ok);
                }
            }
        });
    }
}
