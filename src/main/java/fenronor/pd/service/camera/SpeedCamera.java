/*
 * Parses one delimited text record into a speed camera's position, limit, direction fields,
 * location text and identifier, and tests whether a point falls inside a square window around it.
 * Log tags and messages are rebuilt at run time by decode from STRING_TABLE, and are written only
 * when the logcat bit of MobilityService.mDebugMode is set.
 */
package fenronor.pd.service.camera;

import fenronor.pd.service.MobilityService;

import android.util.Log;

public class SpeedCamera {
	private static final String CAMERAS_TAG = "ExamplePDCameras";
	private static final byte[] STRING_TABLE = {31, -3, 18, 70, 31, 11, -78, 81, 0, -5, 6, 7, -83, 68, 10, 4, 5, -13, -68, 85, -4, -78, 68, -1, 13, -7, 14, -16, 30, -10, 1, 0, -32, 31, 13, -7, 14, -16, 45, 7, -8, -7, 11, -70, 78, -83, 68, 13, 0, 9, -16, 14, 3, -83, 66, -64, 84, 2, -1, -8, 6, -6, -70, -31, 35, 77, 4, 0, -6, -44, -25, 77, -2, 5, -3, 12, -57, -25, 38, -2, -1, 9, -74, 84, 2, -1, -8, 6, -6, -70, 71, 10, 4, -4, -11, 20, -83, 46, -12, 7, 9, -7, -22, -11, 0, 31, 13, -7, 14, -16, 19, -8, 19, -86, 68, -1, 13, -7, 14, -16, -64, 66, 20, -83, 77, -10, 20, -57, -25};
	private static int seed = 203;
	/**
	 * Both distances are in degrees and are public static, so changing one changes it for every
	 * camera at once.
	 */
	public static double ALERT_GEO_DISTANCE = 0.0045;
	public static double DETECTION_GEO_DISTANCE = 0.0225;				// Nearest camera filter

	public static final int SPEED_BELOW_THE_LIMIT = 0;
	public static final int SPEED_LIMIT_EXCEEDING = 1;
	public static final int UNDEFINED_SPEED_LIMIT = 2;

	public double mLongitude = 0;										// Longitude
	public double mLatitude = 0;    									// Latitude
	public int mType = 0;           									// Speed limitation type
	public int mSpeedLimit = 0;     									// Speed limitation value
	public int mDirType = 0;
	public int mDirection = 0;
	public String mLocation = "";   									// Location
	public String mNumber = "";										// Camera id

	/**
	 * Constructor.
	 */
	public SpeedCamera(String line) {
		// The fields are expected in the order longitude, latitude, type, limit, direction type,
		// direction, location, number; a short line is only logged here, and parsing still runs
		// below.
		String[] params = line.split(decode(48, STRING_TABLE[110], STRING_TABLE[8]));
		if( params.length < 6 ) {
			if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
				Log.e(decode(STRING_TABLE[26], STRING_TABLE[38], STRING_TABLE[75]), decode(33, 43, STRING_TABLE[2] - 1) + line);
			}
		}

		// A missing or unparsable field throws into the catch, where the fields already assigned
		// keep their parsed values and the rest keep their defaults.
		try {
			mLongitude = Double.parseDouble(params[0]);
			mLatitude = Double.parseDouble(params[1]);
			mType = Integer.parseInt(params[2]);
			mSpeedLimit = Integer.parseInt(params[3]);
			mDirType = Integer.parseInt(params[4]);
			mDirection = Integer.parseInt(params[5]);
			mLocation = params[6];
			mNumber = params[7];
			
			if( (MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
				Log.e(decode(STRING_TABLE[26], STRING_TABLE[38], STRING_TABLE[75]), decode(STRING_TABLE[8], STRING_TABLE[8], -STRING_TABLE[27]) + mLatitude + decode(STRING_TABLE[97], STRING_TABLE[44], STRING_TABLE[15]) + mLongitude + decode(40, STRING_TABLE[44], STRING_TABLE[16]) + mSpeedLimit);
			}
		}
		catch (Exception ex) {
			if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
				Log.e(decode(STRING_TABLE[26], STRING_TABLE[38], STRING_TABLE[75]), decode(seed & 0x17d, 43, 23) + line);
			}
		}
	}

	boolean isNear (double lat, double lon) {

		// Each axis is checked on its own, so the window is a square and not a circle: for a
		// camera at longitude 10.0, a query at 10.02 passes (difference 0.02) and one at 10.03
		// fails (0.03 > 0.0225).
		if( (Math.abs(lon - mLongitude) > DETECTION_GEO_DISTANCE)) return false;
		if( (Math.abs(lat - mLatitude) > DETECTION_GEO_DISTANCE)) return false;
		if( (MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
			Log.i(decode(-STRING_TABLE[12], 27, -STRING_TABLE[40]), decode(107, STRING_TABLE[78] + 1, -STRING_TABLE[102]));
		}
		return true;
	}

	// Decodes a string from the delta-encoded STRING_TABLE.
	private static String decode(int offset, int start, int count) {
		// The output has count + 3 bytes; the first is 110 - start, and each next one adds
		// STRING_TABLE[i] - 1 to the previous, with i starting at 111 - offset.
		int k = 0; int n = 110 - start; int i = 111 - offset; final int length = count + 3;
		final byte[] bytes = STRING_TABLE;
		final byte[] data = new byte[length]; final int e = length - 1;
		if (bytes == null) {
			n = n + e - 1; i++;
		}
		while (true) {
			data[k] = (byte) n;
			if (k++ == e) {
				return new String(data, 0).intern();
			}
			n = n + bytes[i] - 1;
			i++;
		}
	}
}
