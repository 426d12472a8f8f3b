/*
 * Runs as a started, sticky service. The first start builds the estimator and the detector, sets
 * the detector's initial state, and subscribes to the accelerometer and to GPS and network fixes
 * at one-second intervals. Later starts do nothing unless they carry the stop action. Sensor
 * samples only update the estimator, while each fix drives one detector step with the estimator's
 * current flags and then decays those flags. A parked flag turns the detector's state into one
 * parking broadcast per stop and one departure broadcast per restart, both limited to this app's
 * package.
 */
package fenronor.pd.service;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Parking detection. While it runs, accelerometer samples go to MobilityEstimation and each
 * location fix, with the walk, drive and movement state estimated so far, goes to MainAlgorithm.
 * A turn to PARKING broadcasts PARKING_EVENT with the spot; a turn to DRIVING after a parking
 * broadcasts DEPART_EVENT. The action "fenronor.pd.service.StopMobilityService" stops it.
 */
public class MobilityService extends Service implements SensorEventListener, LocationListener {

	public static int mDebugMode = 0;
	public static final int DEBUG_LOGCAT_OUTPUT = 1;
	public static final int DEBUG_PARK_ALL_OVER = 2;

	private static final String STOP_ACTION = "fenronor.pd.service.StopMobilityService";
	private static final String PARKING_EVENT = "fenronor.pd.service.intent.PARKING_EVENT";
	private static final String DEPART_EVENT = "fenronor.pd.service.intent.DEPART_EVENT";
	/**
	 * State codes as returned by MainAlgorithm.getState(). Only these two trigger broadcasts here.
	 */
	private static final int DRIVING_STATE = 1;
	private static final int PARKING_STATE = 3;

	/**
	 * Shared by every caller of playSound and created on first use.
	 */
	private static ToneGenerator tone;

	private MobilityEstimation estimation;
	private MainAlgorithm algorithm;
	/**
	 * Remembers which event was last sent. A run of PARKING steps sends one event, and DRIVING
	 * sends a departure only after a parking.
	 */
	private boolean parked = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky service restarted by the system gets a null intent, which counts here as an
		// ordinary start.
		if (intent != null && STOP_ACTION.equals(intent.getAction())) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// The detector doubles as the setup flag, so a second start command while running does not
		// register the listeners twice.
		if (algorithm == null) {
			estimation = new MobilityEstimation();
			estimation.init();
			algorithm = new MainAlgorithm();
			algorithm.init();
			// UNKNOWN state with no spot yet: -1000 is MainAlgorithm's "no spot" marker, -1 an
			// unknown distance or lock time.
			algorithm.set_state(0, 0, -1000, -1000, 0, 0, 0, System.currentTimeMillis(), 0, false, -1, -1, 0, false,
					0, 0, -1, 0, 0);
			SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
			// SENSOR_DELAY_GAME gives the estimator a fairly fast sample rate.
			sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
			LocationManager locations = (LocationManager) getSystemService(LOCATION_SERVICE);
			// Only providers the device actually has are asked, since requestLocationUpdates
			// throws for an unknown provider.
			for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
				if (locations.getAllProviders().contains(provider)) {
					// One second minimum and zero meters, so updates come regardless of how far
					// the phone has moved.
					locations.requestLocationUpdates(provider, 1000, 0, this);
				}
			}
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// The listeners were only registered when setup ran, so the cleanup uses the same check.
		if (algorithm != null) {
			((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
			((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
		}
		super.onDestroy();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		estimation.estimate(event.values[0], event.values[1], event.values[2]);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * One detector step a fix. Inputs that the service has no source for (car Bluetooth, Wi-Fi,
	 * activity recognition, barometer, charger) get their neutral values.
	 */
	@Override
	public void onLocationChanged(Location fix) {
		// A zero slight-movement reading from the estimator counts as no motion for this step.
		boolean noMotion = estimation.getSlightMovement() == 0;
		// Network fixes pass 0, so the detector can tell a GPS fix from a coarser one.
		int gpsFix = LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? 1 : 0;
		algorithm.run(noMotion, false, false, false, estimation.getDriveState(), estimation.getWalkState(), 0, 0,
				fix.getLatitude(), fix.getLongitude(), fix.getSpeed(), gpsFix, 0, fix.getAccuracy(), false, 0, fix,
				false, 0, 0, 0, false, 0, false, fix.getTime(), 0, 0, 0, 0, "");
		// The walk and drive flags last one step unless the samples raise them again.
		estimation.decWalking();
		estimation.decDriving();

		// Checked after every step. Together with parked, this makes each broadcast fire only on a
		// state change.
		if (algorithm.getState() == PARKING_STATE && !parked) {
			parked = true;
			// setPackage keeps the broadcast inside this app.
			Intent event = new Intent(PARKING_EVENT).setPackage(getPackageName());
			event.putExtra("Lat", algorithm.getParkingSpotLat());
			event.putExtra("Long", algorithm.getParkingSpotLong());
			// Receivers read the extras by these names: Lat, Long, Accuracy as a float, and
			// Duration.
			event.putExtra("Accuracy", (float) algorithm.getParkingAccuracy());
			event.putExtra("Duration", algorithm.getTimeInParking());
			sendBroadcast(event);
		} else if (algorithm.getState() == DRIVING_STATE && parked) {
			parked = false;
			sendBroadcast(new Intent(DEPART_EVENT).setPackage(getPackageName()));
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/** A short platform tone; the sound number picks the ToneGenerator tone. */
	public static void playSound(int sound) {
		if (tone == null) {
			tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
		}
		// Each tone plays for 200 milliseconds at maximum volume on the notification stream.
		tone.startTone(sound, 200);
	}
}
