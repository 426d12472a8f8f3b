/*
 * Robolectric tests that tie the parking detector to the screens. The settings opt-out stops or
 * restarts the service, the main screen starts it only with consent and no opt-out, and a parking
 * broadcast makes the maps tab offer walking directions to the car one time. No service really
 * runs: the tests read the next started service intent, deliver broadcasts by idling the main
 * looper, and edit the shared preferences directly to set each case.
 */
package br.com.melbero.rastreador;

import static br.com.melbero.rastreador.MainScreenTest.fix;
import static br.com.melbero.rastreador.MainScreenTest.mainScreen;
import static br.com.melbero.rastreador.MainScreenTest.selectTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;

import fenronor.pd.service.MobilityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParkingScreensTest {

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void theSettingsOptOutStopsOrRunsTheService() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference optOut = settings.findPreference("parking_notification");

		// Turning the opt-out on sends the stop action to MobilityService, which its
		// onStartCommand checks for.
		optOut.getOnPreferenceChangeListener().onPreferenceChange(optOut, true);
		Intent stop = shadowOf(settings).getNextStartedService();
		assertEquals("fenronor.pd.service.StopMobilityService", stop.getAction());
		assertEquals(MobilityService.class.getName(), stop.getComponent().getClassName());

		// Turning it off starts the service again by its action name.
		optOut.getOnPreferenceChangeListener().onPreferenceChange(optOut, false);
		assertEquals("fenronor.pd.service.MobilityService", shadowOf(settings).getNextStartedService().getAction());
	}

	@Test
	public void theMainScreenRunsDetectionOnlyWithConsentAndNoOptOut() {
		// With neither preference set, no service starts.
		assertNull(shadowOf(mainScreen()).getNextStartedService());

		prefs.edit().putBoolean(MainActivity.COLLECT_AGREE, true).commit();
		Intent detection = shadowOf(mainScreen()).getNextStartedService();
		assertEquals(MobilityService.class.getName(), detection.getComponent().getClassName());

		prefs.edit().putBoolean("parking_notification", true).commit();
		// Consent combined with the opt-out also starts nothing.
		assertNull(shadowOf(mainScreen()).getNextStartedService());
	}

	@Test
	public void theMapsTabShowsTheWalkToTheParkedCarOnce() {
		TrackLocationActivity.showCarPath = false;
		// These extras match the ones MobilityService puts on a parking event.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("fenronor.pd.service.intent.PARKING_EVENT")
				.putExtra("Lat", -19.91).putExtra("Long", -43.93).putExtra("Accuracy", 8f).putExtra("Duration", 60L));
		// Delivers the broadcast, so the receiver can record the car spot before the screen is
		// built.
		shadowOf(Looper.getMainLooper()).idle();
		fix(-19.9, -43.9, 10f);
		TrackLocationActivity screen = mainScreen();
		// The first maps visit after parking asks for walking directions from the current fix to
		// the car.
		assertEquals("https://maps.google.com/maps?saddr=-19.9,-43.9&daddr=-19.91,-43.93&directionsmode=walking",
				selectTab(screen, 1).getDataString());
		selectTab(screen, 0);
		// Coming back to the tab shows only the current fix, so the directions appear just once.
		assertEquals("https://maps.google.com/maps?q=loc:-19.9,-43.9", selectTab(screen, 1).getDataString());
	}
}
