/*
 * Turns periodic sensor and location samples into a parking-detection state machine that decides
 * when the car is driving, when it has stopped, where it stands and when the user walks back to
 * it. Each run() call updates walking and driving evidence, decides whether GPS should be on,
 * moves between driving, maybe-parked, parked and post-parking states, and tracks an approach
 * toward the stored spot. The caller owns the loop: init() builds the location buffers,
 * set_state() restores persisted values and creates the parking-spot point, then run() is called
 * once per sample and the getters are read afterwards. The GPS request is one deadline,
 * gpsOnUntil, which several rules push forward and getGpsControlCommand() compares with the clock.
 * Status strings shown to the caller are rebuilt on each call from literals produced by decode().
 */
package fenronor.pd.service;

import fenronor.pd.service.util.Point;

import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Two clocks are mixed on purpose: GPS windows, drive timers and the approach timer use
 * SystemClock.elapsedRealtime(), while parkingTime, location ages and the charger window use
 * wall-clock milliseconds, so never compare fields from the two groups. The static fields
 * (thresholds, the debug distance pair, maybeParkedState) are shared by every instance in the
 * process.
 */
public class MainAlgorithm {

	// States constraints/thresholds
	private static final int DEFAULT_ACCURACY_LIMIT = 250; // in meters
	private static final int DEFAULT_SAMPLE_LIMIT = 5;

	private static final int SPEED_LOW_THRESHOLD = 50; // in meters
	/**
	 * Used as a GPS accuracy ceiling in meters, not as a speed: a fix must report accuracy under
	 * 50 m both to schedule nextGpsOnTime and to allow the speed-based switch into DRIVING.
	 */
	private static final int SPEED_HIGH_THRESHOLD = 50; // in meters

	/**
	 * A fix counts as standing still, and may be sampled into the parking spot, only below 2 m/s
	 * (about 7 km/h).
	 */
	private static final double WALK_SPEED_LIMIT = 2; // meter/sec
	/**
	 * 6 m/s is about 21.6 km/h; a fix faster than this that also changed position adds one to
	 * drivingSamples.
	 */
	public static final double DRIVING_SPEED = 6; // meter/sec

	/**
	 * Measured from parkingTime, which is set when DRIVING ends, so PARKING is left once 180 s
	 * have passed since the stop, not 180 s after entering PARKING.
	 */
	private static final int PARK_WAIT_SECONDS = 60 * 3; // 3 minutes
	/**
	 * MAYBE_PARKED moves on to PARKING after walking or 900 s; without walking it gives up after
	 * twice this, 1800 s. One fifth, 180 s, is the least parked time before the approach rules may
	 * fire.
	 */
	private static final int PARK_SAMPLE_SEC = 60 * 15;
	/**
	 * After 20 s in MAYBE_PARKED with GPS requested but no fix and no sample stored, the spot is
	 * flagged as underground.
	 */
	private static final int PARK_STOP_SECONDS = 20;

	/**
	 * Meters per degree in the flat distance estimate of getAbsDistance and CalcDebugDistance.
	 */
	private static final double METERS_PER_DEGREE = 111120.0;

	/**
	 * Locations with accuracy above 200 m go to inaccurateLocations, the rest to
	 * accurateLocations.
	 */
	private static final int ACCURACY_THRESHOLD = 200;
	/**
	 * A location joins its buffer only when more than 50 m from the newest entry there; the same
	 * distance from the spot moves MAYBE_PARKED_STATE_CAR_DRIVING to
	 * MAYBE_PARKED_STATE_CAR_STANDING.
	 */
	private static final double MIN_MOVE_METERS = 50.0;

	/**
	 * Each location buffer is pruned to at most 60 entries.
	 */
	private static final int MAX_SAMPLES = 60;
	/**
	 * 60 * 60 * 1000 / 4 = 900000 ms; older buffer entries are pruned, except that one is always
	 * kept.
	 */
	private static final int WINDOW_MS = 60 * 60 * 1000 / 4; // 15 minutes

	/**
	 * GPS window opened when the user is near the car per the network distance.
	 */
	private static final int GPS_ON_SHORT_SEC = 30;
	/**
	 * GPS window opened by the spread and driving rules outside DRIVING.
	 */
	private static final int GPS_ON_EXTENDED_SEC = 45;

	/**
	 * Continuous-driving time, in seconds, needed before GPS is turned on when noMotion is false;
	 * also the starting value of stationaryTimeoutSec.
	 */
	private static final int DEFAULT_STATIONARY_SEC = 2 * 60;
	
	/**
	 * Shorter continuous-driving time used instead when noMotion is true.
	 */
	private static final int DRIVE_TIMEOUT_SEC_SHORT = 90;
	
	/**
	 * The speed rule needs drivingSamples above 5, so at least six fast, moving fixes in a row
	 * (slow fixes take one back).
	 */
	private static final int MIN_DRIVE_SAMPLES = 5;

	// States names
	private static final int PARKING_STATE = 3;
	/**
	 * Usual cycle: DRIVING, then MAYBE_PARKED while the spot is sampled, then PARKING, then
	 * MAYBE_PARKED_STATE_CAR_DRIVING (within 50 m of the spot) and MAYBE_PARKED_STATE_CAR_STANDING
	 * (farther away) swapping by distance, back to DRIVING on speed or the other triggers.
	 * MAYBE_PARKED can fall to UNKNOWN.
	 */
	private static final int MAYBE_PARKED_STATE = 2;
	private static final int DRIVING_STATE = 1;
	private static final int UNKNOWN_STATE = 0;
	private static final int MAYBE_PARKED_STATE_CAR_STANDING = 4;
	private static final int MAYBE_PARKED_STATE_CAR_DRIVING = 5;

	// Approaching 
	private static final int APPROACH_TIMEOUT_SEC = 60 * 10;

	// Approach reasons
	public static final int APPROACH_REASON_APPROACHING = 0;
	/**
	 * Stored in approachReason, which holds -1 when no reason applies.
	 */
	public static final int APPROACH_REASON_SUDDENLY_NEAR = 1;
	public static final int APPROACH_REASON_BT = 2;
	public static final int APPROACH_REASON_CHARGER = 3;

	// Filtering
	private double lastLat = 0.0;
	/**
	 * Coordinates from the previous run() call, written even when there is no fix; a fast fix at
	 * the same coordinates does not count as a driving sample.
	 */
	private double lastLong = 0.0;

	/**
	 * Set when the location spread exceeds 250 m but GPS was not started by it; a later driving or
	 * walking hint then starts GPS. Cleared whenever GPS is started by the spread rules, the
	 * spread is not positive, or the state is DRIVING.
	 */
	private boolean needAccuracy = false;

	/**
	 * Running sums for averaging the parking spot; sumCount is a double so the division yields a
	 * fractional mean.
	 */
	private double sumLat = 0.0;
	private double sumLong = 0.0;
	private double sumCount = 0.0;

	/**
	 * When false, the GPS-start rules fire regardless of wifi and network distance.
	 */
	private boolean allowApproach = true;
	private boolean networkOn = false;
	/**
	 * Set by setApproach(); one of the inputs of isParkingCandidate().
	 */
	private boolean approachSet = false;
	/**
	 * A connected wifi blocks the spread-based GPS start and makes isParkingCandidate() false.
	 */
	private boolean wifiOn = false;

	/**
	 * Meters. Drives GPS scheduling, isApproachPending(), the 1.5× band of the approach counter
	 * and the approach trigger.
	 */
	private int approachDistanceLimit = 100;
	/**
	 * Only reported in the status strings.
	 */
	private int runInterval = 15;

	/**
	 * Result of the GPS decision chain in the last non-DRIVING call; exposed through
	 * getDrivingGps().
	 */
	boolean drivingGps = false;
	boolean drivingDistanceEnabled = false;
	/**
	 * Sum of straight segments between fixes while DRIVING, plus the last leg to the parking spot;
	 * zeroed by resetParkingState() and when the feature is turned off.
	 */
	private long drivingDistanceMeters = 0;
	/**
	 * elapsedRealtime of the last fix while DRIVING; 0 means none yet, so the no-fix rule fires at
	 * once.
	 */
	private long lastGpsActivityTime = 0;
	/**
	 * Mean earth radius in meters used by the spherical formula.
	 */
	private static double earthRadius = 6371000.0;

	/**
	 * elapsedRealtime at which the current uninterrupted driving run began; run() resets it on
	 * every non-driving call and on walking or in-car activity, so now minus this is the
	 * continuous driving time.
	 */
	public long mDriveCounter;
	/**
	 * currentlyDriving value from the previous run() call, used to spot the 0 to 1 edge.
	 */
	public int mLastDriveState;

	private Point savedPoint;

	// Approaching debug
	private Point approachBasePoint;
	private Point approachPoint;
	/**
	 * Last point used for driving distance; a point with zero or negative latitude or longitude
	 * counts as not set. It can refer to the same object as parkingSpot after resetParkingState()
	 * or a switch to PARKING.
	 */
	private Point lastDrivePoint;

	// Filter locations
	Vector<Location> inaccurateLocations;
	/**
	 * Both buffers are created by init(); keep entries ordered by time, since appends require a
	 * newer timestamp and pruning removes from the front.
	 */
	Vector<Location> accurateLocations;
	/**
	 * distanceFromCar from the previous fix; the difference feeds the approach counter.
	 */
	private double prevDistanceFromCar;
	/**
	 * Wall-clock time of the last resetFilters(); locations whose own time is not later are never
	 * added.
	 */
	private long lastFilterTime;
	/**
	 * elapsedRealtime when DRIVING ended; getParkCandidateTime() reports seconds since then.
	 */
	private long parkCandidateStart;
	/**
	 * Largest cluster spread in meters, or -9999 when neither buffer has two entries; computed
	 * only outside DRIVING.
	 */
	private double cellTravel;
	/**
	 * Meters from the latest fix to the spot; 10000 is the value before any fix.
	 */
	private double distanceToSpot;
	/**
	 * elapsedRealtime before which the near-car rule holds GPS back and plays a notice instead.
	 */
	private long nextGpsOnTime;
	/**
	 * GPS is requested while elapsedRealtime is below this; writing now minus 1000 ends the window
	 * at once.
	 */
	private long gpsOnUntil;

	/**
	 * Counts fast moving fixes up and slow fixes down, never below 0; cleared by walking and every
	 * DRIVING call.
	 */
	private int drivingSamples;
	/**
	 * Walking evidence from 0 to 15; above 0 it gates the near-car and approach rules.
	 */
	private int stableSamples;

	/**
	 * lastKnownDistance comes from GPS fixes; lastKnownNetworkDistance from the newest inaccurate
	 * location, -1 when unknown.
	 */
	private int state, lastKnownDistance, lastKnownNetworkDistance, previousState;

	/**
	 * Only restored by set_state() and reset to -1; returned truncated by getMaxDistanceFromCar().
	 */
	private double maxDistance;
	/**
	 * distanceFromCar recorded when an approach starts or moves more than 10 m; -1 when no
	 * approach timer runs.
	 */
	private double approachDistance, distanceFromCar;
	private int approachingToCarState; // Calculated whether the car is close enough
								// that driver is changing his direction
	private int approachingToCarState2; // Internal representation of approaching
	private int approachChange; // Notify that approach distance has been changed
	private double approachingToCarCounter; // The parameter holding state , helping us
									// to recognize "real" approach to car
	private boolean walkingWasDetected;
	/**
	 * 1 only for the run() call that stored the first parking sample; reset before the state
	 * switch on every call.
	 */
	private int newParkingSpotAcquired;
	/**
	 * elapsedRealtime deadline of the 10-minute approach window; 0 after a reset, which the
	 * network approach rule requires.
	 */
	private long approachTimerEnd;
	private int approachReason;

	/**
	 * During sampling, the sum of fix accuracies in meters, divided by sumCount when PARKING is
	 * entered. -1 means no fix was stored and -2 underground; any negative value turns off
	 * approach tracking and isParkingCandidate().
	 */
	private int parkingAccuracy;

	/**
	 * Baseline for the GPS-on percentage; reset by set_state().
	 */
	private long startTime;
	/**
	 * Incremented once per run() call made while the GPS window is open.
	 */
	private long totalGpsOnTime;

