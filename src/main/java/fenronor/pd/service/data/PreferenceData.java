/*
 * Stores service state (times, algorithm state, parking coordinates, distances, power figures,
 * counters) as text in one Properties map, with typed getter and setter pairs that convert values
 * to and from strings. Each accessor builds its key, and usually a default text, at call time
 * through decodeString, which rebuilds strings from the static byte table. The whole map
 * round-trips through saveToString and loadFromString, which name their charset the same way. Call
 * loadFromString before reading so that getters find stored values instead of falling back to
 * defaults or failing.
 */
package fenronor.pd.service.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * Preference manager - stores service data as properties.
 */
public class PreferenceData {

	public static final String ACC_WORK_IN_STANDBY = "accWorkInStandby";
	public static final String CAR_BLUETOOTH_PRESENT = "carBlueToothPresents";
	public static final String DATA_ELLAPSED_TIME = "dataEllapsedTime";
	public static final String DATA_LAST_ACTIVITY_TIME = "dataLastActivityTime";
	public static final String DATA_STATE_VARS_ALGORITHM_STATE = "dataStateVarsAlgorithmState";
	public static final String DATA_STATE_VARS_APPROACHING_REPORTED_CTR = "dataStateVarsApproachingReportedCtr";
	public static final String DATA_STATE_VARS_BEFORE_DRV_TIME_OUT = "dataStateVarsBeforeFDrvTomeOut";
	public static final String DATA_STATE_VARS_LASTALGORITHM_STATE = "dataStateVarsLastAlgorithmState";
	public static final String DATA_STATE_VARS_LAST_KNOWN_DISTANCE_FROM_CAR = "dataStateVarsLastKnownDistanceFromCar";
	public static final String DATA_STATE_VARS_MAX_DISTANCE_FROM_CAR = "dataStateVarsMaxDistanceFromCar";
	public static final String DATA_STATE_VARS_MINIMAL_DISTANCE_FROM_CAR = "dataStateVarsMinimalDistanceFromCar";
	public static final String DATA_STATE_VARS_PARKING_SPOT_LAT = "dataStateVarsParkingSpotLat";
	public static final String DATA_STATE_VARS_PARKING_SPOT_LONG = "dataStateVarsParkingSpotLong";
	public static final String DATA_STATE_VARS_PARKING_STORED = "dataStateVarsParkingStored";
	public static final String DATA_STATE_VARS_PARKING_TIME = "dataStateVarsParkingTime";
	public static final String DATA_STATE_VARS_TIME_SINCE_MAYBE_PARKED = "dataStateVarsTimeSinceMaybeParked";
	public static final String DATA_STATE_VARS_TOTAL_GPS_TIME = "dataStateVarsTotalGpsTime";
	public static final String DATA_STATE_VARS_TOTAL_ON_TIME = "dataStateVarsTotalOnTime";
	public static final String DATA_STATE_VARS_WALKING_WAS_DETECTED = "dataStateVarsWalkingWasDetected";
	public static final String POWER_CONSAMPTIONS_AVERAGE = "powerConsamptionsAverage";
	public static final String POWER_CONSAMPTIONS_MAX = "powerConsamptionsMax";
	public static final String POWER_CONSAMPTIONS_MIN = "powerConsamptionsMin";

