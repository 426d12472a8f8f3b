/*
 * Loads speed-camera records into a shared list, either from text files in app storage or from a
 * raw resource that is run through Rc4 before parsing. The path-based constructor and update()
 * read files through readFileBytes into parseCameraLines, while addCamerasFromCsv(Context, int)
 * feeds parseCameras. Each parse appends to the cameras list and rebuilds cameraArray, a copy
 * sorted by longitude. checkCamerasForAlert and checkCamerasDistance scan only cameraArray, so
 * they find nothing until a parse has run. All log text comes from Unscramble and is written only
 * when the logcat debug bit is set.
 */
package fenronor.pd.service.camera;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.Rc4;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Cameras database class
 */
public class CamerasDataBase {
	/** CONTEXT */
	private Context context;
	/**
	 * Holds the paths given to the path-based constructor; update() reads the same paths again.
	 */
	String[] csvFiles;

	/** Constructor */
	public CamerasDataBase(Context context, String... params) {

		// With logcat output enabled this reads params[0], so the call then needs at least one
		// path.
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
			Log.i(Unscramble(byteMask & 0x2e, -scrambledTable[121], -scrambledTable[121] | 0x15),
					Unscramble(byteMask & 0x3f8, scrambledTable[13], byteMask & 0x39) + params[0]);
		this.context = context;
		csvFiles = params;
		// Field initializers run before the constructor body, so cameras is already a new empty
		// list here and the clear has nothing to remove.
		if (cameras != null)
			cameras.clear();
		// Parsing happens inside construction, so cameraArray is built before the constructor
		// returns if any file could be read.
		addCamerasFromCsv(csvFiles);
	}

	int[] rawPackageIds = null;

	/**
	 * Stores the resource ids but parses nothing, so cameraArray stays null and both checks find
	 * no camera until a parse runs.
	 */
	public CamerasDataBase(Context context, int[] packageIds) {
		this.context = context;
		rawPackageIds = packageIds;
		if (cameras != null)
			cameras.clear();
	}

	public boolean Visible = false;

	public boolean Fetched = false;

	public boolean isUpdated = false;

	/** Clear cameras database */
	public void Clear() {
		if (cameras != null)
			cameras.clear();
		// The checks read cameraArray, so it goes too.
		cameraArray = null;
	}

	/** Returns camera database */
	public ArrayList<SpeedCamera> getItems() {
		// Returns the live list, not a copy. update() empties it without rebuilding cameraArray,
		// so the checks keep seeing the old cameras until a file is parsed again.
		return cameras;
	}

	/** cameras vector */
	ArrayList<SpeedCamera> cameras = new ArrayList<SpeedCamera>();

	/** cameras array */
	SpeedCamera[] cameraArray = null;

	/** Log tag */
	private static final String logTag = "FenronorPDCameras";

	/**
	 * Reads a whole raw resource and hands it to parseCameras. It returns null if reading fails
	 * and otherwise returns the live cameras list, which now includes what was already there.
	 */
	public ArrayList<SpeedCamera> addCamerasFromCsv(Context context,
			int packageId) {

		InputStream inputStream = context.getResources()
				.openRawResource(packageId);

		byte[] buffer = null;
		try {
			// The buffer is sized from available() and filled by a single read call, so the parse
			// sees only the bytes that call delivered.
			buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
		} catch (FileNotFoundException e) {
			if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
				Log.e(Unscramble(byteMask & 0x2e, -scrambledTable[121], -scrambledTable[121] | 0x15),
						Unscramble(387, -scrambledTable[120], byteMask & 0x39) + packageId
								+ Unscramble(527, byteMask & 0x30, byteMask & 0x16) + e);
			return null;
		} catch (IOException e) {
			if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
				Log.e(Unscramble(byteMask & 0x2e, -scrambledTable[121], -scrambledTable[121] | 0x15),
						Unscramble(527, scrambledTable[85], byteMask & 0x3b) + packageId
								+ Unscramble(527, byteMask & 0x30, byteMask & 0x16) + e);
			return null;
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
			}
		}

		parseCameras(buffer);