	/**
	 * Number of parking samples taken, 0 to 5; five is enough to enter PARKING on walking or
	 * timeout.
	 */
	private int parkingStored;
	/**
	 * Seconds since parkingTime, recomputed in each parked state.
	 */
	private long timeInParking;
	private Point parkingSpot;
	private Point initialParkingPoint; // initial spot
	/**
	 * Wall-clock milliseconds when DRIVING ended.
	 */
	private long parkingTime;
	private long lockTime; // time in parking when the first fix was stored
	/**
	 * Cleared only by resetParkingState(); when set, PARKING gets parkingAccuracy -2.
	 */
	private boolean undergroundParking = false;

	/**
	 * Barometer altitude at the stop; 0.0 means no reference, which clears the barometer flags.
	 */
	private double parkingAltitude = 0.0;
	/**
	 * Current altitude minus parkingAltitude, in meters.
	 */
	private double parkingElevation = 0.0;

	/**
	 * These three strings are rebuilt or appended during run() for display; stateReason keeps its
	 * last value until a rule overwrites it.
	 */
	String status = "";
	String approachStatus = "";
	String stateReason = "";

	/**
	 * Only used as bits OR-ed into decode() offsets.
	 */
	private static int seed = 76;
	/**
	 * Meters a new inaccurate location must be from lastDrivePoint to reopen GPS while DRIVING;
	 * set by setParkingThresholds().
	 */
	private static int parkingMoveThreshold = DEFAULT_ACCURACY_LIMIT;
	/**
	 * Seconds without a fix while DRIVING before a 15 s GPS window opens; 0 or less turns that
	 * rule off.
	 */
	private static int stationaryTimeoutSec = DEFAULT_STATIONARY_SEC;
	/**
	 * Index 0 is the spherical distance and index 1 the flat estimate of the most recent
	 * getAbsDistance() or CalcDebugDistance() call, whichever pair that was.
	 */
	public static double[] mDebugDistance = new double[2];
	/**
	 * 1 after DRIVING ends, 0 after DRIVING starts, -1 after resetCurrentlyInMAYBE_PARKED(); other
	 * transitions leave it alone.
	 */
	private static int maybeParkedState = -1;
	/**
	 * Holds the noMotion value from the previous run() call. A no-motion call followed by a motion
	 * call can therefore end DRIVING.
	 */
	private boolean lastNoMotion;

	/**
	 * barTrigger is set once elevation leaves ±7 m; barApproach once it then comes back within ±3
	 * m.
	 */
	private boolean barApproach = false;
	private boolean barTrigger = false;

	/**
	 * wifiApproach is latched by a wifi scan in a parked state; wifiNearCarApproach by pressure
	 * trend, charger and a recent charge start. Both hold until reset or a non-parked state.
	 */
	private boolean wifiApproach = false;
	private boolean wifiNearCarApproach = false;

	/**
	 * Makes the GPS-wait sound play once per waiting period instead of every call.
	 */
	private boolean gpsSoundPlayed = false;
	/**
	 * One-shot request consumed by the next run() call made outside DRIVING.
	 */
	private boolean forceDriving = false;

	/**
	 * Data for decode(); some entries are also read directly as arguments for decode() calls, so
	 * changing any byte changes many literals at once.
	 */
	private static final byte[] encodedStrings = { 5, 48, -102, 104, -3, -62, 60, 14, -9, 13, -13, 5, -7, -25, 23, 15, -37, 31, -2,
			13, -80, -2, 18, -14, -69, 41, -8, 43, -5, 8, 3, -9, 11, -12, 5, -42, 44, -1, 5, 1, -70, 34, -15, 17, -7,
			-6, -1, 27, -12, 1, -19, 19, -15, -11, -26, 29, 1, -30, 73, -3, -70, 8, 69, -25, 21, 4, -8, -28, 37, -30,
			17, 17, -7, -2, 5, -7, -71, 30, -30, 45, -4, 5, 17, -15, -15, 17, -7, -2, 5, -7, 24, -11, -11, 4, -8, -28,
			-14, 15, -84, 65, 15, 0, 2, -3, -14, 2, 5, -72, -22, 10, 11, -1, -2, 5, -7, -16, 10, 18, -47, 33, 15, -15,
			-2, 17, -15, -1, 9, 3, -15, 2, -33, 46, -9, 13, -13, 5, -7, -20, 33, -19, 19, -15, 47, 0, 2, -3, -14, 2, 5,
			-72, 65, 2, 17, -11, 13, -21, 19, -11, 6, -1, -78, 68, 5, 10, 1, -19, 13, -11, 2, -69, 13, -13, -3, -62, 62,
			9, 3, -15, 2, -33, 46, -9, 13, -13, 5, -7, -20, 33, -19, 19, -15, -69, 6, 0, -6, 77, -38, 37, 3, -13, -1,
			11, -25, 33, -19, 19, -15, -69, 1, 28, -29, 41, -8, 43, -5, 8, 3, -9, 11, -12, 5, -42, 44, -1, 5, 1, -70,
			22, 14, -9, 13, -13, 5, -7, 24, -12, 1, -19, 19, -15, -28, 47, 0, 2, -3, -14, 2, 5, -72, 50, 35, -7, 0, -5,
			5, -7, -71, 41, 37, 6, -15, 13, 4, -21, 11, -76, 13, -13, 17, 17, -7, -2, 5, -7, -71, 85, -7, -10, 1, 13,
			-11, 11, -3, 6, -7, -10, -14, 15, -84, 87, -14, -3, 3, -73, 83, 1, -19, 19, -15, -69, -3, -70, 8, 0, 43, 29,
			-11, 0, -1, -68, 30, -30, 36, 14, -9, 13, -13, 5, -7, 24, -12, -3, -11, 0, -1, -27, -9, 6, 0, -6, 8, 31, 41,
			3, -45, 35, 15, -59, 0, -12, -8, -9, 6, 0, -6, 8, 25, 34, 0, 18, -3, -17, 2, 22, -61, 17, -12, 23, 7, -9,
			-21, 11, -3, -5, 27, -30, 2, 0, 18, -3, -17, 2, 22, -48, 0, -9, 29, 1, -30, 73, -3, -62, 69, -26, 29, -11,
			0, -1, -17, 33, -19, 1, 10, -7, -34, 49, -2, -82, 30, -30, 36, 14, -9, 13, -17, 26, -24, 9, 3, 12, -28, 12,
			6, -7, 6, -43, 21, 18, 1, -84, 33, 47, 0, 2, -3, -14, 2, 5, -72, 33, 47, 0, 2, -3, -14, 2, 5, -72, 68, 1,
			15, -15, -2, 17, -15, -1, -68, 13, -13, 12, -3, -2, 47, 0, 2, -3, -14, 2, 5, -72, 67, 12, 6, -7, 6, -15, 13,
			-82, 13, -13, 47, 0, 2, -3, -14, 2, 5, -72, 36, 33, 15, -15, -2, 17, -15, -1, -68, 1, 0, 0, 0, 0, 0, 0, 0,
			0, 30, 21, 18, 1, -84, 33, 47, 0, 2, -3, -14, 2, 5, -72, 34, 42, 9, -16, 15, -5, 0, 5, -12, -72, 13, -13, 9,
			3, -51, 79, -1, -78, 55, 10, 11, -1, -2, 5, -7, 47, 0, 2, -3, -14, 2, 5, -72, 80, -15, 17, -7, -2, 5, -7,
			-71, 65, 2, 0, 18, -3, -17, 2, 22, -89, 13, -13, -2, 18, -14, -69, 41, -8, 43, -5, 8, 3, -9, 11, -12, 5,
			-42, 44, -1, 5, 1, -70, 32, -9, -4, 17, 13, -28, -2, 17, 13, -12, 1, -19, 19, -15, -11, -26, 29, 1, -30, 73,
			-3, -70, 8, 69, -38, 41, 3, -50, 53, -21, 8, 3, -3, -8, 1, 10, -7, -40, 0, -12, -8, -9, 29, 1, -30, 73, -3,
			-62, 69, -44, 33, 17, -47, 37, 10, 1, -19, 13, -11, 2, -69, 30, -30, 35, -2, 17, 13, -27, 5, 10, 1, -19, 13,
			-11, 2, 26, -30, 22, -22, 24, -48, 30, -30, 16, 47, 0, 2, -3, -14, 2, 5, -72, 68, 1, 15, -15, -2, 2, 15,
			-84, 83, 2, -17, 0, 1, 9, -78, 78, -9, -4, 17, -82, 67, -2, 17, -51, 23, 19, -4, -84, 39, 41, 3, -83, 33,
			34, 17, -11, 13, -21, 19, -11, 6, -1, -78, 13, -13, 13, -13, 33, 47, 0, 2, -3, -14, 2, 5, -72, 68, 5, 10,
			-18, 1, 10, -7, -1, -68, 13, -13, 14, -9, 13, -13, 5, -7, -39, 13, -13, 46, 23, 15, 3, -8, 3, -7, -75, 68,
			5, 10, 1, -19, 13, -11, 2, 30, 17, -82, 36, 37, 10, 1, -19, 13, -11, 2, -69, 13, -13, 0, 0, 74, -22, 11, -1,
			-2, 5, -7, -71, 84, -5, 0, -79, 70, -5, 17, -82, 70, 12, -3, -2, -77, 67, -2, 17, -82, 13, -13, 39, 9, 3,
			-51, 79, -9, 0, -70, 0, 0, 13, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 41, 3, -45, 35, 15, 41, 3, -83,
			47, 31, -78, 13, -13, -14, 15, -84, 83, -14, 15, -51, 47, 0, 2, -3, -14, 2, 5, -36, 37, 10, 1, -19, 13, -11,
			2, -69, 13, -13, 21, 4, -8, 13, -82, 83, -10, 5, -11, 2, -69, 76, -11, 18, 1, -84, 65, 15, 0, 2, -3, -14, 2,
			5, -72, 13, -13, 9, 3, -51, 79, -1, -78, 36, 14, -9, 13, -13, 5, -7, -39, 13, -13, 70, -5, 18, 1, -84, 77,
			-12, 24, -23, 3, -69, 80, -15, 17, -7, -6, -1, 33, 5, -84, 80, -15, 17, -7, -2, 5, -7, -71, 85, -7, -10, 1,
			13, -11, 11, -3, 6, -7, -10, 55, -15, 10, -48, 37, -7, 13, -7, -2, -33, 33, 15, -15, -2, 17, -15, -1, 9, 3,
			-51, 79, -1, -78, 36, 14, -9, 13, -13, 5, -7, -39, 13, -13, 76, 3, -1, -7, -71, 33, 34, 0, -2, 18, -14, -69,
			41, -8, 43, -5, 8, 3, -9, 11, -12, 5, -42, 44, -1, 5, 1, -70, 31, -12, 24, -23, 3, 26, -15, -15, 17, -7, -6,
			-1, 27, -12, 1, -19, 19, -15, -11, -26, 29, 1, -30, 73, -3, -62, 0, 69, -22, 10, 11, -1, -2, 5, -7, -16, 10,
			18, -47, 33, 15, -15, -2, 17, -15, -1, 24, 0, -84, 69, -25, 21, 4, -8, -28, 37, -30, 17, 17, -7, -2, 5, -7,
			-71, 30, -30, 45, -12, 23, 7, -18, -12, 24, -23, 3, 26, -15, -15, 17, -7, 20, -8, -22, 8, 11, 11, -8, -22,
			11, -1, -34, 0, -3, 0, 2, 69, -29, 17, 17, -7, -2, 5, -7, -20, 33, -5, 3, -13, -1, -38, -1, 17, 7, -8, 18,
			-12, 1, -19, 1, 10, -7, 26, -24, 9, 3, 12, -13, -13, -4, 3, 15, 12, -11, -5, 16, -30, 21, -17, 13, -17, 6,
			-2, -28, 0, 13, -13, 33, 47, 0, 2, -3, -14, 2, 5, -72, 69, 9, -13, 1, 10, -7, -1, -68, 13, -13, 0, -55, 32,
			0, -32, 76, 0, 0, 0, -77, -12, 40, 0, -14, 51, 0, -51, 57, 0, -25, 21, 4, -8, -28, 37, -30, 17, 17, -7, -2,
			5, -7, -44, 33, 17, -47, 37, 10, 1, -19, 13, -11, 2, 42, 9, -16, 15, -5, 0, 5, -12, -2, 18, -14, -69, 41,
			-8, 43, -5, 8, 3, -9, 11, -12, 5, -42, 44, -1, 5, 1, -70, 22, 14, -9, 13, -13, 5, -7, 24, -12, 1, -19, 19,
			-15, -11, -26, 29, 1, -30, 73, -3, -70, 8, 0, 25, 55, -15, 10, -48, 37, -7, 13, -7, -2, -33, 33, 15, -15,
			-2, 17, -15, -1, -68, 29, 0, -29, 84, -2, 3, -16, -69, 92, 0, -92, 33, 34, 0, -12, 10, 11, -1, -24, 33, -19,
			19, -15, -40, 0, -12, -17, 92, 0, -92, 44, 21, 18, 1, -49, 37, -7, 17, -11, -2, -40, 0, 55, -2, 3, -16, -60,
			-9, 6, 0, -6, 8, 33, 42, -48, 37, -7, 17, -11, 2, 5, -7, -71, 29, 0, -29, 70, -5, 11, 7, -14, -60, 0, -2,
			18, -14, -69, 41, -8, 43, -5, 8, 3, -9, 11, -12, 5, -42, 44, -1, 5, 1, -70, 31, -12, 24, -23, 3, 26, -15,
			-15, 17, -7, -6, -1, 27, -12, 1, -19, 19, -15, -11, -26, 29, 1, -30, 73, -3, -62, 0, 69, -22, 10, 11, -1,
			-2, 5, -7, -16, 10, 18, -47, 33, 15, -15, -2, 17, -15, -1, 24, 0, -84, 69, -25, 21, 4, -8, -28, 37, -30, 17,
			17, -7, -2, 5, -7, -71, 30, -30, 45, -12, 23, 7, -18, -12, 24, -23, 3, 26, -15, -15, 17, -7, 20, -8, -22, 8,
			11, 11, -8, -22, 11, -1, -34, 0, -9, 6, 0, -6, 77, -25, 21, 4, -8, -28, 37, -30, 17, 17, -7, -2, 5, -7, -71,
			30, -30, 45, -12, 23, 7, -18, -12, 24, -23, 3, 26, -15, -15, 17, -7, -43, 6, 0, -6, 77, -29, 17, 17, -7, -2,
			5, -7, -20, 33, -5, 3, -13, -1, -40, 18, 7, -8, 18, -12, 1, -19, 1, 10, -7, 26, -24, 9, 3, 12, -13, -13, -4,
			3, 15, 12, -11, -5, 16, -30, 21, -17, 13, -17, 6, -2, -28, 14, -9, 13, -13, 5, -7, -25, 23, 15, -37, 31, -2,
			13, -2, 18, -14, -69, 41, -8, 43, -5, 8, 3, -9, 11, -12, 5, -42, 44, -1, 5, 1, -70, 24, -5, 17, 13, -25, 12,
			-3, -2, 18, -28, -2, 17, 13, -12, 1, -19, 19, -15, -11, -26, 29, 1, -30, 73, -3, -70, 8, 69, -38, 41, 3,
			-50, 53, -21, 8, 3, -3, -8, 1, 10, -7, -40, 0, -12, -8, -9, 29, 1, -30, 73, -3, -62, 69, -44, 33, 17, -47,
			37, 10, 1, -19, 13, -11, 2, -69, 0, 28, -28, 35, -2, 17, 13, -27, 5, 10, 1, -19, 13, -11, 2, 26, -29, -1, 2,
			8, -34, 21, 18, 1, -84, 33, 47, 0, 2, -3, -14, 2, 5, -72, 51, 34, -17, 0, 1, 9, -2, 13, -89, 78, -9, -4, 17,
			-82, 13, -13, 14, -9, 13, -13, 5, -7, -39, 13, -13, 36, 46, -9, 13, -17, -69, 48, 31, 4, -10, 11, -11, 6,
			-1, 43, -5, 8, 3, -9, 11, -12, 5, -51, -26, -2, 18, -14, -69, 41, -8, 43, -5, 8, 3, -9, 11, -12, 5, -42, 44,
			-1, 5, 1, -70, 31, -12, 24, -23, 3, 26, -15, -15, 17, -7, -6, -1, 27, -12, 1, -19, 19, -15, -11, -26, 29, 1,
			-30, 73, -3, -62, 69, -22, 10, 11, -1, -2, 5, -7, -16, 10, 18, -47, 33, 15, -15, -2, 17, -15, -1, -39, 0,
			41, -5, 11, 7, -14, -69, 6, 0, -6, 77, -25, 21, 4, -8, -28, 37, -30, 17, 17, -7, -2, 5, -7, -71, 30, -30,
			18, -8, 35, -12, 23, 7, -18, -12, 24, -23, 3, 26, -15, -15, 17, -7, 20, -8, -22, 8, 11, 11, -8, -22, 11, -1,
			-34, 47, 0, 2, -3, -14, 2, 5, -72, 55, 18, -3, 3, -73, 35, 44, -1, 0, -9, -2, 17, -15, -1, -68, 13, -13, 34,
			0, 18, -3, -17, 2, 22, -14, 15, -84, 83, -14, 15, -34, 35, -7, -37, 37, 6, -15, 13, 4, -21, 11, -76, 9, 3,
			-51, 79, -1, -78, 45, 20, 24, -23, 3, -69, 80, -15, 17, -7, -6, -1, -26, 29, -11, 0, -1, -17, 33, -19, 1,
			10, -7, -34, 49, -2, 34, -17, 0, 1, 9, -2, 13, -89, 78, -9, -4, 17, 9, 3, -51, 79, -1, -78, 36, 14, -9, 13,
			-13, 5, -7, -39, 13, -13, 70, -5, 18, 1, -84, 66, 10, 9, -16, 15, -5, 5, 0, -12, 14, -9, 13, -13, 5, -7,
			-39, 13, -13, 36, 33, 7, -11, 24, -20, -1, -68, 46, 23, 15, 3, -8, 3, -7, -75, 68, 5, 10, 1, -19, 13, -11,
			2, 29, -11, 0, -1, 34, 0, -12, 10, 11, -1, -24, 33, -19, 19, -15, -29, 17, 17, -7, -2, 5, -7, -20, 33, -5,
			3, -13, -1, -7, -35, 35, 1, 8, -9, 12, -12, 38, 35, 15, -88, 52, 21, 4, -8, -69, 29, -29, 21, 4, -8, -69,
			73, 5, -78, 80, -15, 17, -7, -2, 5, -7, -71, 13, -13, 47, 0, 2, -3, -14, 2, 5, -72, 68, 1, 15, -15, -2, 2,
			15, -84, 34, 10, 9, -16, 15, -5, 0, 5, -12, -9, 47, 0, 2, -3, -14, 2, 5, -72, 69, 9, -13, 1, 10, -7, -1,
			-68, 13, -13, 42, -48, 37, -7, 17, -11, 2, 5, -7, -5, 21, 18, 1, -49, 37, -7, 17, -11, -2, 14, -9, 13, -13,
			5, -7, -39, 13, -13, 34, 50, -21, -15, 31, 4, -20, -28, 37, -7, 17, -11, -2, -69, 67, 12, -2, -11, 13, 11,
			-5, 10, 11, -1, -2, 5, -7, -71, 67, 12, 6, -7, 6, -15, 13, -82, 13, -13, -38, 41, 3, -50, 53, -21, 8, 3, -3,
			-8, 1, 10, -7, 47, 0, 2, -3, -14, 2, 5, -72, 68, 1, 15, -15, -2, 17, -15, -1, 5, -78, 84, -15, 7, -76, 65,
			21, -13, 13, -86, 13, -13 };

