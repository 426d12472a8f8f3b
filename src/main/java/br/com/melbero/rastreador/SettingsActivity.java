/*
 * Shows the settings screen built from R.xml.prefs and reacts when the parking notification switch
 * changes. The listener copies the new value into the "FENRONOR_DATA" preferences. It then sends a
 * start-service intent naming the same service class, with a different action for each value.
 */
package br.com.melbero.rastreador;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {
	private static final String TAG = "TrackLocation";

	SharedPreferences mPreferences = null;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.prefs);
	
		// findPreference returns null when the XML has no entry with this key, and the next line
		// would then throw.
		Preference parking_notification = findPreference("parking_notification");
		parking_notification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if ("parking_notification".equals(preference.getKey())) {
					SharedPreferences prefs = getApplicationContext().getSharedPreferences("FENRONOR_DATA", 0);
					if (Boolean.TRUE.equals(newValue)) {
						prefs.edit().putBoolean("parking_notification", true).commit();
						Intent serviceInt = new Intent();
						serviceInt.setAction("fenronor.pd.service.StopMobilityService");
						serviceInt.setClassName(getPackageName(), "fenronor.pd.service.MobilityService");
						startService(serviceInt);
					} else {
						prefs.edit().putBoolean("parking_notification", false).commit();
						Intent serviceIntent = new Intent();
						serviceIntent.setAction("fenronor.pd.service.MobilityService");
						serviceIntent.setClassName(getPackageName(), "fenronor.pd.service.MobilityService");
						startService(serviceIntent);
					}
				}	
				// Returning true lets the framework store the new value in the preference itself.
				return true;
			}
		});
	}

}
