/*
 * Starts MobilityService under Robolectric and drives it through Android's shadows: accelerometer
 * events reach its sensor listener, and simulated GPS fixes reach it through LocationManager. Each
 * step advances the clock one second and idles the main looper, so the service handles one fix at
 * a time in order. The tests then check the parking notification with id 6547,
 * TrackLocationActivity.carLat and the listeners the service registers and removes.
 */
package fenronor.pd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import br.com.melbero.rastreador.TrackLocationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** A drive, a stop and a walk, as the accelerometer and the location providers report them. */
@RunWith(RobolectricTestRunner.class)
public class MobilityServiceTest {

	/**
	 * Magnitudes in m/s² around gravity's 9.8: VIBRATION swings by 1, STEPS by 5 in pairs of
	 * samples, and STILL not at all.
	 */
	static final float[] VIBRATION = {10.8f, 8.8f};
	static final float[] STILL = {9.8f};
	static final float[] STEPS = {14.8f, 14.8f, 6.8f, 6.8f};

	private Context app;
	private SensorManager sensors;
	private Sensor accelerometer;
	private double lat = -19.9;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The sensor manager is given an accelerometer before each test, so the service finds one
		// when it starts.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
	}

	private ServiceController<MobilityService> start() {
		return Robolectric.buildService(MobilityService.class, new Intent("fenronor.pd.service.MobilityService"))
				.create().startCommand(0, 1);
	}

	/** Accelerometer samples whose magnitudes repeat the given pattern, then one GPS fix. */
	private void step(float[] magnitudes, int samples, float speed, double move) {
		for (int i = 0; i < samples; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] {0, 0, magnitudes[i % magnitudes.length]}).build());
		}
		lat += move;
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(-43.9);
		fix.setSpeed(speed);
		fix.setAccuracy(8);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Each fix is a second newer than the last, and idling runs whatever the service posted to
		// the main looper.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fixes at driving speed; the first ones after a walk still carry its steps. */
	private void drive(int fixes) {
		for (int i = 0; i < fixes; i++) {
			step(VIBRATION, 20, 12, 0.0005);
		}
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void aDriveThenAStopAndAWalkPostsTheParkingNotificationUntilTheCarDrivesOff() {
		start();
		drive(6);
		step(STILL, 120, 0, 0);
		for (int i = 0; i < 5; i++) {
			step(STEPS, 60, 1, 0.00001);
		}
		assertNotNull(shadowOf(notifications()).getNotification(6547));
		// The five step fixes lie 0.00001° apart, so lat - 0.00002 is their middle, within the
		// 1e-5 tolerance.
		assertEquals(lat - 0.00002, TrackLocationActivity.carLat, 0.00001);

		// Ten driving fixes are used because the first ones still carry the walk's steps.
		drive(10);
		assertNull(shadowOf(notifications()).getNotification(6547));
	}

	@Test
	public void noParkingWithoutAWalk() {
		start();
		drive(6);
		step(STILL, 120, 0, 0);
		for (int i = 0; i < 5; i++) {
			// Same fixes and speeds, but still samples: no walk is seen, so no notification.
			step(STILL, 60, 1, 0.00001);
		}
		assertNull(shadowOf(notifications()).getNotification(6547));
	}

	@Test
	public void startsAndStopsOnItsActions() {
		ServiceController<MobilityService> service = start();
		assertTrue(shadowOf(sensors).hasListener(service.get()));
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(service.get()));
		assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(service.get()));

		// The stop action makes the service stop itself, but the listeners stay until destroy
		// runs.
		service.withIntent(new Intent("fenronor.pd.service.StopMobilityService")).startCommand(0, 2);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		assertFalse(shadowOf(sensors).hasListener(service.get()));
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}
}