	// Rebuilds a string from the delta-encoded table: each character is the
	// previous one plus the next table entry.
	private static String decode(int first, int offset, int length) {
		// Builds length + 1 bytes: the first is first + 32 and each next one adds the following
		// table entry, starting five entries after offset. For length 2, three bytes come out and
		// two deltas are read. Byte casts wrap, and reading past the table end throws.
		int pos = offset + 4;
		int count = length + 1;
		int written = 0;
		int value = first + 32;
		byte[] table = encodedStrings;
		byte[] out = new byte[count];
		if (table == null) {
			value += count;
		}
		while (true) {
			out[written] = (byte) value;
			if (++written == count) {
				// The two-argument byte constructor makes each byte one char with a zero high
				// byte; intern() returns the pooled instance for equal text.
				return new String(out, 0).intern();
			}
			pos++;
			value += table[pos];
		}
	}

	/**
	 * Same value as getState().
	 */
	public int getGlobalState() {
		return state;
	}

	/**
	 * Stays set while the state is DRIVING and is cleared after the first run() call outside it,
	 * which it moves to DRIVING.
	 */
	public void setForceDrivingState(boolean newState) {
		forceDriving = newState;
	}

	/**
	 * Creates both location buffers and the helper points, so it must run before run() or
	 * resetFilters(). It leaves state and parkingSpot untouched. Ending with resetFilters() stamps
	 * lastFilterTime with now, so locations timed before init() are ignored.
	 */
	public void init() {
		approachingToCarState = 0;
		approachingToCarState2 = 0;
		approachingToCarCounter = 0;
		parkingStored = 0;
		parkingAccuracy = 0;
		lastFilterTime = 0;
		gpsOnUntil = 0;
		drivingSamples = 0;
		initialParkingPoint = new Point(0, 0);
		savedPoint = new Point(0, 0);
		approachBasePoint = new Point(0, 0);
		approachPoint = new Point(0, 0);
		lastDrivePoint = new Point(0, 0);
		stableSamples = 0;
		// The drive timer starts now, so continuous driving is measured from init() at the
		// earliest.
		mDriveCounter = SystemClock.elapsedRealtime();
		mLastDriveState = 0;
		// -1 marks no current car distance and no approach distance.
		distanceFromCar = -1;
		approachDistance = -1;
		prevDistanceFromCar = 0;
		parkCandidateStart = 0;
		lastKnownNetworkDistance = -1;
		distanceToSpot = 10000;
		newParkingSpotAcquired = 0;
		walkingWasDetected = false;
		approachReason = -1;
		approachChange = 0;
		networkOn = false;
		nextGpsOnTime = 0;
		inaccurateLocations = new Vector<Location>();
		accurateLocations =  new Vector<Location>();
		drivingDistanceEnabled = false;
		resetFilters();
	}

	/**
	 * Restores persisted state and creates parkingSpot, which run() reads on every call, so call
	 * it before run(). The lastKnownDistanceOfflin argument goes to lastKnownDistance and the
	 * lastKnownDistance argument to lastKnownNetworkDistance. timeLeft and timeInApproach are not
	 * stored.
	 */
	public void set_state(int state, int previousState, float lat0, float long0, long timeLeft, long timeInApproach,
			int parkingStored, long parkingTime, int maxDistanceAlt, boolean walkingWasDetected,
			int lastKnownDistanceOfflin, int lastKnownDistance, int approachTimerEnd, boolean drivingDistanceEnabled,
			long drivingDistanceMeters, int parkingAccuracy, long lockTime, double barometerAltitude,
			double barometerElevation) {
		this.state = state;
		this.previousState = previousState;
		this.parkingSpot = new Point(lat0, long0);
		this.sumLat = lat0;
		this.sumLong = long0;
		// The restored spot counts as one sample, so later MAYBE_PARKED samples average with it
		// while parkingStored is between 1 and 4.
		this.sumCount = 1;
		this.startTime = SystemClock.elapsedRealtime();
		this.totalGpsOnTime = 0;
		this.parkingStored = parkingStored;
		// Recomputed from the wall clock; parkingTime ten minutes ago gives 600.
		this.timeInParking = (System.currentTimeMillis() - parkingTime) / 1000;
		this.parkingTime = parkingTime;
		this.maxDistance = maxDistanceAlt;
		this.walkingWasDetected = walkingWasDetected;
		this.lastKnownDistance = lastKnownDistanceOfflin;
		this.lastKnownNetworkDistance = lastKnownDistance;
		// The int argument is widened to the long elapsedRealtime deadline.
		this.approachTimerEnd = approachTimerEnd;
		this.nextGpsOnTime = 0;
		this.drivingDistanceEnabled = drivingDistanceEnabled;
		this.drivingDistanceMeters = drivingDistanceMeters;
		this.parkingAccuracy = parkingAccuracy;
		this.lockTime = lockTime;
		parkingAltitude = barometerAltitude;
		parkingElevation = barometerElevation;
	}

