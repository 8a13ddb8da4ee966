/*
 * Holds an int key together with the Preference it belongs to.
 */
package lcf.clock.prefs;

import android.preference.Preference;

public class MainPrefs {
	public int mKey;
	public Preference mPreference;
	
	MainPrefs(int key, Preference preference) {
		mKey = key;
		mPreference = preference;
	}
}