	/**
	 * Delta table read by decodeString: a decoded string's first char comes from its key offset,
	 * and each later char is the previous value plus the next byte here, so one call walks a
	 * contiguous run of entries.
	 */
	private final static byte[] encodedBytes = new byte[] { 116, 57, 5, 39, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -50, 47, 0,
			2, -3, -14, 2, 5, 1, 5, -7, -21, 19, 11, -1, 3, 2, -15, -1, -33, 49, -2, -3, 19, -19, -21, 21, 18, 1, -51,
			34, 17, -11, 13, -13, 11, 5, -37, 21, 4, -8, -2, 17, -48, 42, 9, -16, -17, 27, 0, 5, -12, -24, 34, -13, 14,
			-14, 9, 6, -1, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -31, 27, 5, -19, 11, -29, 31, -26, 21, 4,
			-8, 4, -1, 0, 0, 2, 0, -12, 24, 3, -7, -34, 37, -27, 33, -19, 13, -10, -2, 23, -5, 11, 7, -14, -3, 19, -19,
			-14, 33, -19, 19, -15, -15, 11, 17, 1, -35, 17, 17, -7, -2, 5, -7, -19, 21, 4, -8, -3, 19, -19, -14, 33,
			-19, 19, -15, -15, 11, 17, 1, -39, 21, 18, 1, -41, 35, 1, 8, -9, -42, 37, 10, 1, -19, 13, -11, 2, -31, 44,
			-3, -2, -42, 30, 17, -1, 8, -18, 13, -47, 44, -1, 5, -18, 12, 3, 4, -11, 6, -1, 5, -38, 20, 23, -3, 19, -19,
			-14, 33, -19, 19, -15, -15, 11, 17, 1, -35, 17, 17, -7, -2, 5, -7, -20, 29, -1, 5, -40, 21, 19, -3, 19, -19,
			-28, 39, 0, -11, 15, 3, -14, -1, -16, 21, 4, -8, 4, -1, -14, -25, 11, -3, 19, -19, -14, 33, -19, 19, -15,
			-15, 11, 17, 1, -49, 35, 1, 9, 3, -13, -31, -2, 46, 4, -34, 27, -2, -8, -22, 38, -1, -1, 8, -18, 13, -47,
			44, -1, 5, -18, 12, 3, 4, -11, 6, -1, 5, -38, 28, 5, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1,
			-31, 27, 5, -19, 11, -37, 41, 3, -31, 21, 4, -8, -14, 13, 4, -13, -6, 2, -23, 39, -8, -30, 23, -20, 35, -7,
			5, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -38, 20, 23, -52, 37, 10, 1, -19, 13, -11, 2, -31,
			44, -3, -2, -42, 30, 17, -14, 13, 4, -13, -6, 2, -34, 50, -3, 0, -13, 9, 6, -32, 21, 4, -8, -3, 19, -19,
			-14, 33, -19, 19, -15, -15, 11, 17, 1, -28, 10, 11, -1, -2, 5, -7, -16, 10, 18, -47, 33, 15, -15, -2, 17,
			-15, -1, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -50, 43, -5, 8, 3, -9, 11, -12, 5, -26, 33,
			-19, 19, -15, -1, 8, -18, 13, -47, 44, -1, 5, -18, 12, 3, 4, -11, 6, -1, 5, -50, 53, -17, 13, -17, 6, -2,
			-3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -31, 21, 4, -8, -18, 22, 5, -11, 2, -24, 20, 24, -23, 3,
			-21, 17, 17, -7, -6, -1, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -35, 17, 17, -7, -2, 5, -7,
			-20, 29, -1, 5, -40, 35, -1, -7, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -39, 21, 18, 1, -51,
			43, -5, 8, 3, -9, 11, -12, 5, -26, 33, -19, 19, -15, -14, 13, 4, -13, -6, 2, -17, 27, 5, -19, 11, -24, 21,
			4, -8, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -38, 28, 5, -5, 4, -12, 11, -40, 37, 10, 1, -19,
			13, -11, 2, -31, 44, -3, -2, -42, 30, 17, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -35, 17, 17,
			-7, -2, 5, -7, -20, 33, -5, 3, -13, -1 };
	
	/**
	 * Mixed with bit masks in several calls to derive decodeString arguments; for example seed &
	 * 0x16f is 0xDF & 0x16F = 0x4F = 79, and seed & 0x166 is 70.
	 */
	private static int seed = (223);
	
	
	/**
	 * Single backing map shared by every accessor and by load and save; values are kept as strings
	 * and parsed on each read.
	 */
	Properties properties = new Properties();

	long cachedEllapsedTime = 0;
	long cachedLastActivityTime = 0;
	long cachedTotalTime = 0;