	public boolean isNetworkOn() {
		return networkOn;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Concatenates a literal chosen by undergroundParking, a separator literal and lockTime.
	 */
	public String getUndergroundParkingStatus() {
		String ret = undergroundParking ? decode(encodedStrings[1], 263, encodedStrings[22])
				: decode(encodedStrings[131], 928, encodedStrings[227]);
		ret += decode(encodedStrings[101], encodedStrings[101] | 0x804, encodedStrings[9]);
		ret += lockTime;
		return ret;
	}
	public String getApproachStatus() {
		return approachStatus;
	}

	boolean isParkingCandidate() {
		// True when approach is enabled (or the debug flag bit is set), wifi is not connected, and
		// parkingAccuracy is not negative, so the spot came from GPS and is not marked
		// underground.
		return (approachSet || (MobilityService.mDebugMode & MobilityService.DEBUG_PARK_ALL_OVER) > 0) && !wifiOn && parkingAccuracy >= 0;
	}

	boolean isApproachPending() {
		// -1 means the network distance is unknown, which never counts as pending.
		if (lastKnownNetworkDistance == -1)
			return false;
		// With the default limit, 80 m is pending and 100 m is not.
		return lastKnownNetworkDistance < approachDistanceLimit;
	}

	/**
	 * Called once per sample. In order it rebuilds status, updates driving and walking counters
	 * and the drive timer, schedules GPS near the spot, filters and prunes locations, runs the GPS
	 * decision chain outside DRIVING, applies walking effects and the three triggers into DRIVING,
	 * adds driving distance, updates barometer and wifi flags, runs the state switch, and last
	 * updates car distance and approach. Later steps read values earlier ones set in the same
	 * call, so keep this order.
	 */
	public void run(boolean noMotion, boolean state1, boolean networkAvailable, boolean wifiScan, int currentlyDriving, int isWalking,
			int stepDiff, int accelerometerCount, double lat0, double long0, double speed0, int gpsFix, int changeMode,
			float gpsAccLast, boolean state3, int cellProviderChanged, Location currLoc, boolean inCarActivity,
			int accumulatedAccuracyLimit, int runInterval, int sampleLimit, boolean walkingDetected, int batchLoad,
			boolean daStopDetected, long timestamp, double currentBarometerAltitude, double absAltitudeLocation,
			int pressureTrend, int chargerDetected, String chargeStart) {
		// status starts over each call, so it describes only this call.
		status = this.runInterval + decode(encodedStrings[15], 835, encodedStrings[101]) + approachDistanceLimit
				+ decode(encodedStrings[15], 835, encodedStrings[101]) + approachSet
				+ decode(encodedStrings[101], encodedStrings[101] | 0x362, encodedStrings[102]);
		approachStatus = decode(encodedStrings[119], 2108, encodedStrings[22]) + approachSet + decode(encodedStrings[17], 1176, encodedStrings[101]);
		approachStatus += decode(encodedStrings[119], 137, encodedStrings[77]) + approachDistanceLimit + decode(encodedStrings[17], 1176, encodedStrings[101]);
		approachStatus += decode(encodedStrings[119], seed | 0xa0, encodedStrings[47]) + this.runInterval + decode(encodedStrings[17], 1176, encodedStrings[101]);
		approachStatus += decode(encodedStrings[119], 1861, encodedStrings[346]) + wifiOn + decode(encodedStrings[17], 1176, encodedStrings[101]);
		approachStatus += decode(encodedStrings[119], 530, encodedStrings[47]) + parkingAccuracy + decode(encodedStrings[17], 1176, encodedStrings[101]);

		Point newLoc = new Point(0,0);
		newLoc.Lat = lat0;
		newLoc.Long = long0;

		// Six moving fixes faster than 6 m/s give 6, which passes the above-5 test; a fix between
		// 3 and 6 m/s, or no fix, leaves the count alone.
		if (speed0 > DRIVING_SPEED && gpsFix == 1) {
			if ((lastLat != lat0) || (lastLong != long0)) {
				drivingSamples++;
			}
		}
		else if (speed0 < 3.0 && gpsFix == 1) {
			drivingSamples--;
			if (drivingSamples < 0) {
				drivingSamples = 0;
			}
		}
		lastLong = long0;
		lastLat = lat0;

		// Sixteen walking calls in a row reach 16, which clamps to 15 and forces isWalking to 1;
		// while at 15 every further walking call keeps forcing it. A non-walking call takes one
		// off.
		if (stepDiff > 12 || isWalking == 1) {
			stableSamples++;
			if (stableSamples > 15) {
				stableSamples = 15;
				isWalking = 1;
			}
		} else if (stableSamples > 0)
			stableSamples--;

		// This runs after the counter above, so noMotion cancels walking even when the counter
		// forced it.
		if (noMotion) {
			isWalking = 0;
		}

		// 90 s while noMotion is set, otherwise 120 s. This is the continuous-driving time needed
		// before the "currently driving" rule below turns GPS on.
		int stationaryTimeout = DRIVE_TIMEOUT_SEC_SHORT;
		if (!noMotion) {
			stationaryTimeout = DEFAULT_STATIONARY_SEC;
		}

		// The 0 to 1 edge starts a driving run; together with the reset below while not driving,
		// mDriveCounter only ages during an uninterrupted drive.
		if (currentlyDriving == 1 && mLastDriveState == 0) {
			mDriveCounter = SystemClock.elapsedRealtime();
		}

		mLastDriveState = currentlyDriving;

		if (mLastDriveState == 0) {
			mDriveCounter = SystemClock.elapsedRealtime();
		}

		// Counts calls, not seconds, while the window is open.
		if (gpsOnUntil > SystemClock.elapsedRealtime()) {
			totalGpsOnTime++;
		}

		// A fix while DRIVING closes the GPS window; later rules in this same call may reopen it.
		if (state == DRIVING_STATE && gpsFix == 1) {
			gpsOnUntil = SystemClock.elapsedRealtime() - 1000;
		}

		// In the two post-parking states a good fix schedules the next GPS use at one second per
		// two meters beyond the approach limit, using integer division. Example with limit 100: at
		// 700 m, delta 600 gives 300 s; at 150 m, delta 50 gives 25 s, raised to 60 s while the
		// approach timer runs; inside 100 m it gives 0.
		if ((gpsFix == 1) && (gpsAccLast < SPEED_HIGH_THRESHOLD)
				&& ((state == MAYBE_PARKED_STATE_CAR_DRIVING) || (state == MAYBE_PARKED_STATE_CAR_STANDING))) {
			
			int delta = (int)getAbsDistance(newLoc, parkingSpot) - approachDistanceLimit;
			if (delta < 0) {
				delta = 0;
			}
			
			long gpsOnTime = (delta / 2) * 1000L;
			if ((approachTimerEnd > SystemClock.elapsedRealtime()) && (gpsOnTime < 60 * 1000)) {
				gpsOnTime = 60 * 1000;
			}
			nextGpsOnTime = SystemClock.elapsedRealtime() + gpsOnTime;
		}

		// Remaining seconds until nextGpsOnTime; negative once passed.
		approachStatus += decode(encodedStrings[131], 693, encodedStrings[64]) + (nextGpsOnTime - SystemClock.elapsedRealtime()) / 1000
				+ decode(encodedStrings[17], 1176, encodedStrings[101]);
		Location lastLimited = null;
		boolean addedAccurateLocation = false;
		boolean addedInaccurateLocation = false;
		
		// A location must be newer than lastFilterTime; the first one into an empty buffer needs
		// nothing more and does not set the added flag. Later ones must also be newer than and
		// more than 50 m from that buffer's newest entry, so a phone resting in place adds
		// nothing.
		if ((currLoc != null) && (currLoc.getAccuracy() > ACCURACY_THRESHOLD)) {
			// add to inaccurateLocations the current location
			if (inaccurateLocations.size() == 0) {
				if ((currLoc != null) && (currLoc.getTime() > lastFilterTime)) {
					inaccurateLocations.add(currLoc);
				}
			}
			else if ((currLoc != null) && (currLoc.getTime() > lastFilterTime)) {
				lastLimited = inaccurateLocations.lastElement();
				if ((currLoc.getTime() > lastLimited.getTime()) && (getAbsDistance(currLoc, lastLimited) > MIN_MOVE_METERS)) {
					inaccurateLocations.add(currLoc);
					addedInaccurateLocation = true;
				}
			}
		}
		else if ((currLoc != null) && (currLoc.getAccuracy() <= ACCURACY_THRESHOLD)) {
			if (accurateLocations.size() == 0) {
				if ((currLoc != null) && (currLoc.getTime() > lastFilterTime)) {
					accurateLocations.add(currLoc);
				}
			}
			else if ((currLoc != null) && (currLoc.getTime() > lastFilterTime)) {
				lastLimited = accurateLocations.lastElement();
				if ((currLoc.getTime() > lastLimited.getTime()) && (getAbsDistance(currLoc, lastLimited) > MIN_MOVE_METERS)) {
					accurateLocations.add(currLoc);
					addedAccurateLocation = true;
				}
			}
		}
		
		// check if the oldest inaccurate location is still within the 15 minutes threshold
		if (inaccurateLocations.size() > 1) { // this is a vector of 60 locations max.
			Location l = inaccurateLocations.firstElement();
			while ((l.getTime() + WINDOW_MS < System.currentTimeMillis()) || (inaccurateLocations.size() > MAX_SAMPLES)) { 
				inaccurateLocations.remove(0);
				if (inaccurateLocations.size() == 1) {
					break;
				}
				l = inaccurateLocations.firstElement();
			}
		}
		if (accurateLocations.size() > 1)	{ // this is a vector of 60 locations max.
			Location l = accurateLocations.firstElement();
			while ((l.getTime() + WINDOW_MS < System.currentTimeMillis()) || (accurateLocations.size() > MAX_SAMPLES)) { 
				accurateLocations.remove(0);
				if (accurateLocations.size() == 1) {
					break;
				}
				l = accurateLocations.firstElement();
			}
		}

		boolean parkingConditionOnly = false;
		// Cluster spread and GPS decisions are skipped while DRIVING.
		if (state != DRIVING_STATE) {
			double clusterInaccurateValue = -9999;
			double clusterAccurateValue = -9999;
			
			// Spread is pair distance minus both accuracy radii, maximized over all ordered pairs
			// including a location with itself (which gives minus twice its accuracy). It is
			// positive only when two circles do not overlap: fixes 1000 m apart with 300 m
			// accuracy each give 400.
			if (inaccurateLocations.size() > 1) {
				// compare every pair of inaccurate locations
				for (int i = 0; i < inaccurateLocations.size(); i++) {
					// Entries stay inside the loops, so the buffers must not change during the
					// scan.
					for (int j = 0; j < inaccurateLocations.size(); j++) {
						double tmpInaccurateValue = 
								getAbsDistance(inaccurateLocations.get(i), inaccurateLocations.get(j)) - 
								inaccurateLocations.get(i).getAccuracy() - 
								inaccurateLocations.get(j).getAccuracy();
						if (!(clusterInaccurateValue > tmpInaccurateValue)) {
							clusterInaccurateValue = tmpInaccurateValue;
						}
					}
				}
			}
			// Accurate locations compare only the newest entry with each older one, so the cost
			// stays linear.
			if (accurateLocations.size() > 1) {
				// calculate the last element of the accurateLocations vector, compared with all of the others.
				for (int i = 0; i < accurateLocations.size() - 1; i++) {
					// Example: newest 300 m from an older fix, both 50 m accuracy, gives 200.
					double tmpAccurateValue = 
							getAbsDistance(accurateLocations.lastElement(), accurateLocations.get(i)) - 
							accurateLocations.lastElement().getAccuracy() - 
							accurateLocations.get(i).getAccuracy();
					if (!(clusterAccurateValue > tmpAccurateValue)) {
						clusterAccurateValue = tmpAccurateValue;
					}
				}
			}
			
			// For the decisions only buffers that grew in this call count, so a spread triggers
			// GPS on the call its location arrives and not on later calls.
			cellTravel = 0;
			if (addedAccurateLocation) {
				cellTravel = clusterAccurateValue;
			}
			if (addedInaccurateLocation) {
				cellTravel = cellTravel > clusterInaccurateValue ? cellTravel : clusterInaccurateValue;
			}
			
			// The branches below are tried in order and the first match sets stateReason and
			// decides drivingGps.
			drivingGps = false;
			// Network, state3 and noMotion together mark parking conditions, which later in this
			// call force DRIVING.
			if (networkAvailable && state3 && noMotion) {
				parkingConditionOnly = true;
				stateReason = decode(encodedStrings[312], 2145, encodedStrings[209]);
			}
			else if (cellTravel > DEFAULT_ACCURACY_LIMIT) {
				// A spread beyond 250 m turns GPS on when timestamp equals 1; otherwise it sets
				// needAccuracy so a later driving or walking hint can turn GPS on.
				stateReason = decode(encodedStrings[312], 736, encodedStrings[346]);
				if (timestamp == 1) {
					drivingGps = true;
				}
				else {
					needAccuracy = true;
				}
				// A driving hint, or walking with sampleLimit above 50, also turns GPS on at once.
				if (currentlyDriving == 1 || ((sampleLimit > 50) && walkingDetected)) {
					drivingGps = true;
				}
			}
			else if (((currentlyDriving == 1) || ((sampleLimit > 50) && walkingDetected)) && needAccuracy) {
				// Uses the needAccuracy left by an earlier call.
				stateReason = decode(encodedStrings[312], 1985, encodedStrings[119]);
				drivingGps = true;
			}
			else if (cellTravel > 0 && (noMotion || networkAvailable)) {
				// Any positive spread with noMotion or network available turns GPS on.
				stateReason = decode(encodedStrings[312], encodedStrings[312] | 0x688, encodedStrings[14]);
				drivingGps = true;
			}
			else if (((currentlyDriving == 1) || ((sampleLimit > 50) && walkingDetected)) && state == MAYBE_PARKED_STATE) {
				// Keeps GPS on for sampling in MAYBE_PARKED while driving or walking is hinted.
				stateReason = decode(encodedStrings[702], encodedStrings[702] | 0x358, encodedStrings[119]);
				drivingGps = true;
			}
			else if ((currentlyDriving == 1) && ((SystemClock.elapsedRealtime() - mDriveCounter) > stationaryTimeout * 1000)) {
				// Uninterrupted driving longer than 90 or 120 s turns GPS on unless state1 is set.
				stateReason = decode(encodedStrings[702], 967, encodedStrings[90]);
				if (state1) {
					drivingGps = false;
				}
				else {
					drivingGps = true;
				}
			}
			else if (currentlyDriving == 1 && networkAvailable) {
				// Last rule: a driving hint with network available.
				stateReason = decode(encodedStrings[702], 1955, encodedStrings[77]);
				drivingGps = true;
			}
			// Reads as (drivingGps and no wifi) or approach not allowed. The window opens for 45 s
			// only when the old deadline passed more than 5 s ago, so an open window is not
			// stretched and there is a gap of at least 5 s between windows.
			if (drivingGps && !wifiOn || !allowApproach) {
				needAccuracy = false;
				if (gpsOnUntil < SystemClock.elapsedRealtime() - 5 * 1000) {
					gpsOnUntil = SystemClock.elapsedRealtime() + GPS_ON_EXTENDED_SEC * 1000;
				}
			}
			// After the decisions cellTravel becomes the larger spread of both buffers, grown or
			// not; this is what getCellTravel() reports.
			cellTravel = clusterInaccurateValue > clusterAccurateValue ? clusterInaccurateValue : clusterAccurateValue;
			if (cellTravel <= 0) {
				needAccuracy = false;
			}
		}
		else {
			needAccuracy = false;
		}

		// -1000 is the cleared-spot value from resetParking(); without a spot no network distance
		// is computed.
		if (parkingSpot.Lat != -1000) {
			if ((accurateLocations.size() > 0) || (inaccurateLocations.size() > 0)) {
				if (inaccurateLocations.size() > 0) {
					// Distance from the newest inaccurate location, truncated to whole meters,
					// then reduced by its accuracy radius so it errs toward nearer.
					lastKnownNetworkDistance = (int) getAbsDistance(inaccurateLocations.lastElement(), parkingSpot); 
					lastKnownNetworkDistance -= inaccurateLocations.lastElement().getAccuracy(); // we want reliable measurement
					// Clamped at 0 when the accuracy radius exceeds the distance. For example, 150 m
					// away with a 300 m accuracy gives 0. Without an inaccurate fix it stays as it was.
					lastKnownNetworkDistance = Math.max(0, lastKnownNetworkDistance);
				}
				if (isParkingCandidate()) {
					status += decode(encodedStrings[101], encodedStrings[101] | 0x483, encodedStrings[64]);
				} else {
					status += decode(encodedStrings[101], encodedStrings[101] | 0x2ca, encodedStrings[227]);
				}
			}
		}
		approachStatus += decode(encodedStrings[528], encodedStrings[528] | 0x848, encodedStrings[43]) + stableSamples
				+ decode(encodedStrings[101], encodedStrings[101] | 0x292, encodedStrings[30]) + decode(encodedStrings[17], 1176, encodedStrings[101]);
		approachStatus += decode(encodedStrings[702], 835, encodedStrings[29]) + (gpsOnUntil - SystemClock.elapsedRealtime()) / 1000
				+ decode(encodedStrings[17], 1176, encodedStrings[101]);
		// With walking evidence in a post-parking state: while nextGpsOnTime lies ahead GPS is not
		// requested here and the notice plays once; afterwards, a network distance inside the
		// limit opens a 30 s window under the same 5 s gap rule.
		if ((stableSamples > 0) && ((state == MAYBE_PARKED_STATE_CAR_STANDING) || (state == MAYBE_PARKED_STATE_CAR_DRIVING)) && isParkingCandidate()) {
			status += decode(encodedStrings[58], 2221, encodedStrings[9]);
			if (nextGpsOnTime > SystemClock.elapsedRealtime()) {
				// Only writes to logcat when the debug bit is set.
				if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
					Log.e(decode(encodedStrings[119], 1731, encodedStrings[109]), decode(encodedStrings[9], 775, encodedStrings[528]));
				}
				if (!gpsSoundPlayed) {
					MobilityService.playSound(8);
					gpsSoundPlayed = true;
				}
			}
			else {
				gpsSoundPlayed = false;
				if ((lastKnownNetworkDistance < approachDistanceLimit && lastKnownNetworkDistance != -1) || !allowApproach) {
					if (gpsOnUntil < SystemClock.elapsedRealtime() - 5 * 1000) {
						gpsOnUntil = SystemClock.elapsedRealtime() + GPS_ON_SHORT_SEC * 1000;
					}
					stateReason = decode(encodedStrings[702], 517, encodedStrings[9]);
				}
			}
		}	

		// Walking ends any driving evidence. Outside DRIVING and MAYBE_PARKED it also trims both
		// buffers to their newest entry, so spread cannot build up while on foot.
		if (isWalking == 1) {
			walkingWasDetected = true;
			mDriveCounter = SystemClock.elapsedRealtime();
			drivingSamples = 0;
			if ((state != DRIVING_STATE) && (state != MAYBE_PARKED_STATE)) {
				resetFilters();
			}
		}

		// In-car activity restarts the continuous-driving timer.
		if (inCarActivity) {
			mDriveCounter = SystemClock.elapsedRealtime();
		}

		// Three independent triggers move into DRIVING: six fast accurate fixes, parking
		// conditions, or a forced request. Coming from a post-parking state or UNKNOWN clears the
		// parking state first; coming from MAYBE_PARKED or PARKING does not.
		if (state != DRIVING_STATE) {
			// This is the code that moves the current state to DRIVING state.
			if ((speed0 > DRIVING_SPEED) && (gpsFix == 1)  && (gpsAccLast < SPEED_HIGH_THRESHOLD) && (drivingSamples > MIN_DRIVE_SAMPLES)) {
				if ((state == MAYBE_PARKED_STATE_CAR_DRIVING) ||  (state == MAYBE_PARKED_STATE_CAR_STANDING) || (state == UNKNOWN_STATE)) {
					resetParkingState();
				}
				NotificationLogManager.getInstance().log(ServiceLoggingSettings.LogType.ALGORITHM_STATE_CHANGE,
						decode(encodedStrings[790], encodedStrings[790] | 0x803, encodedStrings[39]), DRIVING_STATE,
						decode(encodedStrings[794], 444, encodedStrings[30]), state, decode(encodedStrings[58], 295, 116),
						decode(encodedStrings[1195], 2018, encodedStrings[65]), speed0,
						decode(encodedStrings[702], 830, encodedStrings[0]), gpsFix,
						decode(encodedStrings[119], seed | 0x712, encodedStrings[358]), gpsAccLast,
						decode(encodedStrings[195], 1929, encodedStrings[7]), drivingSamples); 
				state = DRIVING_STATE;
				maybeParkedState = 0;
			}
			if (parkingConditionOnly) {
				if ((state == MAYBE_PARKED_STATE_CAR_DRIVING) ||  (state == MAYBE_PARKED_STATE_CAR_STANDING) || (state == UNKNOWN_STATE)) {
					resetParkingState();
				}
				NotificationLogManager.getInstance().log(ServiceLoggingSettings.LogType.ALGORITHM_STATE_CHANGE,
						decode(encodedStrings[790], encodedStrings[790] | 0x803, encodedStrings[39]), DRIVING_STATE,
						decode(encodedStrings[794], 444, encodedStrings[30]), state,
						decode(encodedStrings[58], encodedStrings[37], encodedStrings[43]),
						decode(encodedStrings[161], 1560, encodedStrings[9]), parkingConditionOnly); 
				state = DRIVING_STATE;
				maybeParkedState = 0;
			}
			if (forceDriving && (state != DRIVING_STATE)) {
				if ((state == MAYBE_PARKED_STATE_CAR_DRIVING) ||  (state == MAYBE_PARKED_STATE_CAR_STANDING) || (state == UNKNOWN_STATE)) {
					resetParkingState();
				}
				NotificationLogManager.getInstance().log(ServiceLoggingSettings.LogType.ALGORITHM_STATE_CHANGE,
						decode(encodedStrings[790], encodedStrings[790] | 0x803, encodedStrings[39]), DRIVING_STATE,
						decode(encodedStrings[794], 444, encodedStrings[30]), state,
						decode(encodedStrings[58], 167, encodedStrings[62]),
						decode(encodedStrings[794], 121, encodedStrings[665]), forceDriving); 
				state = DRIVING_STATE;
				maybeParkedState = 0;
			}
			// The forced request is consumed here, whether or not it changed the state.
			forceDriving = false;
		}

		// While DRIVING with distance tracking, a new inaccurate location farther than
		// parkingMoveThreshold from lastDrivePoint, or any new one when lastDrivePoint is not set,
		// opens a 15 s GPS window.
		if (drivingDistanceEnabled && (state == DRIVING_STATE)) {
			if (addedInaccurateLocation) {
				if ((lastDrivePoint.Lat > 0) && (lastDrivePoint.Long > 0) && (inaccurateLocations.size() > 0)) {
					if (getAbsDistance(inaccurateLocations.get(inaccurateLocations.size() - 1), lastDrivePoint) > parkingMoveThreshold) { 
						gpsOnUntil = SystemClock.elapsedRealtime() + 15 * 1000;
					}
				}
				else {
					gpsOnUntil = SystemClock.elapsedRealtime() + 15 * 1000;
				}
			}
			// With the default 120 s, two minutes without a fix opens a 15 s window; with no fix
			// yet the test passes at once.
			if (lastGpsActivityTime < SystemClock.elapsedRealtime() - stationaryTimeoutSec * 1000 && stationaryTimeoutSec > 0) {
				gpsOnUntil = SystemClock.elapsedRealtime() + 15 * 1000;
			}
			// Each fix adds the straight distance from the previous fix, truncated per segment,
			// and becomes the new segment start; newLoc is a new Point each call.
			if (gpsFix == 1) {
				lastGpsActivityTime = SystemClock.elapsedRealtime();
				if ((lastDrivePoint.Lat > 0) && (lastDrivePoint.Long > 0)) {
					drivingDistanceMeters += (long) getAbsDistance(lastDrivePoint, newLoc);
				}
				lastDrivePoint = newLoc;
			}
		}
		
		// Cleared before the state switch so it is 1 only on the call that takes the first sample.
		newParkingSpotAcquired = 0;

		// Track elevation change relative to the parking altitude
		if (parkingAltitude != 0.0) {
			// Example: parked at 100 m, going up to 108 m gives 8 and sets the trigger; coming
			// back to 101 m gives 1 and sets barApproach. Both need a post-parking state.
			parkingElevation = currentBarometerAltitude - parkingAltitude;
			if ((state == MAYBE_PARKED_STATE_CAR_STANDING) || (state == MAYBE_PARKED_STATE_CAR_DRIVING)) {
				if (parkingElevation > 7.0 || parkingElevation < -7.0) {
					barTrigger = true;
				}
				if (barTrigger && parkingElevation < 3.0 && parkingElevation > -3.0) {
					barApproach = true;
				}
			}
		}
		else {
			parkingElevation = 0.0;
			barTrigger = false;
			barApproach = false;
		}

		if ((state == PARKING_STATE) || (state == MAYBE_PARKED_STATE_CAR_STANDING) || (state == MAYBE_PARKED_STATE_CAR_DRIVING)) {
			// A wifi scan in a parked state latches wifiApproach until ResetWifiApproach() or a
			// non-parked state.
			if (wifiScan) {
				wifiApproach = true;
			}
			long rideStartTime = 0;
			// A new formatter is built on each call from a decoded pattern.
			SimpleDateFormat format = new SimpleDateFormat(decode(encodedStrings[161], 1176, encodedStrings[51]));
			Date currentDate = new Date();
			try {
				currentDate = format.parse(chargeStart);
			} catch (ParseException e) {	
				// An unparsable charge start keeps currentDate at now, so the start counts as one
				// minute ago and passes the 600 s test.
				rideStartTime = -60000;
			}
			rideStartTime += currentDate.getTime();
			// Pressure trend, charger and a charge start under 600 s ago latch
			// wifiNearCarApproach.
			if ((pressureTrend == 1) && (chargerDetected == 1) && ((System.currentTimeMillis() - rideStartTime) / 1000 < APPROACH_TIMEOUT_SEC)) {
				wifiNearCarApproach = true;
			}
		}
		else {
			// Outside parked states all approach flags are cleared.
			wifiApproach = false;
			barApproach = false;
			barTrigger = false;
			wifiNearCarApproach = false;
		}
		
		// The cases read the state as it stood after the triggers above; a change made inside a
		// case takes effect on the next call.
		switch(state) {
		case DRIVING_STATE:
			// These per-parking values are cleared on every DRIVING call, so a new stop starts
			// from zero.
			timeInParking = 0;
			lockTime = -1;
			parkingStored = 0;
			drivingSamples = 0;
			// Leaves DRIVING when a stop or walk is seen and the current call is not noMotion.
			// Starts a 60 s GPS window and records parking time and barometer altitude.
			if ((inCarActivity || (isWalking == 1) || lastNoMotion) && !noMotion) {
				NotificationLogManager.getInstance().log(ServiceLoggingSettings.LogType.ALGORITHM_STATE_CHANGE,
						decode(encodedStrings[790], encodedStrings[790] | 0x803, encodedStrings[39]), MAYBE_PARKED_STATE,
						decode(encodedStrings[794], 444, encodedStrings[30]), state,
						decode(encodedStrings[460], encodedStrings[460] | 0x488, 135),
						decode(encodedStrings[119], 950, encodedStrings[43]), inCarActivity,
						decode(encodedStrings[119], 2022, encodedStrings[32]), isWalking,
						decode(encodedStrings[36], 2136, encodedStrings[126]), lastNoMotion,
						decode(encodedStrings[25], seed | 0x802, encodedStrings[126]), noMotion); 
				// maybeParkedState and the 60 s GPS window mark the start of spot sampling.
				state = MAYBE_PARKED_STATE;
				maybeParkedState = 1;
				walkingWasDetected = false;
				timeInParking = 0;
				gpsOnUntil = SystemClock.elapsedRealtime() + 60*1000;
				stateReason = decode(encodedStrings[702], encodedStrings[702] | 0x750, encodedStrings[22]);

				parkCandidateStart = SystemClock.elapsedRealtime();
				parkingTime = System.currentTimeMillis();
				parkingElevation = 0;
				parkingAltitude = currentBarometerAltitude;
				barApproach = false;
				barTrigger = false;

				// A slow fix on the stopping call becomes the first sample immediately; lockTime
				// stays -1 on this path. parkingSpot is written in place, so lastDrivePoint
				// changes too when it refers to the same object.
				if ((gpsFix == 1) && (speed0 < WALK_SPEED_LIMIT)) {
					initialParkingPoint = newLoc;
					parkingStored = 1;
					sumLat = newLoc.Lat;
					sumLong = newLoc.Long;
					sumCount = 1;
					newParkingSpotAcquired = 1;
					parkingSpot.Lat = newLoc.Lat;
					parkingSpot.Long = newLoc.Long;
					parkingAccuracy = (int)gpsAccLast;
				}
			}
			break;
		case MAYBE_PARKED_STATE:
			// Elapsed seconds since the stop.
			timeInParking = (System.currentTimeMillis() - parkingTime) / 1000;

			// The first slow fix sets the spot and the lock time and opens 10 s of GPS. Up to four
			// more are averaged in, each extending GPS by 10 s only if the window closed over 2 s
			// ago. Example: latitudes 10.0000 and 10.0002 give sum 20.0002 over 2, so 10.0001.
			// Fixes beyond five are not used.
			if (gpsFix == 1 && (speed0 < WALK_SPEED_LIMIT)) {
				if (parkingStored == 0) {
					lockTime = timeInParking;
					parkingStored = 1;
					initialParkingPoint = newLoc;
					sumLat = newLoc.Lat;
					sumLong = newLoc.Long;
					sumCount = 1;
					newParkingSpotAcquired = 1;
					parkingSpot.Lat = newLoc.Lat;
					parkingSpot.Long = newLoc.Long;
					parkingAccuracy = (int)gpsAccLast;
					gpsOnUntil = SystemClock.elapsedRealtime() + 10 * 1000;
				}
				else if (parkingStored < 5) {
					// Accuracy is summed here and divided by sumCount when PARKING is entered.
					sumLat = sumLat + newLoc.Lat;
					sumLong = sumLong + newLoc.Long;
					sumCount += 1;
					parkingStored++;
					parkingAccuracy += (int) gpsAccLast;
					parkingSpot.Lat = sumLat / sumCount;
					parkingSpot.Long = sumLong / sumCount;
					if (gpsOnUntil < SystemClock.elapsedRealtime() - 2 * 1000) {
						gpsOnUntil = SystemClock.elapsedRealtime() + 10 * 1000;
					}
				}
				// Measured to the first sample, not to the averaged spot.
				distanceToSpot = getAbsDistance(newLoc, initialParkingPoint);
			}
			// Once set, the underground flag stays until resetParkingState().
			if (gpsFix != 1 && (timeInParking > PARK_STOP_SECONDS) && parkingStored == 0 && !undergroundParking && gpsOnUntil > SystemClock.elapsedRealtime()) {
				undergroundParking = true;
			}
			// With five samples, walking or 900 s moves to PARKING; example: accuracies summing to
			// 100 over 5 give 20.
			if (walkingWasDetected || (timeInParking > PARK_SAMPLE_SEC)) {
				if (parkingStored >= 5) {
					parkingAccuracy = (int)(parkingAccuracy / sumCount);
					NotificationLogManager.getInstance().log(ServiceLoggingSettings.LogType.ALGORITHM_STATE_CHANGE,
							decode(encodedStrings[790], encodedStrings[790] | 0x803, encodedStrings[39]), PARKING_STATE,
							decode(encodedStrings[794], 444, encodedStrings[30]), state,
							decode(encodedStrings[460], encodedStrings[460] | 0x39c, 164),
							decode(encodedStrings[195], encodedStrings[3] - 1, encodedStrings[22]), walkingWasDetected,
							decode(encodedStrings[195], 1195, encodedStrings[9]), timeInParking,
							decode(encodedStrings[195], 2033, encodedStrings[9]), parkingStored); 
					state = PARKING_STATE;
					gpsOnUntil = SystemClock.elapsedRealtime() + 10*1000;
					if ((lastDrivePoint.Lat > 0) && (lastDrivePoint.Long > 0)) {
						drivingDistanceMeters += (long) getAbsDistance(lastDrivePoint, parkingSpot);
					}
					lastDrivePoint = parkingSpot;
					if (undergroundParking) {
						parkingAccuracy = -2;
					}
				}
			}
			
			// For fewer than five samples this needs more than 60 s as well; parkingStored keeps
			// the two blocks from both firing.
			if (walkingWasDetected || (timeInParking > PARK_SAMPLE_SEC)) {
				if ((timeInParking > 60) && (parkingStored < 5)) {
					NotificationLogManager.getInstance().log(ServiceLoggingSettings.LogType.ALGORITHM_STATE_CHANGE,
							decode(encodedStrings[790], encodedStrings[790] | 0x803, encodedStrings[39]), PARKING_STATE,
							decode(encodedStrings[794], 444, encodedStrings[30]), state,
							decode(encodedStrings[460], 1362, 198),
							decode(encodedStrings[195], encodedStrings[3] - 1, encodedStrings[22]), walkingWasDetected,
							decode(encodedStrings[195], 1195, encodedStrings[9]), timeInParking,
							decode(encodedStrings[195], 2033, encodedStrings[9]), parkingStored); 
					state = PARKING_STATE;
					// With at least one sample the averaged spot stands and GPS is stopped.
					if (parkingStored > 0) {
						gpsOnUntil = SystemClock.elapsedRealtime() - 1000;
						parkingAccuracy = (int)(parkingAccuracy / sumCount);
						if ((lastDrivePoint.Lat > 0) && (lastDrivePoint.Long > 0)) {
							drivingDistanceMeters += (long) getAbsDistance(lastDrivePoint, parkingSpot);
						}
						lastDrivePoint = parkingSpot;
						if (undergroundParking) {
							parkingAccuracy = -2;
						}
					}
					else {
						// No GPS sample: accuracy -1 (or -2 underground), and the spot falls back
						// to the newest buffered location, the inaccurate one only if it is
						// fresher.
						parkingAccuracy = -1;
						if (undergroundParking) {
							parkingAccuracy = -2;
						}
						if ((accurateLocations.size() > 0) || (inaccurateLocations.size() > 0)) {
							long maxTime = 0;
							if (accurateLocations.size() > 0) {
								parkingSpot.Lat = accurateLocations.lastElement().getLatitude();
								parkingSpot.Long = accurateLocations.lastElement().getLongitude();
								maxTime = accurateLocations.lastElement().getTime();
							}
							// check if the last inaccurate location is fresher
							if ((inaccurateLocations.size() > 0) && (inaccurateLocations.lastElement().getTime() > maxTime)) {
								parkingSpot.Lat = inaccurateLocations.lastElement().getLatitude();
								parkingSpot.Long = inaccurateLocations.lastElement().getLongitude();
							}						
						}
					}
					if ((lastDrivePoint.Lat > 0) && (lastDrivePoint.Long > 0)) {
						drivingDistanceMeters += (long) getAbsDistance(lastDrivePoint, parkingSpot);
					}
					lastDrivePoint = parkingSpot;
					gpsOnUntil = SystemClock.elapsedRealtime() - 1000;
				}
			}
			// Runs after the PARKING blocks in the same call, so past 1800 s without walking it
			// ends in UNKNOWN even when one of them just fired.
			if (!walkingWasDetected && (timeInParking > PARK_SAMPLE_SEC * 2)) {
				mDriveCounter = SystemClock.elapsedRealtime();
				NotificationLogManager.getInstance().log(ServiceLoggingSettings.LogType.ALGORITHM_STATE_CHANGE,
						decode(encodedStrings[790], encodedStrings[790] | 0x803, encodedStrings[39]), UNKNOWN_STATE,
						decode(encodedStrings[794], 444, encodedStrings[30]), state,
						decode(encodedStrings[460], seed | 0x681, 120),
						decode(encodedStrings[195], encodedStrings[3] - 1, encodedStrings[22]), walkingWasDetected,
						decode(encodedStrings[195], 1195, encodedStrings[9]), timeInParking); 
				state = UNKNOWN_STATE;
				gpsOnUntil = SystemClock.elapsedRealtime() - 1000;
				resetParkingState();
				resetFilters();
			}
		    break;
		case PARKING_STATE:
			// Distance here is to the averaged spot.
			timeInParking = (System.currentTimeMillis() - parkingTime) / 1000;
			if (gpsFix == 1) {
				distanceToSpot = getAbsDistance(newLoc, parkingSpot);
			}
			// The move out of PARKING also restarts the drive timer and trims the buffers.
			if (timeInParking > PARK_WAIT_SECONDS)	{
				NotificationLogManager.getInstance().log(ServiceLoggingSettings.LogType.ALGORITHM_STATE_CHANGE,
						decode(encodedStrings[790], encodedStrings[790] | 0x803, encodedStrings[39]), MAYBE_PARKED_STATE_CAR_DRIVING,
						decode(encodedStrings[794], 444, encodedStrings[30]), state,
						decode(encodedStrings[460], encodedStrings[665], -encodedStrings[757]),
						decode(encodedStrings[195], 1195, encodedStrings[9]), timeInParking); 
				state = MAYBE_PARKED_STATE_CAR_DRIVING;

				mDriveCounter = SystemClock.elapsedRealtime();
				resetFilters();
			}
			break;
		case MAYBE_PARKED_STATE_CAR_STANDING:
			timeInParking = (System.currentTimeMillis() - parkingTime) / 1000;
			// 30 m to enter and 50 m to leave the near-spot state give hysteresis: at 40 m either
			// state stays as it is.
			if (gpsFix == 1) {
				distanceToSpot = getAbsDistance(newLoc, parkingSpot);
				if (distanceToSpot < 30) {
					NotificationLogManager.getInstance().log(ServiceLoggingSettings.LogType.ALGORITHM_STATE_CHANGE,
							decode(encodedStrings[790], encodedStrings[790] | 0x803, encodedStrings[39]), MAYBE_PARKED_STATE_CAR_DRIVING,
							decode(encodedStrings[794], 444, encodedStrings[30]), state,
							decode(encodedStrings[460], 1573, 106),
							decode(encodedStrings[195], 2192, encodedStrings[9]), gpsFix,
							decode(encodedStrings[195], 1208, encodedStrings[32]), distanceToSpot); 
					state = MAYBE_PARKED_STATE_CAR_DRIVING;
				}
			}
			break;
		case MAYBE_PARKED_STATE_CAR_DRIVING:
			timeInParking = (System.currentTimeMillis() - parkingTime) / 1000;
			if (gpsFix == 1) {
				distanceToSpot = getAbsDistance(newLoc, parkingSpot);
				if (distanceToSpot > MIN_MOVE_METERS) {
					// Moving away clears the approach flag set when the user came back.
					approachingToCarState = 0;
					NotificationLogManager.getInstance().log(ServiceLoggingSettings.LogType.ALGORITHM_STATE_CHANGE,
							decode(encodedStrings[790], encodedStrings[790] | 0x803, encodedStrings[39]), MAYBE_PARKED_STATE_CAR_STANDING,
							decode(encodedStrings[794], 444, encodedStrings[30]), state,
							decode(encodedStrings[460], 557, 101),
							decode(encodedStrings[195], 2192, encodedStrings[9]), gpsFix,
							decode(encodedStrings[195], 1208, encodedStrings[32]), distanceToSpot);
					state = MAYBE_PARKED_STATE_CAR_STANDING;
				}
			}
			break;
		default:
			break;
		}

		// Saved after the switch, so the DRIVING case always sees the previous call's value.
		lastNoMotion = noMotion;

		status += stateReason;
		status += decode(encodedStrings[101], encodedStrings[101] | 0x362, encodedStrings[102]);
	
		// Uses distanceToSpot as last computed, which need not be from this call's state. Without
		// a fix or a valid spot the distance becomes -1, and the next fix then starts prev equal
		// to current, so no travel is counted.
		if ((gpsFix == 1) && (parkingAccuracy >= 0)) {
			if (distanceFromCar == -1) {
				prevDistanceFromCar = distanceToSpot;
				distanceFromCar = distanceToSpot;
			}
			else {
				prevDistanceFromCar = distanceFromCar;
				distanceFromCar = distanceToSpot;
			}
			lastKnownDistance = (int)distanceToSpot;

		}
		else {
			distanceFromCar = -1;
		}
		approachStatus += decode(encodedStrings[2063], 2065, encodedStrings[43]) + timeInParking + decode(encodedStrings[17], 1176, encodedStrings[101]);
	    approachStatus += decode(encodedStrings[250], 761, encodedStrings[7]) + distanceFromCar + decode(encodedStrings[17], 1176, encodedStrings[101]);

		// The approach counter runs only in post-parking states with a GPS spot.
		if (((state != MAYBE_PARKED_STATE_CAR_DRIVING) && (state != MAYBE_PARKED_STATE_CAR_STANDING)) || (parkingAccuracy < 0)) {
			approachingToCarCounter = 0;
		}
		else {
			// Counts only inside 1.5 times the limit (150 m for 100, integer math), with a fix
			// under 100 m accuracy and walking evidence; each call adds the drop in distance
			// clamped to ±3 m. Outside the band the counter decays by 5% per call.
			if (distanceFromCar < (approachDistanceLimit * 3 / 2) && gpsFix == 1) {
				if ((gpsFix == 1) && (gpsAccLast < 100) && (stableSamples > 0)) {
					double distTravel = prevDistanceFromCar - distanceFromCar;
					if (distTravel > 3.0) {
						distTravel = 3.0;
					}
					else if (distTravel < -3.0) {
						distTravel = -3.0;
					}
					// This gives (+) if we came near
					approachingToCarCounter += distTravel;
				}
			}
			else {
				approachingToCarCounter = 0.95 * approachingToCarCounter;
			}

			// lower bound for the counter
			if (approachingToCarCounter < -15) {
				// The floor keeps a long walk away from outweighing a later return.
				approachingToCarCounter = -15;
			}

			approachStatus += decode(encodedStrings[119], encodedStrings[119] | 0x19e, encodedStrings[22])
					+ approachingToCarCounter + decode(encodedStrings[17], 1176, encodedStrings[101]);

			// Needs the fix inside the limit and the counter above both half the distance and 7.5.
			// Example: at 15 m a counter of 9 passes; at 50 m it must exceed 25.
			if ((gpsFix == 1) && (distanceFromCar < approachDistanceLimit) && (approachingToCarCounter > distanceFromCar / 2.0) && (approachingToCarCounter > 7.5)) {
					approachingToCarState2 = 1;
					approachReason = APPROACH_REASON_APPROACHING;

					approachStatus += decode(encodedStrings[119], 465, encodedStrings[47]);
			} else {
				approachingToCarState2 = 0;
			}
			
			// The counter never exceeds the current distance; at 5 m it is capped to 5, below the
			// 7.5 needed.
			if (approachingToCarCounter > distanceFromCar && distanceFromCar != -1)
					approachingToCarCounter = distanceFromCar;

			if (approachingToCarCounter == 0.0) {
				approachingToCarState2 = 0;
			}
		}

		// Coming back within 30 m after more than 180 s parked sets approachingToCarState;
		// previousState holds the state from the end of the last call.
		if (previousState == MAYBE_PARKED_STATE_CAR_STANDING && state == MAYBE_PARKED_STATE_CAR_DRIVING) {
			if (timeInParking > PARK_SAMPLE_SEC / 5) {
				approachingToCarState = 1;
			}
		}

		// Later rules overwrite approachReason: a fix within 15 m with walking while the timer
		// runs, or, with the timer never started (0), network availability. Once any approach
		// starts the timer, the network rule stops firing.
		if (((state == MAYBE_PARKED_STATE_CAR_DRIVING) || (state == MAYBE_PARKED_STATE_CAR_STANDING)) && parkingAccuracy >= 0) {
			if (timeInParking > PARK_SAMPLE_SEC / 5 && approachTimerEnd > SystemClock.elapsedRealtime()
					&& stableSamples > 0 && gpsFix == 1 && distanceFromCar < 15) {
				approachingToCarState2 = 1;
				approachReason = APPROACH_REASON_SUDDENLY_NEAR;
				approachStatus += decode(encodedStrings[119], 661, encodedStrings[582]);
			}
			if (timeInParking > PARK_SAMPLE_SEC / 5 && approachTimerEnd == 0 && (networkAvailable)) {
				approachingToCarState2 = 1;
				approachReason = APPROACH_REASON_BT;
				approachStatus += decode(encodedStrings[119], 2082, encodedStrings[405]);
			}
		}

		approachStatus += decode(encodedStrings[2063], 868, encodedStrings[47]) + (approachTimerEnd - SystemClock.elapsedRealtime()) / 1000
				+ decode(encodedStrings[17], 1176, encodedStrings[101]);

		if (approachReason == APPROACH_REASON_BT) {
			status += decode(encodedStrings[36], encodedStrings[36] | 0x1c0, encodedStrings[346]);
		} else if (approachReason == APPROACH_REASON_SUDDENLY_NEAR) {
			status += decode(encodedStrings[36], 1679, encodedStrings[55]);
		} else if (approachReason == APPROACH_REASON_APPROACHING) {
			status += decode(encodedStrings[36], 411, encodedStrings[119]);
		}
		// The 600 s timer restarts on every call with an active approach; the first approach
		// distance and point are recorded once.
		if (approachingToCarState2 == 1) {
			approachTimerEnd = SystemClock.elapsedRealtime() + APPROACH_TIMEOUT_SEC * 1000;
			if (approachDistance == -1 && gpsFix == 1) {
				approachDistance = distanceFromCar;
				approachChange = 1;
				approachPoint.Lat = newLoc.Lat;
				approachPoint.Long = newLoc.Long;
			}
		}

		// While the timer runs a change of more than 10 m re-records the distance and flags a
		// change; after expiry the distance returns to -1.
		if (approachTimerEnd > SystemClock.elapsedRealtime()) {
			if (approachDistance > 0 && distanceFromCar > 0 && (Math.abs(approachDistance - distanceFromCar) > 10) && gpsFix == 1) {
					approachDistance = distanceFromCar;
					approachChange = 1;
					approachPoint.Lat = newLoc.Lat;
					approachPoint.Long = newLoc.Long;
			}
		} else {
			approachDistance = -1;
		}

		// Read by the standing-to-near check on the next call.
		previousState = state;
	}

