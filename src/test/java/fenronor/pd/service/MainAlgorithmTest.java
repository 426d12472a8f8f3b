/*
 * Feeds MainAlgorithm one fix at a time through its long run call and checks the state number it
 * returns, along with the parking spot and accuracy it keeps. The fields hold the inputs that a
 * test changes between fixes, so each fix() call uses whatever the test last set. set_state either
 * starts from a reset state in setUp or jumps into a stop of a given state and age, so a test need
 * not replay a whole drive. States met here are 0 before a drive, 1 driving, 2 stopped, 3 parked,
 * and 4 and 5 after three parked minutes, 4 away from the spot and 5 near it.
 */
package fenronor.pd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.location.Location;
import android.location.LocationManager;

import fenronor.pd.service.util.Point;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainAlgorithmTest {

	private static final double LON = -43.9;

	private final MainAlgorithm algorithm = new MainAlgorithm();
	private double lat = -19.9;
	private boolean noMotion = false;
	private int walking = 0;
	private float accuracy = 8;
	private String provider = LocationManager.GPS_PROVIDER;
	private long time = System.currentTimeMillis();

	@Before
	public void setUp() {
		algorithm.init();
		algorithm.set_state(0, 0, -1000, -1000, 0, 0, 0, System.currentTimeMillis(), 0, false, -1, -1, 0, false, 0, 0,
				-1, 0, 0);
	}

	/** One fix at lat, a second after the last, as MobilityService hands it on. */
	private int fix(float speed) {
		Location fix = new Location(provider);
		fix.setLatitude(lat);
		fix.setLongitude(LON);
		fix.setSpeed(speed);
		fix.setAccuracy(accuracy);
		// Each fix is stamped one second after the last, counting from the test's start, so all
		// fixes are recent.
		fix.setTime(time += 1000);
		// The provider argument is 1 for GPS and 0 for the network; only noMotion, walking, lat,
		// speed and accuracy change between calls.
		algorithm.run(noMotion, false, false, false, 0, walking, 0, 0, lat, LON, speed,
				LocationManager.GPS_PROVIDER.equals(provider) ? 1 : 0, 0, accuracy, false, 0, fix, false, 0, 0, 0, false,
				0, false, fix.getTime(), 0, 0, 0, 0, "");
		return algorithm.getState();
	}

	private void drive() {
		for (int i = 0; i < 6; i++) {
			lat += 0.0005;
			// Each step moves 0.0005° of latitude, about 56 m, at 12 m/s; the sixth moved fix
			// gives state 1.
			fix(12);
		}
		assertEquals(1, algorithm.getState());
	}

	/** The phone lies still, then moves again: the stop ends the drive. */
	private void stopThenMove(float speed) {
		noMotion = true;
		fix(0);
		noMotion = false;
		assertEquals(2, fix(speed));
	}

	/** Picks up a stop of the given state that began seconds ago with samples stored. */
	private void stoppedFor(int state, int seconds, int samples, boolean walked) {
		algorithm.set_state(state, state, (float) lat, (float) LON, 0, 0, samples,
				System.currentTimeMillis() - seconds * 1000L, 0, walked, -1, -1, 0, false, 0, 8 * samples, -1, 0, 0);
	}

	@Test
	public void drivesAfterMoreThanFiveFreshAccurateFastFixes() {
		for (int i = 0; i < 5; i++) {
			lat += 0.0005;
			assertEquals(0, fix(12));
		}
		// This fix repeats the fifth latitude and the state stays 0, while drive()'s sixth moved
		// fix reaches 1.
		assertEquals(0, fix(12));
		accuracy = 60;
		lat += 0.0005;
		// A moved fix with 60 m accuracy does not count; the next one at 8 m does.
		assertEquals(0, fix(12));
		accuracy = 8;
		lat += 0.0005;
		assertEquals(1, fix(12));
	}

	@Test
	public void leavesDrivingOnMotionAfterAStillPhone() {
		drive();
		noMotion = true;
		assertEquals(1, fix(0));
		walking = 1;
		assertEquals(1, fix(0));
		walking = 0;
		noMotion = false;
		assertEquals(2, fix(0));
	}

	@Test
	public void parksAtTheMeanOfFiveSlowFixesOnceAWalkIsSeen() {
		drive();
		double spot = lat;
		stopThenMove(1);
		for (int i = 1; i < 5; i++) {
			lat -= 0.00001;
			accuracy = 8 + 4 * i;
			assertEquals(2, fix(1));
		}
		walking = 1;
		lat -= 0.00001;
		accuracy = 28;
		// The spot is the mean of the five slow fixes before the walk: spot, then 1 to 4
		// hundred-thousandths below it, mean spot - 0.00002; their accuracies 8, 12, 16, 20 and 24
		// average 16.
		assertEquals(3, fix(1));
		assertEquals(spot - 0.00002, algorithm.getParkingSpotLat(), 1e-9);
		assertEquals(16, algorithm.getParkingAccuracy());
	}

	@Test
	public void parksAfterAMinuteOfWalkingWithFewerFixes() {
		stoppedFor(2, 61, 1, true);
		provider = LocationManager.NETWORK_PROVIDER;
		double spot = lat;
		lat += 0.001;
		assertEquals(3, fix(1));
		// The stored sample was cast to float, hence the 1e-5 tolerance; 8 is its stored accuracy
		// sum divided by its one sample.
		assertEquals(spot, algorithm.getParkingSpotLat(), 1e-5);
		assertEquals(8, algorithm.getParkingAccuracy());
	}

	@Test
	public void withoutAGpsSampleTheSpotIsTheNewestFilteredFix() {
		stoppedFor(2, 61, 0, true);
		provider = LocationManager.NETWORK_PROVIDER;
		accuracy = 300;
		lat += 0.003;
		assertEquals(3, fix(1));
		// With no stored sample the spot is the new network fix itself, and the accuracy is -1.
		assertEquals(lat, algorithm.getParkingSpotLat(), 1e-9);
		assertEquals(-1, algorithm.getParkingAccuracy());
	}

	@Test
	public void aStopWithoutAWalkIsDroppedAfterHalfAnHour() {
		stoppedFor(2, 800, 1, false);
		assertEquals(2, fix(1));
		stoppedFor(2, 1801, 1, false);
		// 800 s without a walk keeps the stop, while 1801 s, past half an hour, drops it back to
		// 0.
		assertEquals(0, fix(1));
	}

	@Test
	public void afterThreeMinutesParkedItFollowsTheWalkAwayAndBack() {
		double spot = lat;
		stoppedFor(3, 179, 5, true);
		assertEquals(3, fix(1));
		stoppedFor(3, 181, 5, true);
		assertEquals(5, fix(1));
		lat = spot + 0.001;
		// 0.001° is about 111 m from the spot and gives 4; 0.0002°, about 22 m, gives 5 again.
		assertEquals(4, fix(1));
		lat = spot + 0.0002;
		assertEquals(5, fix(1));
	}

	@Test
	public void anAccurateFixAloneLeavesTheNetworkDistanceToTheCarUnknown() {
		stoppedFor(3, 181, 5, true);
		lat += 0.001;
		fix(1);
		assertEquals(-1, algorithm.getLastKnownNetworkDistanceFromCar());
		assertFalse(algorithm.isApproachPending());
	}

	@Test
	public void measuresDistancesOnTheSphere() {
		// Distances are in metres: 0.001° on a sphere of radius 6371 km is 6371000 × 0.001 × π/180
		// ≈ 111.19.
		assertEquals(111.19, MainAlgorithm.getAbsDistance(new Point(0, 0), new Point(0.001, 0)), 0.01);
		assertEquals(0.0, MainAlgorithm.getAbsDistance(new Point(-19.9, LON), new Point(-19.9, LON)), 0.0);
	}
}