	/**
	 * Has no default, so when the key is absent Long.valueOf receives null and throws
	 * NumberFormatException. The setter must produce the same key: 157 + 402 and 302 + 257 are
	 * both 559, with identical length and key offset arguments.
	 */
	public long getDataLastActivityTime() {
		return Long.valueOf(properties.getProperty(decodeString((157 + (402)) , encodedBytes[5], encodedBytes[233])));
	}

	public void setDataLastActivityTime(long value) {
		properties.setProperty(decodeString((302 + (257)), encodedBytes[5], encodedBytes[233]), Long.toString(value));
	}

	/**
	 * Key offset 371 comes from 75 + 296 here and 238 + 133 in the setter, so both address the
	 * same entry; there is no default and a missing key throws NumberFormatException.
	 */
	public long getDataEllapsedTime() {
		
		return Long.valueOf(properties.getProperty(decodeString((75 + (296)),encodedBytes[233], encodedBytes[233])));
	}

	public void setDataEllapsedTime(long value) {
		properties.setProperty(decodeString((238 + (133)),encodedBytes[233], encodedBytes[233]), Long.toString(value));
	}

	public int getDataStateVarsAlgorithmState() {
		// The key offset 97 + 90 = 187 matches the literal 187 in the setter. The default text
		// from offset 498 (28 + 470) is shared with several other getters and is what
		// Integer.valueOf parses when nothing was stored.
		return Integer.valueOf(properties.getProperty(decodeString(97+(90), -encodedBytes[95], encodedBytes[233]), decodeString(28+(470), encodedBytes[55], encodedBytes[55] | 0x42)));
	}

	public void setDataStateVarsAlgorithmState(int value) {
		properties.setProperty(decodeString(187, -encodedBytes[95], encodedBytes[233]), Integer.toString(value));
	}

	public int getDataStateVarsLastAlgorithmState() {
		// seed & 0x16f evaluates to 79, the same expression the setter uses, so both sides agree
		// on the key without a literal.
		return Integer.valueOf(properties.getProperty(decodeString(seed & 0x16f, encodedBytes[179], encodedBytes[233]), decodeString( 28+(470), encodedBytes[55], encodedBytes[55] | 0x42)));
	}

	public void setDataStateVarsLastAlgorithmState(int value) {
		properties.setProperty(decodeString(seed & 0x16f, encodedBytes[179], encodedBytes[233]), Integer.toString(value));
	}

	public double getDataStateVarsParkingSpotLat() {
		// Reads with the offset-498 default; Double.valueOf throws NumberFormatException if the
		// stored or default text is not a valid double.
		return Double.valueOf(properties.getProperty(decodeString(397, -encodedBytes[95], encodedBytes[233]), decodeString(498, encodedBytes[55], encodedBytes[55] | 0x42)));
	}

	public void setDataStateVarsParkingSpotLat(double value) {
		// Double.toString writes text that Double.valueOf parses back to the same value, so the
		// coordinate survives a save and load unchanged.
		properties.setProperty(decodeString(397, -encodedBytes[95], encodedBytes[233]), Double.toString(value));
	}

	public double getDataStateVarsParkingSpotLong() {
		return Double.valueOf(properties.getProperty(decodeString(106, encodedBytes[64], encodedBytes[233]), decodeString(28+(470), encodedBytes[55], encodedBytes[55] | 0x42)));
	}

	public void setDataStateVarsParkingSpotLong(double value) {
		properties.setProperty(decodeString(106, encodedBytes[64], encodedBytes[233]), Double.toString(value));
	}

	public long getDataStateVarsTotalOnTime() {
		return Long.valueOf(properties.getProperty(decodeString(521, encodedBytes[117], encodedBytes[233]), decodeString(28+(470), encodedBytes[55], encodedBytes[55] | 0x42)));
	}

	public void setDataStateVarsTotalOnTime(long value) {
		properties.setProperty(decodeString(521, encodedBytes[117], encodedBytes[233]), Long.toString(value));
	}