	/**
	 * Keeps only the newest entry of each buffer and stamps lastFilterTime, so locations timed
	 * before now are refused afterwards.
	 */
	private void resetFilters () {
		if (inaccurateLocations.size() > 0) {
			Location tmp = inaccurateLocations.lastElement();
			inaccurateLocations.removeAllElements();
			inaccurateLocations.add(tmp);
		}
		if (accurateLocations.size() > 0) {
			Location tmp = accurateLocations.lastElement();
			accurateLocations.removeAllElements();
			accurateLocations.add(tmp);
		}
		lastFilterTime = System.currentTimeMillis();
	}

	/**
	 * Clears per-parking counters, approach data and barometer reference, but not state or the
	 * spot coordinates. lastDrivePoint is pointed at the parkingSpot object itself, so later
	 * in-place spot writes move it as well.
	 */
	private void resetParkingState() {
		approachingToCarState = 0;
		approachingToCarState2 = 0;
		approachingToCarCounter = 0;
		prevDistanceFromCar = 0;
		distanceToSpot = 10000; // meters
		parkingStored = 0;
		timeInParking = 0;
		parkCandidateStart = 0;
		maxDistance = -1;
		lastKnownDistance = -1;
		lastKnownNetworkDistance = -1;
		approachTimerEnd = 0;
		approachReason = -1;
		approachChange = 0;
		undergroundParking = false;
		approachBasePoint.Lat = 0;
		approachBasePoint.Long = 0;
		savedPoint.Lat = 0;
		savedPoint.Long = 0;
		lastLat = 0;
		lastLong = 0;
		needAccuracy = false;
		lastDrivePoint = parkingSpot;
		drivingDistanceMeters = 0;
		parkingAltitude = 0;
		parkingElevation = 0;
		barTrigger = false;
		barApproach = false;
	}

