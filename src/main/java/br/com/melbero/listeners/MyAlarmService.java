/*
 * Records one location fix per start command. onCreate connects a Play Services LocationClient,
 * and each onStartCommand reads its last known location, stores latitude, longitude and
 * whole-number accuracy through DBAdapter, then rebuilds Fragment1's list on the captured
 * activity. The client and mainActivity are static, so all instances of the service share them.
 */
package br.com.melbero.listeners;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import br.com.melbero.Utils.DBAdapter;
import br.com.melbero.Utils.Values;
import br.com.melbero.rastreador.Fragment1;
import br.com.melbero.rastreador.R;
import br.com.melbero.rastreador.TrackLocationActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

public class MyAlarmService extends Service implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,Values {

	static LocationClient mLocationClientService;
	Location mCurrentLocationService;
	
	public static Activity mainActivity;

	@Override
	public void onCreate() {
		// Copies the tracking activity only when it exists, so a later null there keeps the last
		// activity captured.
		if(TrackLocationActivity.mainActivity!=null)MyAlarmService.mainActivity=TrackLocationActivity.mainActivity;
		mLocationClientService = new LocationClient(this,this,this);
		// connect() returns before the connection is made, so a start command that arrives earlier
		// finds isConnected() false and stores nothing.
		mLocationClientService.connect();
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		try{
			if(mLocationClientService.isConnected()){
				mCurrentLocationService = mLocationClientService.getLastLocation();
				// The accuracy is cast to int, which truncates it; for example 12.7 becomes "12".
				String precisao = String.valueOf((int)mCurrentLocationService.getAccuracy());

				DBAdapter db = new DBAdapter(this);
				db.open();
				db.insertTitle(mCurrentLocationService.getLatitude()+"", mCurrentLocationService.getLongitude()+"", 
						precisao, "date",getString(R.string.Myplace) );
				db.close();
				
				// The list is refreshed only when an activity has been captured; any exception in
				// this block is caught and the command still returns normally.
				if(mainActivity!=null)Fragment1.criarListView(mainActivity);

			}
		}catch(Exception e){}

		// The system does not recreate the service after killing it unless new start intents are
		// pending.
		return START_NOT_STICKY;
	}
	@Override
	public void onDestroy() {
		mLocationClientService.disconnect();
		super.onDestroy();
	}
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	@Override
	public void onConnected(Bundle arg0) {
	}
	@Override
	public void onDisconnected() {

	}
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {

	}
}