	public long getDataStateVarsTotalGpsTime() {
		return Long.valueOf(properties.getProperty(decodeString(303, encodedBytes[106], encodedBytes[233]), decodeString(28+(470), encodedBytes[55], encodedBytes[55] | 0x42)));
	}

	public void setDataStateVarsTotalGpsTime(long value) {
		properties.setProperty(decodeString(303, encodedBytes[106], encodedBytes[233]), Long.toString(value));
	}

	public long getDataStateVarsParkingTime() {
		// 47 * 10 + 5 evaluates to 475, the literal the setter uses, so the two address the same
		// key.
		return Long.valueOf(properties.getProperty(decodeString(47*10+5, encodedBytes[117], encodedBytes[233]), decodeString(28+470, encodedBytes[55], encodedBytes[55] | 0x42)));
	}

	public void setDataStateVarsParkingTime(long value) {
		properties.setProperty(decodeString(475, encodedBytes[117], encodedBytes[233]), Long.toString(value));
	}

	public int getDataStateVarsParkingStored() {
		// The offset argument here is a table entry rather than a literal, and the setter repeats
		// the exact expressions, so both produce the same key.
		return Integer.valueOf(properties.getProperty(decodeString(encodedBytes[18], -encodedBytes[244], encodedBytes[233]), decodeString(498, encodedBytes[55], encodedBytes[55] | 0x42)));
	}

	public void setDataStateVarsParkingStored(int value) {
		properties.setProperty(decodeString(encodedBytes[18], -encodedBytes[244], encodedBytes[233]), Integer.toString(value));
	}

	public int getDataStateVarsMaxDistanceFromCar() {
		return Integer.valueOf(properties.getProperty(decodeString(264, encodedBytes[179], encodedBytes[233]), decodeString(498, encodedBytes[55], encodedBytes[55] | 0x42)));
	}

	public void setDataStateVarsMaxDistanceFromCar(int value) {
		properties.setProperty(decodeString(264, encodedBytes[179], encodedBytes[233]), Integer.toString(value));
	}

	public long getDataStateVarsTimeSinceMaybeParked() {
		// seed & 0x3aa is 0xDF & 0x3AA = 0x8A = 138; the setter uses the same mask, giving the
		// same key.
		return Long.valueOf(properties.getProperty(decodeString(seed & 0x3aa, -encodedBytes[376], encodedBytes[233]), decodeString(498, encodedBytes[55], encodedBytes[55] | 0x42)));
	}

	public void setDataStateVarsTimeSinceMaybeParked(long value) {
		properties.setProperty(decodeString(seed & 0x3aa, -encodedBytes[376], encodedBytes[233]), Long.toString(value));
	}

	public boolean getDataStateVarsWalkingWasDetected() {
		// Key offset seed & 0x3f9 = 217 and default offset seed | 0x100 = 479. Boolean.valueOf
		// returns true only for the text "true" in any letter case and never throws, so any other
		// stored text reads as false.
		return Boolean.valueOf(properties.getProperty(decodeString(seed & 0x3f9, encodedBytes[179], encodedBytes[233]), decodeString(seed | 0x100, encodedBytes[55], encodedBytes[49])));
	}

	public void setDataStateVarsWalkingWasDetected(boolean value) {
		properties.setProperty(decodeString(seed & 0x3f9, encodedBytes[179], encodedBytes[233]), Boolean.toString(value));
	}

	public int getDataStateVarsBeforeFDrvTomeOut() {
		// Default built from offset 593 with length and key offset taken from table entries;
		// Integer.valueOf throws NumberFormatException if that text is not an integer.
		return Integer.valueOf(properties.getProperty(decodeString(351, encodedBytes[220], encodedBytes[233]), decodeString(593, encodedBytes[18], encodedBytes[18] | 0x43)));
	}

	public void setDataStateVarsBeforeFDrvTomeOut(int value) {
		properties.setProperty(decodeString(351, encodedBytes[220], encodedBytes[233]), Integer.toString(value));
	}