	/**
	 * Converts both Locations to Points and delegates, so it also overwrites mDebugDistance.
	 */
	public static double getAbsDistance(Location location1, Location location2) {
		return getAbsDistance(new Point(location1.getLatitude(), location1.getLongitude()), new Point(location2.getLatitude(), location2.getLongitude()));
	}
	
	public static double getAbsDistance(Location newLocation, Point point) {
		return getAbsDistance(new Point(newLocation.getLatitude(), newLocation.getLongitude()), point);
	}

	/**
	 * Spherical law of cosines on degrees converted to radians, scaled by the earth radius to
	 * meters. Example: points 0.001° of latitude apart give about 111.2 m, while the flat estimate
	 * stored in mDebugDistance[1] gives 111.12 m.
	 */
	public static double getAbsDistance(Point a, Point b) {
		double distance = 0;

		double latA = (a.Lat / 180) * Math.PI;
		double latB = (b.Lat / 180) * Math.PI;

		double longA = (a.Long / 180) * Math.PI;
		double longB = (b.Long / 180) * Math.PI;

		// Spherical geometry
		double temp = (Math.sin(latA) * Math.sin(latB) + Math.cos(latA) * Math.cos(latB) * Math.cos(longB - longA));

		// Rounding can push the cosine slightly past ±1, where acos would return NaN.
		if (temp > 1)
			temp = 1;
		if (temp < -1)
			temp = -1;

		distance = earthRadius * Math.acos(temp);

		double latDiff = (a.Lat - b.Lat);
		double longDiff = (a.Long - b.Long);

		temp = Math.sqrt(latDiff * latDiff + longDiff * longDiff);
		temp *= METERS_PER_DEGREE;

		// Every call overwrites the shared pair, so run() itself replaces any value stored
		// earlier.
		mDebugDistance[1] = temp;

		mDebugDistance[0] = Math.abs(distance);

		distance = StrictMath.abs(distance);

		return distance;
	}
	
