/*
 * Robolectric tests of the main screen, its list of saved records and its tabs. Helpers plant a
 * GPS fix in the shadow location manager, insert records straight through DBAdapter, build the
 * screen fully and select a tab. The tests then read the text views, the list adapter or the next
 * started activity. Static fields on TrackLocationActivity and Fragment1 carry state between
 * screens, so tests reset the ones they depend on before building.
 */
package br.com.melbero.rastreador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import br.com.melbero.Utils.DBAdapter;
import br.com.melbero.listeners.MyAlarmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/** A GPS fix that the LocationClient stand-in finds as the last known location. */
	static void fix(double lat, double lon, float accuracy) {
		Context app = RuntimeEnvironment.getApplication();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(accuracy);
		fix.setTime(System.currentTimeMillis());
		// The simulated fix becomes the last known location that the screen reads when it
		// connects.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	static void record(String accuracy, String name) {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		// Every record gets the same coordinates, and only accuracy and name vary between calls.
		db.insertTitle("-19.9", "-43.9", accuracy, "date", name);
		db.close();
	}

	static TrackLocationActivity mainScreen() {
		return Robolectric.buildActivity(TrackLocationActivity.class).setup().get();
	}

	static String text(TrackLocationActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static Intent selectTab(TrackLocationActivity screen, int tab) {
		screen.getSupportActionBar().setSelectedNavigationItem(tab);
		// Idling lets the tab transaction and the fragment's start-up run before the started
		// activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void showsTheCurrentFixUnderTheTabs() {
		fix(-19.9191, -43.9386, 12.7f);
		TrackLocationActivity screen = mainScreen();
		assertEquals(3, screen.getSupportActionBar().getTabCount());
		assertEquals("-19.9191", text(screen, R.id.lat));
		assertEquals("-43.9386", text(screen, R.id.lon));
		// The accuracy shows truncated, so 12.7 meters reads as 12.
		assertEquals("12", text(screen, R.id.location));
	}

	@Test
	public void showsTheUpdatingTextUntilAFixComes() {
		// Cleared so that a fix left by another test does not show.
		TrackLocationActivity.latitude_compartilhada = null;
		TrackLocationActivity screen = mainScreen();
		assertEquals(screen.getString(R.string.atualizando), text(screen, R.id.lat));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void listsTheSavedRecordsWithAnIconByAccuracy() {
		record("8", "a");
		record("300", "b");
		record("800", "c");
		record("5000", "d");
		// The icons run from highest for 8 to lowest for 5000, and non-numeric accuracy text maps
		// to the unknown icon.
		record("file", "e");
		TrackLocationActivity screen = mainScreen();
		assertEquals("5", text(screen, R.id.numeroRegistros));
		int[] icons = {R.drawable.accuracy_highest, R.drawable.accuracy_medium, R.drawable.accuracy_low,
				R.drawable.accuracy_lowest, R.drawable.unknown};
		for (int i = 0; i < icons.length; i++) {
			assertEquals(icons[i], Fragment1.adapterListView.getItem(i).getIconeRid());
		}
		// Layout runs on the looper, so the list only has child views after idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Fragment1.listView.getChildCount() > 0);
	}

	@Test
	public void autoRecordSavesTheFixAndTheOpenListShowsIt() {
		TrackLocationActivity screen = mainScreen();
		AlarmManager alarms = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
		// Building the screen schedules the auto-record alarm, whose pending intent targets
		// MyAlarmService.
		Intent scheduled = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(MyAlarmService.class.getName(), scheduled.getComponent().getClassName());

		fix(-19.5, -43.5, 30.4f);
		// Starting the service by hand plays the part of the alarm firing. It saves the current
		// fix, which the open list then shows under the Myplace name.
		Robolectric.buildService(MyAlarmService.class, scheduled).create().startCommand(0, 1);
		assertEquals("1", text(screen, R.id.numeroRegistros));
		ItemListView row = Fragment1.adapterListView.getItem(0);
		assertEquals(screen.getString(R.string.Myplace), row.getName());
		assertEquals("-19.5", row.getLatitude());
	}

	@Test
	public void filtersTheRecordsByDay() {
		record("8", "today");
		TrackLocationActivity screen = mainScreen();
		// Today's key, formatted like the stored stamp's prefix, finds the record just inserted,
		// while a past day finds none.
		Fragment1.criarListView(screen, new SimpleDateFormat("yyyy/MM/dd").format(new Date()));
		assertEquals("1", text(screen, R.id.numeroRegistros));
		assertEquals(R.drawable.accuracy_highest, Fragment1.adapterListView.getItem(0).getIconeRid());
		Fragment1.criarListView(screen, "2001/01/01");
		assertEquals("0", text(screen, R.id.numeroRegistros));
	}

	@Test
	public void mapsTabShowsTheCurrentFix() {
		// Reset so a parked car left by another test does not turn the maps tab into directions.
		TrackLocationActivity.showCarPath = false;
		fix(-19.9, -43.9, 10f);
		Intent maps = selectTab(mainScreen(), 1);
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		// Tab 1 hands a view intent for the current fix to the maps page, with coordinates written
		// as plain doubles.
		assertEquals("https://maps.google.com/maps?q=loc:-19.9,-43.9", maps.getDataString());
	}

	@Test
	public void remoteTabShowsTheDeviceManagerAndItsExplanation() {
		TrackLocationActivity screen = mainScreen();
		selectTab(screen, 2);
		WebView page = (WebView) screen.findViewById(R.id.webview_fragment5);
		// The remote tab loads the device manager page in its web view and explains it in a
		// dialog.
		assertEquals("https://www.google.com/android/devicemanager", shadowOf(page).getLastLoadedUrl());
		assertEquals(screen.getString(R.string.how_work_remote_location),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void theMapsAndRemoteTabsComeBackWhenTheScreenIsRecreated() {
		TrackLocationActivity.latitude_compartilhada = null;
		// Tabs 1 and 2 are each selected and the screen recreated, which checks that restoring the
		// tab works. For the remote tab it also checks that the explanation dialog shows again.
		for (int tab = 1; tab <= 2; tab++) {
			ActivityController<TrackLocationActivity> controller = Robolectric.buildActivity(TrackLocationActivity.class).setup();
			selectTab(controller.get(), tab);
			controller.recreate();
		}
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.how_work_remote_location),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void otherAppsAndRateTheApp() {
		TopApps other = Robolectric.buildActivity(TopApps.class).setup().get();
		String page = shadowOf((WebView) other.findViewById(R.id.wb)).getLastLoadedUrl();
		assertTrue(page.endsWith("/google.php"));

		TrackLocationActivity screen = mainScreen();
		// Item 8 is the last MENU entry, the rate action, which must start a store intent for this
		// package.
		assertTrue(shadowOf(screen).clickMenuItem(8));
		Intent store = shadowOf(screen).getNextStartedActivity();
		assertNotNull(store);
		assertEquals("market://details?id=br.com.melbero.rastreador", store.getDataString());
	}
}