	public int getDataStateVarsApproachingReportedCtr() {
		// Shares offset 593 and the same default with the previous getter but uses a different
		// length argument, so the key is a distinct prefix-length string from the same region of
		// the table.
		return Integer.valueOf(properties.getProperty(decodeString(593, encodedBytes[46], encodedBytes[233]), decodeString(593, encodedBytes[18], encodedBytes[18] | 0x43)));
	}

	public void setDataStateVarsApproachingReportedCtr(int value) {
		properties.setProperty(decodeString(593, encodedBytes[46], encodedBytes[233]), Integer.toString(value));
	}

	public int getDataStateVarsLastKnownDistanceFromCar() {
		// The length argument is a table entry minus one; the setter repeats that subtraction, and
		// dropping it in only one place would make the read and write keys differ.
		return Integer.valueOf(properties.getProperty(decodeString(452, encodedBytes[110] - 1, encodedBytes[233]), decodeString( 28+(470), encodedBytes[55], encodedBytes[55] | 0x42)));
	}

	public void setDataStateVarsLastKnownDistanceFromCar(int value) {
		properties.setProperty(decodeString(452, encodedBytes[110] - 1, encodedBytes[233]), Integer.toString(value));
	}

	public int getDataStateVarsMinimalDistanceFromCar() {
		// No default is passed, so reading before the setter has run, or before a load that
		// supplies the key, throws NumberFormatException.
		return Integer.valueOf(properties.getProperty(decodeString(encodedBytes[46], encodedBytes[46], encodedBytes[233])));
	}

	public void setDataStateVarsMinimalDistanceFromCar(int value) {
		properties.setProperty(decodeString(encodedBytes[46], encodedBytes[46], encodedBytes[233]), Integer.toString(value));
	}

	public float getPowerConsamptionsMin() {
		// Float.valueOf throws NumberFormatException on non-numeric text. The default's key offset
		// is seed & 0x166 = 70, shared by the other power and flag getters.
		return Float.valueOf(properties.getProperty(decodeString(322, encodedBytes[5], encodedBytes[31]), decodeString(356, encodedBytes[15], seed & 0x166)));
	}

	public void setPowerConsamptionsMin(float value) {
		properties.setProperty(decodeString(322, encodedBytes[5], encodedBytes[31]), Float.toString(value));
	}

	public float getPowerConsamptionsMax() {
		return Float.valueOf(properties.getProperty(decodeString(416, encodedBytes[5], encodedBytes[31]), decodeString(356, encodedBytes[15], seed & 0x166)));
	}

	public void setPowerConsamptionsMax(float value) {
		properties.setProperty(decodeString(416, encodedBytes[5], encodedBytes[31]), Float.toString(value));
	}

	public int getAccWorkInStandby() {
		return Integer.valueOf(properties.getProperty(decodeString(494, encodedBytes[233], encodedBytes[43]), decodeString(356, encodedBytes[15], seed & 0x166)));
	}

	public void setAccWorkInStandby(int value) {
		properties.setProperty(decodeString(494, encodedBytes[233], encodedBytes[43]), Integer.toString(value));
	}

	public int getCarBlueToothPresents() {
		// The key offset is the negation of a table entry; the setter negates the same entry so
		// that both sides agree.
		return Integer.valueOf(properties.getProperty(decodeString(540, encodedBytes[5], -encodedBytes[62]), decodeString(356, encodedBytes[15], seed & 0x166)));
	}

	public void setCarBlueToothPresents(int value) {
		properties.setProperty(decodeString(540, encodedBytes[5], -encodedBytes[62]), Integer.toString(value));
	}

	public float getPowerConsamptionsAverage() {
		return Float.valueOf(properties.getProperty(decodeString(161, encodedBytes[117], encodedBytes[31]), decodeString(356, encodedBytes[15], seed & 0x166)));
	}

	public void setPowerConsamptionsAverage(float value) {
		properties.setProperty(decodeString(161, encodedBytes[117], encodedBytes[31]), Float.toString(value));
	}
	