	/**
	 * Same two distances as getAbsDistance, stored only in mDebugDistance without returning a
	 * value.
	 */
	public static void CalcDebugDistance(Point a, Point b) {
		double distance, temp;
		double latA = (a.Lat / 180) * Math.PI;
		double latB = (b.Lat / 180) * Math.PI;

		double longA = (a.Long / 180) * Math.PI;
		double longB = (b.Long / 180) * Math.PI;

		// Spherical geometry
		temp = (Math.sin(latA) * Math.sin(latB) + Math.cos(latA) * Math.cos(latB) * Math.cos(longB - longA));

		// Clamped as in getAbsDistance, where rounding can push it past ±1.
		if (temp > 1)
			temp = 1;
		if (temp < -1)
			temp = -1;

		distance = earthRadius * Math.acos(temp);

		double latDiff = (a.Lat - b.Lat);
		double longDiff = (a.Long - b.Long);

		temp = Math.sqrt(latDiff * latDiff + longDiff * longDiff);
		temp *= METERS_PER_DEGREE;

		mDebugDistance[1] = temp;

		mDebugDistance[0] = Math.abs(distance);
	}
	
	public static double[] getDebugDistance() {
		// Returns the shared array itself, so the caller sees later overwrites.
		return mDebugDistance;
	}

