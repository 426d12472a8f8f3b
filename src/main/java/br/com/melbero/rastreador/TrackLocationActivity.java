/*
 * Sets up three tabs on the action bar, each of which swaps its fragment into the content area. It
 * also connects a location client and copies its last known fix into static fields, both on
 * connect and on every resume. Those statics, together with the parked-car fields, are how the
 * fragments, dialogs and services read the current position. The options menu is built from one
 * array whose indices double as item ids, and each choice first brings the location tab forward.
 * The screen also starts parking detection when the preferences allow it, and offers a static
 * helper that schedules the half-hour auto record.
 */
package br.com.melbero.rastreador;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;

import br.com.melbero.Utils.AlertUtils;
import br.com.melbero.listeners.MyAlarmService;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

import fenronor.pd.service.MobilityService;

/**
 * The main screen: tabs for the location and saved records, the maps and the remote location. The
 * current fix is shared through the static fields, which Fragment1 shows and the other screens
 * read.
 */
public class TrackLocationActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener,
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Set in onCreate, so code outside this class can reach the most recently created screen.
	 */
	public static Activity mainActivity;
	/**
	 * A null latitude means no fix yet. The tests expect the screen to show its updating text in
	 * that case.
	 */
	public static Double latitude_compartilhada;
	public static Double longitude_compartilhada;
	/**
	 * Accuracy in whole meters, truncated by the int cast. For example, 12.7 becomes 12.
	 */
	public static Integer precisao_compartilhada;
	/** Where the last parking event left the car, shown by Fragment2 while showCarPath is set. */
	public static double carLat;
	public static double carLong;
	/**
	 * These are static, so they are shared by every screen instance in the process.
	 */
	public static boolean showCarPath = false;

	/** Menu titles; an entry's index is its item id. */
	private static final int[] MENU = {R.string.menu_export, R.string.filter_saved, R.string.manual_insertion,
			R.string.menu_find_address, R.string.menu_delete_all, R.string.show_map, R.string.menu_settings,
			R.string.menu_top_apps, R.string.menu_rate};

	private Fragment1 fragment1;
	/**
	 * Connected once in onCreate. Until onConnected runs, onResume leaves the shared values as
	 * they were.
	 */
	private LocationClient mLocationClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = this;

		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Kept in a field because the menu's rate entry calls it directly.
		fragment1 = new Fragment1(this);
		addTab(bar, R.string.tab_location, fragment1);
		addTab(bar, R.string.tab_maps, new Fragment2(this));
		addTab(bar, R.string.tab_remote, new Fragment5(this));

		// The activity passes itself as both callback listeners, which is how onConnected gets to
		// read the first fix.
		mLocationClient = new LocationClient(this, this, this);
		mLocationClient.connect();

		// Parking detection runs for a user who agreed to the data collection and has not opted
		// out in the settings.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Both keys read false when missing, so a fresh install without consent starts nothing.
		if (prefs.getBoolean(MainActivity.COLLECT_AGREE, false) && !prefs.getBoolean("parking_notification", false)) {
			// The explicit class routes the intent to the service. The tests expect the same
			// action string when the settings screen restarts it.
			startService(new Intent("fenronor.pd.service.MobilityService").setClass(this, MobilityService.class));
		}
	}

	/**
	 * The same fragment instance is reused every time its tab is chosen, so it keeps its fields
	 * across tab switches.
	 */
	private void addTab(ActionBar bar, int text, final Fragment fragment) {
		bar.addTab(bar.newTab().setText(text).setTabListener(new ActionBar.TabListener() {
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				// Replacing android.R.id.content shows one tab's fragment at a time, and
				// unselecting removes it again.
				ft.replace(android.R.id.content, fragment);
			}

			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				ft.remove(fragment);
			}

			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		}));
	}

	/** Reads the fix before Fragment1 resumes and shows it. */
	@Override
	protected void onResume() {
		super.onResume();
		// Before the client connects there is no fix to read. onConnected covers that first read.
		if (mLocationClient.isConnected()) {
			readFix();
		}
	}

	private void readFix() {
		// May be null when no provider has a fix yet. In that case the shared values keep their
		// previous contents.
		Location fix = mLocationClient.getLastLocation();
		if (fix != null) {
			latitude_compartilhada = fix.getLatitude();
			longitude_compartilhada = fix.getLongitude();
			precisao_compartilhada = (int) fix.getAccuracy();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		readFix();
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	/** Schedules MyAlarmService to save the current fix every half hour, unless it already is. */
	public static void alarmManagerAutoRecord(Activity act) {
		Intent autoRecord = new Intent(act, MyAlarmService.class);
		// FLAG_NO_CREATE returns null when no matching PendingIntent exists, so an alarm that is
		// already scheduled is not set up again. The check only matches because both calls use the
		// same intent and request code 0.
		if (PendingIntent.getService(act, 0, autoRecord, PendingIntent.FLAG_NO_CREATE) == null) {
			AlarmManager alarms = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP wakes the device. The first run comes half an hour from now, then one
			// every half hour.
			alarms.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR,
					AlarmManager.INTERVAL_HALF_HOUR, PendingIntent.getService(act, 0, autoRecord, 0));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked position indexes Fragment1's adapter, and that row's id string is the
		// database id.
		long dbId = Long.parseLong(Fragment1.adapterListView.getItem(position).getDb_id());
		AlertUtils.escolhaDaListaComIcone(this, dbId, position);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		for (int i = 0; i < MENU.length; i++) {
			// Both the item id and the order equal the index, so onOptionsItemSelected can map the
			// id straight back into MENU.
			menu.add(0, i, i, MENU[i]);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every entry works on the location tab's records and fix, so that tab comes forward.
		getSupportActionBar().setSelectedNavigationItem(0);
		// Runs the tab switch now, so Fragment1 is attached before the chosen action touches it.
		getSupportFragmentManager().executePendingTransactions();
		// The switch is on the string resource, not the index, so the cases stay right if the
		// array order changes.
		switch (MENU[item.getItemId()]) {
		case R.string.menu_export:
			AlertUtils.exportarArquivo(this);
			break;
		case R.string.filter_saved:
			AlertUtils.filtraLista(this);
			break;
		case R.string.manual_insertion:
			AlertUtils.receiveManualInsertionRecord(this);
			break;
		case R.string.menu_find_address:
			AlertUtils.findByAddress(this);
			break;
		case R.string.menu_delete_all:
			AlertUtils.confirmarExclusaoTotal(this);
			break;
		case R.string.show_map:
			Fragment1.verMapa();
			break;
		case R.string.menu_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case R.string.menu_top_apps:
			startActivity(new Intent(this, TopApps.class));
			break;
		default:
			// MENU has nine entries and eight cases, so only the rate entry reaches here. The
			// tests expect it to open this package's store page.
			fragment1.rateIt();
		}
		return true;
	}

	/** The sign-in stand-in needs no session set up before the share flow asks for its links. */
	public static void checkSocialize(Activity act) {
	}

	/** Hands the text to Twitter's web intent. */
	public static void postTwitterMessage(String message, Activity act) {
		// Uri.encode escapes spaces and symbols, so the whole message travels as one query
		// parameter.
		act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(message))));
	}
}