	public long getServiceTotalTime() {
		// No public constant at the top of the class names this key; the key exists only through
		// this decodeString call and its setter.
		return Long.valueOf(properties.getProperty(decodeString(encodedBytes[36], encodedBytes[233], encodedBytes[18]), decodeString(593, encodedBytes[18], encodedBytes[18] | 0x43)));
	}

	public void setServiceTotalTime(long value) {
		properties.setProperty(decodeString(encodedBytes[36], encodedBytes[233], encodedBytes[18]), Long.toString(value));
	}

	public long getServiceCurrentTime() {
		// Shares the default text built from offset 593 with the other service counters, so an
		// unset value reads back as whatever that text parses to.
		return Long.valueOf(properties.getProperty(decodeString(234, encodedBytes[14], encodedBytes[18]), decodeString(593, encodedBytes[18], encodedBytes[18] | 0x43)));
	}

	public void setServiceCurrentTime(long value) {
		properties.setProperty(decodeString(234, encodedBytes[14], encodedBytes[18]), Long.toString(value));
	}

	public long getServiceNumOfRuns() {
		return Long.valueOf(properties.getProperty(decodeString(279, encodedBytes[233], encodedBytes[18]), decodeString(593, encodedBytes[18], encodedBytes[18] | 0x43)));
	}

	public void setServiceNumOfRuns(long value) {
		properties.setProperty(decodeString(279, encodedBytes[233], encodedBytes[18]), Long.toString(value));
	}
	
	/**
	 * Converts the text to bytes with the decoded charset, and Properties.load reads the stream as
	 * ISO 8859-1. Entries are added to the existing map without clearing it, so keys absent from
	 * the text keep their old values. Encoding and I/O errors are swallowed, leaving the map as it
	 * was, and a null argument throws NullPointerException from getBytes.
	 */
	public void loadFromString(String string){
		try {
			properties.load(new ByteArrayInputStream(string.getBytes(decodeString(355, encodedBytes[55], encodedBytes[179]))));
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
		}
	}
	
	
	public String saveToString(){
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			// With an empty comment, store writes a bare "#" line, then a timestamp comment, then
			// one escaped line per entry; load skips both comment lines.
			properties.store(stream, "");
			// Uses the same charset name as loadFromString, so the output can be passed straight
			// back to it.
			return stream.toString(decodeString(355, encodedBytes[55], encodedBytes[179]));
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
		}
		 // Reached only after a caught exception. Passing this empty result to loadFromString adds
		 // nothing and leaves the current map unchanged.
		 return "";
	}
	
	/**
	 * Decodes a string from the encoded byte table by accumulating the deltas
	 * that start at the given position.
	 */
	private static String decodeString(int offset, int length, int keyOffset) {
		int index = 0;
		// Maps an offset to a table index counted back from 596, so offset 187 starts at index 409
		// and reads deltas from index 410 onward. The offset must keep 596 - offset + length
		// inside the table, or the loop throws ArrayIndexOutOfBoundsException.
		int position = 596 - offset;
		// The first output char is 115 - keyOffset, the only char not taken from a table delta;
		// for example keyOffset 10 gives 105.
		int value = 115 - keyOffset;
		// The output always has one char more than length: the first comes from keyOffset and each
		// further one adds a delta, so length 0 yields a one-char string.
		int size = length + 1;
		byte[] decoding = encodedBytes;
		byte[] result = new byte[size];

		if (decoding == null) {
			value = position + value;
		}

		while (true) {
			// The cast keeps only the low 8 bits, so a running sum outside the byte range wraps
			// around rather than failing.
			result[index] = (byte) value;
			index++;
			position++;

			if (index == size) {
				// The deprecated String(byte[], int) constructor with high byte 0 maps each byte
				// to a char from 0 to 255. intern makes repeated calls with the same arguments
				// return the identical String instance.
				return new String(result, 0).intern();
			}

			// Adds the next delta to the running int, so each char depends on every delta before
			// it in the run; the loop ends only through the size check above.
			value += decoding[position];
		}
	}
}