	public int getState() {
		return state;
	}

	public int getApproachingToCarState() {
		return approachingToCarState;
	}

	public int getApproachingToCarState2() {
		return approachingToCarState2;
	}

	public int getDistanceFromCar() {
		// Truncates toward zero; -1 while no fix-based distance exists.
		return (int) distanceFromCar;
	}

	public int getApproachChange() {

		// Clear-on-read: only the first caller after a change sees 1.
		if (approachChange == 1) {
			approachChange = 0;
			return 1;
		} else {
			return 0;
		}
	}

	public int getMaxDistanceFromCar() {
		return (int) maxDistance;
	}

	public int getGpsControlCommand() {
		// check here for how much time GPS should be on
		if (gpsOnUntil > SystemClock.elapsedRealtime()) {
			// 1 while the GPS window deadline lies ahead.
			return 1;
		} else {
			return 0;
		}
	}

	public long getGpsOn() {
		// Seconds left in the window; negative once it has closed.
		return (gpsOnUntil - SystemClock.elapsedRealtime()) / 1000;
	}

	public int getApproachingToCarCounter() {
		return (int) approachingToCarCounter;
	}

	public int getGpsOnTimePercent() {
		long totalOnTime = (SystemClock.elapsedRealtime() - startTime) / 1000;
		if (totalOnTime == 0)
			totalOnTime = 1; // To avoid 0 time ;)
		// Example: 30 window calls over 300 s gives 10; a zero elapsed time is raised to 1 to
		// avoid dividing by zero.
		return (int) (totalGpsOnTime * 100 / totalOnTime);
	}

	public long getTotalGpsOnTime() {
		return totalGpsOnTime;
	}

	public long getTotalOnTime() {
		long totalOnTime = (SystemClock.elapsedRealtime() - startTime) / 1000;
		return totalOnTime;
	}

	public double getParkingSpotLat() {
		// -1000 after resetParking().
		return parkingSpot.Lat;
	}

	public double getParkingSpotLong() {
		return parkingSpot.Long;
	}

	public double getApproachLat() {
		return approachPoint.Lat;
	}

	public double getApproachLong() {
		return approachPoint.Long;
	}

	public int getParkingStored() {
		return parkingStored;
	}

	public long getTimeInParking() {
		return timeInParking;
	}

	public long getParkingTime() {
		return parkingTime;
	}

	public long getLockTime() {
		return lockTime;
	}

	public double getParkingAltitude() {
		return parkingAltitude;
	}

	public double getParkingElevation() {
		return parkingElevation;
	}

	public boolean getBarApproach() {
		return (barApproach);
	}

	public boolean getWifiApproach() {
		return (wifiApproach);
	}

	public boolean getWifiNearCarApproach() {
		return (wifiNearCarApproach);
	}

	public void ResetBarometer() {
		barApproach = false;
		barTrigger = false;
	}
	
	public void ResetWifiApproach() {
		wifiApproach = false;
	}
	
	public void ResetWifiNearCarApproach() {
		wifiNearCarApproach = false;
	}

	public boolean getBarTrigger() {
		return (barTrigger);
	}

	public int getParkingAccuracy() {
		return parkingAccuracy;
	}

	public long getDrivingCounter() {
		return (SystemClock.elapsedRealtime() - mDriveCounter) / 1000;
	}

	public int getLastKnownDistanceFromCar() {
		return lastKnownDistance;
	}

	public int getLastKnownNetworkDistanceFromCar() {
		return lastKnownNetworkDistance;
	}

	public int getNewParkingSpotAquired() {
		return newParkingSpotAcquired;
	}

	public boolean getWalkingWasDetected() {
		return walkingWasDetected;
	}
	
	public long getApproachTimerEnd() {
		return approachTimerEnd;
	}
	
	public int getApproachReason() {
		return approachReason;
	}
	
	public String getApproachReasonText() {
		// Returns a literal per approach reason, and a fourth one when no reason is set.
		if (approachReason == APPROACH_REASON_BT) {
			return decode(encodedStrings[41], 1219, encodedStrings[29]);
		} else if (approachReason == APPROACH_REASON_SUDDENLY_NEAR) {
			return decode(encodedStrings[1195], 1943, encodedStrings[409]);
		} else if (approachReason == APPROACH_REASON_APPROACHING) {
			return decode(encodedStrings[119], 2205, encodedStrings[665]);
		} else {
			return decode(encodedStrings[275], seed | 0x7b2, encodedStrings[158]);
		}
	}
	
	public long getNextGpsOnTime() {
		// Milliseconds until the scheduled GPS use, clamped to 0 once passed.
		long ret = nextGpsOnTime - SystemClock.elapsedRealtime();
		if (ret < 0)
			ret = 0;
		return ret;
	}
	
	public static int getCurrentlyInMAYBE_PARKED() {
		// Static, so it reflects the last DRIVING transition of any instance.
		return maybeParkedState;
	}
	
	public static void resetCurrentlyInMAYBE_PARKED() {
		maybeParkedState = -1;
	}
	
	public int getParkAccuracy() {
		// Same value as getParkingAccuracy().
		return parkingAccuracy;
	}
	
	public double getCellTravel() {
		// -9999 when neither buffer holds two entries; not updated while DRIVING.
		return cellTravel;
	}
	
	public boolean getDrivingGps() {
		return drivingGps;
	}

	public boolean getNeedAcc() {
		return needAccuracy;
	}
	
	public long getParkCandidateTime() {
		// After a reset parkCandidateStart is 0, which makes this the seconds since device boot.
		return (SystemClock.elapsedRealtime() - parkCandidateStart) / 1000;	
	}
	
	public void setApproach(boolean approach) {
		// Only takes effect through isParkingCandidate() on later run() calls.
		this.approachSet = approach;	
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
			Log.i(decode(encodedStrings[119], encodedStrings[119] | 0x85c, encodedStrings[102]),
					decode(encodedStrings[294], encodedStrings[294] | 8, encodedStrings[409]) + approach);
		}
	}
	
	public void SetDrivingDistance(boolean enabled) {
		// Turning the feature off also drops the distance collected so far.
		drivingDistanceEnabled = enabled;
		if (!drivingDistanceEnabled)
			drivingDistanceMeters = 0;
	}
	
	public void setWifiState(boolean wifiConnected) {
		// While true, the spread-based GPS start is blocked unless approach is disallowed, and
		// isParkingCandidate() is false.
		this.wifiOn = wifiConnected;	
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
		Log.i(decode(encodedStrings[119], encodedStrings[119] | 0x85c, encodedStrings[102]),
				decode(encodedStrings[294], 281, encodedStrings[7]) + wifiConnected);
		}
	}
	
	public Boolean getWifiState() {
		return wifiOn;
	}
	
	public void setApproachDistance(int limit) {
		// Meters; takes effect from the next run() call.
		this.approachDistanceLimit = limit;
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
			Log.i(decode(encodedStrings[119], encodedStrings[119] | 0x85c, encodedStrings[102]),
					decode(encodedStrings[294], 843, encodedStrings[14]) + limit);
		}
	}
	
	public void setRunInterval(int interval) {
		// Only shown in the status strings.
		this.runInterval = interval;
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
			Log.i(decode(encodedStrings[119], encodedStrings[119] | 0x85c, encodedStrings[102]),
					decode(encodedStrings[294], 1893, encodedStrings[22]) + interval);
		}
	}
	long getDrivingDistance() {
		return drivingDistanceMeters;
	}
	
	public void resetParking() {
		// -1000 is the cleared-spot value that run() tests before computing the network distance;
		// the Point object is kept and written in place.
		parkingSpot.Lat = -1000;
		parkingSpot.Long = -1000;
		parkingStored = 0;
	}
	
	void setParkingThresholds(int parkingMoveThresholdVal, int parkingStationaryTimeout) {
		// Both values are static, so they apply to every instance.
		parkingMoveThreshold = parkingMoveThresholdVal;
		stationaryTimeoutSec = parkingStationaryTimeout;
	}
}