		return cameras;
	}

	/** Add camera from CSV text file */
	public ArrayList<SpeedCamera> addCamerasFromCsv(String... params) {
		// Each path is read in turn, and its cameras are appended after those from earlier paths.
		// A path that cannot be read gives null and is skipped, and the loop goes on with the next
		// one.
		for (String param : params) {

			byte[] bytes = readFileBytes(param);
			if (bytes != null) {
				if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
					Log.e(Unscramble(byteMask & 0x2e, -scrambledTable[121], -scrambledTable[121] | 0x15),
							Unscramble(292, byteMask & 0x1b, byteMask & 0x169) + new String(bytes));
				// File text is decoded with the platform default charset and passed on as plain
				// text; unlike the raw-resource path, no Rc4 step is applied.
				parseCameraLines(new String(bytes));
			}
		}

		return cameras;
	}

	/** Add cameras to the local database from an encrypted byte array */
	private void parseCameras(byte[] payload) {

		// The 12-byte key is handed to Rc4.encrypt below.
		byte[] key = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00 }; /* placeholder */

		// parsing camera
		SpeedCamera camera;

		byte[] encrypted = null;

		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
			Log.e(Unscramble(byteMask & 0x2e, -scrambledTable[121], -scrambledTable[121] | 0x15),
					Unscramble(423, scrambledTable[85], byteMask & 0x158) + (int) payload[0]
							+ Unscramble(365, byteMask & 0x2f, -scrambledTable[121]) + (int) payload[1]
							+ Unscramble(365, byteMask & 0x2f, -scrambledTable[121]) + (int) payload[2]);

		if (payload == null) {
			if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
				Log.e(Unscramble(byteMask & 0x2e, -scrambledTable[121], -scrambledTable[121] | 0x15),
						Unscramble(346, scrambledTable[6], scrambledTable[6] | 0x5b));
		}
		try {
			// The result of Rc4.encrypt is read as text below, so this step serves as decryption
			// of the payload. If it throws, encrypted stays null.
			encrypted = Rc4.encrypt(key, payload);
		} catch (Exception e2) {

			if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
				Log.e(Unscramble(byteMask & 0x2e, -scrambledTable[121], -scrambledTable[121] | 0x15),
						Unscramble(byteMask & 0x39f, scrambledTable[101], scrambledTable[101] | 0x4b) + e2);
		}

		try {

			if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
				Log.e(Unscramble(byteMask & 0x2e, -scrambledTable[121], -scrambledTable[121] | 0x15),
						Unscramble(584, scrambledTable[150], byteMask & 0x158) + (int) encrypted[0]
								+ Unscramble(365, byteMask & 0x2f, -scrambledTable[121]) + (int) encrypted[1]
								+ Unscramble(365, byteMask & 0x2f, -scrambledTable[121]) + (int) encrypted[2]);

			// decrypted uses a charset name built by Unscramble and is the string that gets
			// parsed. decryptedNew uses the platform default and goes only to the log. An unknown
			// charset name throws UnsupportedEncodingException, which skips the line loop.
			String decrypted = new String(encrypted,
					Unscramble(byteMask & 0x3a6, scrambledTable[79], byteMask & 0x14b));
			String decryptedNew = new String(encrypted);

			if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
				Log.e(Unscramble(byteMask & 0x2e, -scrambledTable[121], -scrambledTable[121] | 0x15),
						Unscramble(461, -scrambledTable[121], -scrambledTable[121] | 0x48) + decrypted);

				Log.e(Unscramble(byteMask & 0x2e, -scrambledTable[121], -scrambledTable[121] | 0x15),
						Unscramble(542, scrambledTable[23], byteMask & 0x16a) + decryptedNew);
			}
			String[] lines = decrypted.split(Unscramble(467, scrambledTable[183], scrambledTable[240]));

			if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
				Log.i(Unscramble(byteMask & 0x2e, -scrambledTable[121], -scrambledTable[121] | 0x15),
						Unscramble(271, -scrambledTable[424], -scrambledTable[424] << 2) + lines.length);

			for (int i = 0; i < lines.length; i++) {

				if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
					Log.e(Unscramble(byteMask & 0x2e, -scrambledTable[121], -scrambledTable[121] | 0x15),
							Unscramble(byteMask & 0x140, scrambledTable[85], byteMask & 0x169) + lines[i]);

				// Lines shorter than 10 characters are skipped before SpeedCamera sees them, which
				// covers blank lines and a trailing piece after the last separator.
				if (lines[i].length() < 10)
					continue;
				camera = new SpeedCamera(lines[i]);
				// A camera for which isNear(0.0, 0.0) is true is left out of the list.
				if (!camera.isNear(0.0d, 0.0d)) {
					cameras.add(camera);
				}
			}
		} catch (UnsupportedEncodingException e) {

			if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
			{
				if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
					Log.e(Unscramble(byteMask & 0x2e, -scrambledTable[121], -scrambledTable[121] | 0x15),
							Unscramble(405, scrambledTable[85], scrambledTable[85] | 0x21) + e);
			}

		}

		// store cameras vector to an array and sort
		cameraArray = new SpeedCamera[cameras.size()];
		// The array is rebuilt from the whole list, so after several parses it holds every camera
		// collected so far, not only this payload's. This also runs after the catch block, so an
		// encoding failure still rebuilds it.
		cameras.toArray(cameraArray);
		// Cameras are sorted by ascending longitude, and equal longitudes compare as 0.
		// Arrays.sort on objects is stable, so such ties keep their list order.
		Arrays.sort(cameraArray, new Comparator<Object>() {
			public int compare(Object c1, Object c2) {
				// Sort by longitude
				return compareLongitude((SpeedCamera) c1, (SpeedCamera) c2);
			};

			public int compareLongitude(SpeedCamera c1, SpeedCamera c2) {
				if (c1.mLongitude < c2.mLongitude)
					return -1;
				else if (c2.mLongitude < c1.mLongitude)
					return 1;
				else
					return 0;
			}
		});

	}

	/** Add cameras to the local database from the lines of a text file */
	private void parseCameraLines(String buffer) {

		// parsing camera
		SpeedCamera camera;

		// The separator built by Unscramble here uses the same arguments as the one readFileText
		// appends after each line, so text joined there splits back into its lines here.
		String[] lines = buffer.split(Unscramble(542, byteMask & 0x30, scrambledTable[6]));

		for (int i = 0; i < lines.length; i++) {

			if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
				Log.e(Unscramble(byteMask & 0x2e, -scrambledTable[121], -scrambledTable[121] | 0x15),
						Unscramble(byteMask & 0x3d7, scrambledTable[85], byteMask & 0x169) + lines[i]);

			if (lines[i].length() < 10)
				continue;
			camera = new SpeedCamera(lines[i]);
			if (!camera.isNear(0.0d, 0.0d)) {
				cameras.add(camera);
			}
		}

		// store cameras vector to an array and sort
		cameraArray = new SpeedCamera[cameras.size()];
		cameras.toArray(cameraArray);
		Arrays.sort(cameraArray, new Comparator<Object>() {
			public int compare(Object c1, Object c2) {
				// Sort by longitude
				return compareLongitude((SpeedCamera) c1, (SpeedCamera) c2);
			};

			public int compareLongitude(SpeedCamera c1, SpeedCamera c2) {
				if (c1.mLongitude < c2.mLongitude)
					return -1;
				else if (c2.mLongitude < c1.mLongitude)
					return 1;
				else
					return 0;
			}
		});

	}

	/** Update cameras database */
	public void update() {
		// The list is emptied before the same paths are read again, so it ends up holding only
		// what those files contain now.
		if (cameras != null)
			cameras.clear();

		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
			Log.i(Unscramble(byteMask & 0x2e, -scrambledTable[121], -scrambledTable[121] | 0x15),
					Unscramble(byteMask & 0x3c5, scrambledTable[116], scrambledTable[116] | 0x28) + csvFiles);
		addCamerasFromCsv(csvFiles);
	}

	/** Read file */
	private String readFileText(String fileName) {
		StringBuilder data = new StringBuilder();

		try {
			// Opens the file from the private storage of the MobilityService.ACTIVITY_PACKAGE
			// package rather than this context's own files.
			FileInputStream inputStream = context.createPackageContext(
					MobilityService.ACTIVITY_PACKAGE, 0).openFileInput(fileName);
			inputStream.available();

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(inputStream));
			String line;
			// Each line is appended with the separator that parseCameraLines splits on. If any
			// exception occurs, the text read up to that point is returned, which may be empty.
			while ((line = reader.readLine()) != null) {

				data.append(line + Unscramble(542, byteMask & 0x30, scrambledTable[6]));

				if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
					Log.i(Unscramble(438, scrambledTable[23], scrambledTable[20]),
							Unscramble(447, 39, byteMask & 0x15c) + line);
			}
		} catch (Exception ex) {

			if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
				Log.i(Unscramble(438, scrambledTable[23], scrambledTable[20]),
						Unscramble(byteMask >>> 1, scrambledTable[30], scrambledTable[30] | 0x48) + fileName
								+ Unscramble(527, byteMask & 0x30, byteMask & 0x16) + ex);
		}

		return data.toString();
	}

	/** Read file */
	private byte[] readFileBytes(String fileName) {
		byte[] buffer = null;

		FileInputStream inputStream;
		try {

			if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
				Log.e(Unscramble(byteMask & 0x2e, -scrambledTable[121], -scrambledTable[121] | 0x15),
						Unscramble(-scrambledTable[2], scrambledTable[150], byteMask & 0x165) + fileName);

			// EXTERNAL_PACKAGE chooses between this context's own files and those of
			// MobilityService.ACTIVITY_PACKAGE.
			if (MobilityService.EXTERNAL_PACKAGE) {
				inputStream = context.openFileInput(fileName);
			} else {
				inputStream = context.createPackageContext(MobilityService.ACTIVITY_PACKAGE, 0)
						.openFileInput(fileName);
			}
			// The buffer is sized by available() and filled by a single read. If opening fails,
			// buffer is still null, and the caller skips that path.
			buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			inputStream.close();

		} catch (Exception e) {
			if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
				Log.e(Unscramble(byteMask & 0x2e, -scrambledTable[121], -scrambledTable[121] | 0x15),
						Unscramble(scrambledTable[6], scrambledTable[4], scrambledTable[4] | 0x48) + e);
		}

		return buffer;
	}

	public final static int NO_CAMERA_DETECTED = 0; /*
													 * No camera was recently
													 * detected
													 */
	public final static int STATIC_CAMERA = 1; /* Static speed camera detected */
	public final static int TRAFFIC_LIGHTS_CAMERA = 2; /*
														 * Traffic lights camera
														 * detected
														 */
	public final static int RED_LIGHTS_CROSSING_CAMERA = 3; /*
															 * Camera to detect
															 * red lights
															 * crossings
															 * detected
															 */
	public final static int SPEED_CAMERA = 4; /* Speed camera detected */
	public final static int MOBILE_CAMERA_AMBUSH = 5; /* Mobile camera detected */

	/**
	 * Alert structure
	 */
	public class Alert {
		/**
		 * cameraIndex is a position in the longitude-sorted cameraArray, not in the list returned
		 * by getItems().
		 */
		public Alert(boolean exceeded, double speedlimit, int cindex) {
			this.exceeded = exceeded;
			this.speedLimit = speedlimit;
			this.cameraIndex = cindex;
		}

		/** Speed limit excess flag */
		boolean exceeded;
		/** Speed limit value */
		double speedLimit;
		/** Camera index */
		int cameraIndex;
	};

	/** Speed limit cameras alert */
	public Alert checkCamerasForAlert(double longitude, double latitude,
			int speed, int direction, boolean camera_threshold) {
		// The factor 3.6 converts metres per second to kilometres per hour; for example, 25 gives
		// 90.0.
		double speed_kms = (speed * 3.6); // Current speed

		// Cameras are tried in longitude order, and the first one that passes every test is the
		// one returned.
		for (int i = 0; cameraArray != null && i < cameraArray.length; i++) 
		{
			// check if a speed camera is near enough for alert
			boolean isNear = false;
			boolean isNearAndFront = false;

			Point p1 = new Point(latitude,longitude);
			Point p2 = new Point(cameraArray[i].mLatitude,cameraArray[i].mLongitude);
			// A camera is near only if it is within 500 m, the value of SPEED_CAMERA_NEAR, as
			// measured by getAbsDistance.
			isNear = getAbsDistance(p1,p2) < SPEED_CAMERA_NEAR;
				if (isNear) {

					if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
						Log.i(Unscramble(438, scrambledTable[23], scrambledTable[20]),
								Unscramble(509, scrambledTable[351], byteMask & 0x3c));

					int directionOffset = Math
							.abs(direction - cameraArray[i].mDirection);

					if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
						Log.i(Unscramble(438, scrambledTable[23], scrambledTable[20]),
								direction + Unscramble(527, byteMask & 0x30, byteMask & 0x16) + directionOffset);

					// The offset is not reduced modulo 360, so values close to 360 also count as
					// facing. For example, heading 350 against camera 10 gives 340, which is at
					// least 315.
					if ((directionOffset <= 45) || (directionOffset >= 315)) {
						// front
						isNearAndFront = true;
					} else {
						isNearAndFront = false;
					}

					double dLat = cameraArray[i].mLatitude - latitude;
					double dLon = cameraArray[i].mLongitude - longitude;
					// Treats the degree differences as flat x/y values with 0 degrees pointing to
					// positive latitude and 90 to positive longitude. proj/len is then the cosine
					// of the angle between the heading and the line to the camera. Heading 0 with
					// a camera due north gives 1, and a camera due east gives 0.
					double proj = dLat
							* Math.cos(direction * 3.14159265358979323846 / 180.0)
							+ dLon * Math.sin(direction * 3.14159265358979323846 / 180.0);
					double len = Math.sqrt(dLon * dLon + dLat * dLat);

					// projection length
					if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
						Log.i(Unscramble(364, scrambledTable[85], scrambledTable[20]),
								Unscramble(479, byteMask & 0x24, scrambledTable[188]) + (proj / len));

					// A cosine below 0.8 means an angle beyond about 37 degrees, and that camera
					// is not treated as ahead. If the camera sits exactly at the position, len is
					// 0 and proj/len is NaN; NaN < 0.8 is false, so the heading test alone
					// decides.
					if (((proj / len) < 0.8)) {
						isNearAndFront = false;
					}
				}

			if (isNearAndFront) {

				if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
					Log.i(Unscramble(438, scrambledTable[23], scrambledTable[20]),
							Unscramble(byteMask & 0x166, scrambledTable[21], byteMask & 0x3c));

				if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
					Log.i(Unscramble(438, scrambledTable[23], scrambledTable[20]),
							Unscramble(298, scrambledTable[183], byteMask & 0x169) + speed_kms
									+ Unscramble(scrambledTable[8], scrambledTable[84], byteMask & 0x16)
									+ cameraArray[i].mSpeedLimit);

				// With camera_threshold set, the limit gets a 10 percent margin: a limit of 50
				// alerts only above 55.0 km/h. Without it, the alert fires above 50.
				if (speed_kms > (camera_threshold ? (cameraArray[i].mSpeedLimit * 1.1)
						: cameraArray[i].mSpeedLimit)) {
					// alert
					if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
						Log.i(Unscramble(438, scrambledTable[23], scrambledTable[20]),
								Unscramble(565, -scrambledTable[424], byteMask & 0x37));

					return new Alert(true, cameraArray[i].mSpeedLimit, i);
				}
			}
		}

		// When no camera matches, the result has exceeded false, a limit of 90.0 and index 0. That
		// index does not point to a matched camera.
		return new Alert(false, 90.0, 0);
	}

	public class Point {
		public Point(double lat, double lon) {
			Lat = lat;
			Long = lon;
		}

		public double Lat, Long;
	}

	 
	public double getAbsDistance(Point location1, Point location2){
		// Degrees are turned into radians before the trigonometry. For example, 0.0045 degrees of
		// latitude comes to about 500 m with this radius.
		double Lat1 = location1.Lat/180.0*Math.PI;
		double Lat2 = location2.Lat/180.0*Math.PI;
		double Long1 = location1.Long/180.0*Math.PI;
		double Long2 = location2.Long/180.0*Math.PI;
		// Spherical law of cosines on a sphere of radius 6371000 m, so the result is in metres. The
		// cosine is kept at most 1, which rounding can pass at the same spot.
		double c = Math.acos(Math.min(1, Math.sin(Lat1)*Math.sin(Lat2) + Math.cos(Lat1)*Math.cos(Lat2)*Math.cos(Long2-Long1)));
		return 6371000.0*StrictMath.abs(c);
	}

	/**
	 * Used only to scale the minimum differences in checkCamerasDistance's log line. 0.0225
	 * degrees of latitude is about 2502 m by getAbsDistance.
	 */
	public static double SPEED_CAMERA_REGION_THR = 0.0225;

	/**
	 * 0.0045 degrees of latitude is about 500 m by getAbsDistance's radius, the same distance as
	 * SPEED_CAMERA_NEAR.
	 */
	public static double SPEED_CAMERA_NEAR_THR = 0.0045;

	public static double SPEED_CAMERA_NEAR = 500.0;

	/**
	 * Distance in meters from a camera within which the camera area is found
	 */
	public static double SPEED_CAMERA_DIST_METERS = 4000.0;

	/** Distance to cameras check */
	public boolean checkCamerasDistance(double longitude, double latitude,double accuracy) {

		// Stays false when cameraArray is null or empty, so no camera loaded means no camera area.
		boolean cameraAreaFound = false;
		double minLatDiff = 1000; double minLonDiff = 1000;
		Point position = new Point(latitude, longitude);
		// One Point is reused and overwritten for each camera instead of being created per
		// iteration.
		Point cpoint = new Point(0.0,0.0);
		
		for (int i = 0; cameraArray != null && i < cameraArray.length; i++) {

			cpoint.Lat = cameraArray[i].mLatitude; cpoint.Long = cameraArray[i].mLongitude;

			// Subtracting the fix accuracy widens the area. A camera 4500 m away with accuracy 600
			// gives 3900, which is below 4000, so it counts. The loop breaks on the first true, so
			// the result is true exactly when some camera passes.
			cameraAreaFound = (getAbsDistance(position,cpoint) - accuracy < SPEED_CAMERA_DIST_METERS);

			double lonDiff = Math.abs(cameraArray[i].mLongitude - longitude);
			double latDiff = Math.abs(cameraArray[i].mLatitude - latitude);

			// minLatDiff and minLonDiff start at 1000 degrees, larger than any real difference.
			// They cover only the cameras checked before the loop stops, and are used only in the
			// log.
			if (latDiff < minLatDiff)
				minLatDiff = latDiff;
			if (lonDiff < minLonDiff)
				minLonDiff = lonDiff;

			// stop search as soon as a camera in the near area was found
			if (cameraAreaFound)
				break;

		}

		if (cameraArray != null && (MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
			Log.i(Unscramble(438, scrambledTable[23], scrambledTable[20]),
					cameraAreaFound + Unscramble(527, byteMask & 0x30, byteMask & 0x16)
							+ (minLatDiff / SPEED_CAMERA_REGION_THR) + Unscramble(527, byteMask & 0x30, byteMask & 0x16)
							+ (minLonDiff / SPEED_CAMERA_REGION_THR));
		}

		return cameraAreaFound;
	}


    /**
     * Signed byte deltas that Unscramble adds up. Several call sites also pass single entries of
     * this table, negated or masked, as arguments.
     */
    private static final byte[] scrambledTable = {66, 5, -32, -29, 19, -15, 0, -1, 13, -82, 68, 1, -2, 15, 7, -9, 4, -15, -1, -68,
            73, 10, -83, 33, 13, 7, -17, -69, 77, -12, 23, -15, 4, -12, 11, -76, 83, -3, -11, 0, -1, -68, 1, 0, 0, 0,
            -15, 19, -4, -67, -17, 83, 1, -2, -9, 5, -7, -71, 73, 10, -83, 45, 0, -3, 3, -82, 82, -13, -4, 3, 5, 5, -7,
            -71, 70, 3, 3, -7, -69, 41, 6, -7, -10, -68, 35, 30, 12, -8, 13, -17, -65, 76, -7, 14, 0, -83, 84, -12, -7,
            13, -78, 16, -2, 7, 54, 2, -77, 1, 0, 15, 0, 2, -82, 70, -5, 2, 17, -5, 3, -56, -26, -34, -3, 114, -111,
            111, -114, -15, 19, -4, -84, 83, 1, -2, -9, 5, -7, -71, 73, 10, -83, 3, 3, -7, -69, 76, -3, 5, -9, -69, 29,
            -11, 0, -1, -33, 30, 12, -8, 13, -17, -29, 33, -3, 19, -14, 19, -15, 0, -1, 13, -82, 65, 2, 0, 2, 11, 4,
            -15, -1, -68, 73, 10, -83, 42, 0, 2, -16, -69, 87, -14, 11, -12, -72, 69, 9, -11, 12, -11, 5, 5, -7, 44, 6,
            -9, -8, 10, -71, 77, -84, 70, 3, 5, -10, -68, 84, -12, -3, -69, 70, 3, 3, -7, -69, -12, 29, -11, 0, -1, -33,
            30, 12, -8, 13, -17, -29, 33, -3, 19, -14, -35, 37, 9, 19, -21, 2, 11, 4, -11, 6, -1, -78, 73, 5, -78, 68,
            1, -2, 15, 7, -9, 4, -11, 5, -7, -71, 84, -12, -3, -69, 70, 3, 3, -7, -69, 13, -13, 66, 19, -15, 0, -1, 13,
            -82, 73, 10, -83, 78, 7, -9, 0, -3, -11, 0, -1, -42, -26, -3, -11, 0, -1, -68, 67, -2, 12, -77, 70, 3, 3,
            -7, -69, 67, 12, -1, 6, -15, 9, 6, 7, -8, -11, 3, 13, -82, 79, -9, -70, 76, -3, 5, -9, 14, -83, 73, 5, -78,
            70, 3, 3, -7, -69, 30, 12, -8, 13, -17, -29, 29, 19, -19, -31, 31, 18, -14, -69, 73, 5, -5, 11, -11, -8, 19,
            -15, -1, -56, -12, 70, 3, 3, -7, -69, 73, 10, -83, -3, -11, 0, -1, -68, 67, -2, 12, -8, 13, -17, 18, -83,
            68, -3, 19, -19, -65, 30, 12, -8, 13, -17, -29, 29, 19, -19, -31, 31, 18, -14, -69, 85, -5, -12, -3, 19,
            -15, -1, -56, -12, 70, 3, 3, -7, -69, 73, 10, -83, -1, -14, -25, 4, 5, 12, 3, 19, -21, 2, 11, 4, -11, 6, -1,
            -78, 73, 5, -78, 68, 1, -2, 15, 7, -9, 4, -11, 5, -7, -71, 84, -12, -3, -69, 70, 3, 3, -7, -69, 10, 0, 2,
            -16, -69, 87, -14, 11, -12, -72, 83, -3, -11, 0, -1, -68, 67, -2, 12, -77, 70, 3, 3, -7, -69, 41, 6, -7,
            -10, -68, 35, 30, 12, -8, 13, -17, -65, 79, -1, -78, 84, -12, -3, -69, 82, -9, -2, 1, 12, -84, 68, 5, 9,
            -13, -2, 17, -11, 6, -1, -78, 1, 0, 0, -3, -11, 0, -1, -68, 67, -2, 12, -8, 13, -17, 18, -83, 76, -3, 5, -9,
            -69, 45, -13, 6, 8, -8, -23, -12, -1, 30, 12, -8, 13, -17, 18, 1, -11, 9, -78, 83, -3, -11, 0, -1, -68, 67,
            -2, 12, -77, 70, 3, 3, -7, -69, 83, -3, -11, 0, -1, -68, 76, -3, 4, -4, 11, -58, -26, 19, -21, 2, 11, 4,
            -11, 6, -1, -78, 79, 1, -11, 9, -78, 83, -3, -11, 0, -1, -68, 67, -2, 12, -77, 70, 3, 3, -7, -69};
    /**
     * Not reassigned here, so each byteMask & k argument keeps only the low eight bits of k; for
     * example, byteMask & 0x3f8 is 0xf8, 248.
     */
    private static int byteMask = 0xFF;

    /** Decodes a string from the scrambled table by accumulating byte deltas */
    private static String Unscramble(int offset, int lengthBase, int seed)
    {
        // The result has 49 - lengthBase characters. Size 0 fails on the first write and a
        // negative size fails at allocation, so lengthBase must be at most 48.
        int size = 49 - lengthBase;
        byte[] bytesToRead = scrambledTable;
        // Reading starts at table index 588 - offset and moves forward one entry per further
        // character. The size - 1 entries read must all lie inside the table.
        int textOffset = 588 - offset;
        int current = seed + 10;
        int count = 0;
        byte cipherText[] = new byte[size];

        if (bytesToRead == null)
        {
            current = textOffset + current;
            textOffset++;
        }

        while (true)
        {
            // The first byte is seed + 10, and each following byte is the previous one plus the
            // next table entry, kept to eight bits by the byte cast.
            cipherText[count++] = (byte) current;
            if (count == size)
                return new String(cipherText, 0).intern();
            current += bytesToRead[textOffset];
            textOffset++;
        }
    }

}
