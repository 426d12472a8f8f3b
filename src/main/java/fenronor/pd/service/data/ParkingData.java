/*
 * Holds the app's parking state in one Properties map: a few single values for the current parking
 * (counter, start time and hour, database index, detected flag) and one record per parking place.
 * setParkingData flattens a ParkingDB.ParkingPlaceData into keys made from a decoded name plus the
 * place index. The three arrays also get a decoded separator and a slot number, and getParkingData
 * reads those same keys back into a caller-supplied object. Every key name, the default values,
 * the storage subdirectory, the file name and the charset name are built by decodeString from
 * keyBytes. Each read method builds its key with exactly the same arguments as the matching write
 * method. saveToString/SaveToFile and loadFromString/ReadFromFile move the whole map to and from
 * text or a file on external storage, and they swallow every I/O error.
 */
package fenronor.pd.service.data;

import fenronor.pd.service.ParkingDB;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * Stores parking place data as properties in a file on external storage
 */
public class ParkingData {
	
	public static final String PARKING_DETECTED = "ParkingDetected";

	public static final String PARKING_CURRENT_INDEX = "CurrentParkingIndex";
	public static final String PARKING_CURRENT_START_TIME = "CurrentParkingStartTime";
	public static final String PARKING_CURRENT_START_HOUR = "CurrentParkingStartHour";
	
	public static final String PARKING_PLACE_LAT = "Lat";
	public static final String PARKING_PLACE_LONG = "Long";
	public static final String PARKING_PLACE_NUMBER = "Number";
	public static final String PARKING_PLACE_TOTAL = "TotalParkingsAtThisSpot";
	public static final String PARKING_PLACE_LENGTH = "LengthOfParkingAtThisSpot";
	public static final String PARKING_PLACE_DAY = "DayOfParkingAtThisSpot";
	public static final String PARKING_PLACE_HOURS = "HourOfParkingAtThisSpot";

	public static final String PARKING_COUNTER = "ParkingPlaceCounter";

	/**
	 * Slot counts used both when writing and when reading the per-place arrays. The arrays in a
	 * ParkingPlaceData must hold at least this many entries.
	 */
	private static final int LENGTH_SLOTS = 10;
	private static final int HOURS_PER_DAY = 24;
	private static final int DAYS_PER_WEEK = 7;

	/**
	 * decodeString reads this table as character steps, starting at the offset passed to it. Every
	 * key name, default value, path part and charset name in this class comes from it, so changing
	 * any entry changes keys that are already stored on disk.
	 */
	private static final byte[] keyBytes = new byte[] {80, -60, -68, 104, -10, -10, 14, 9, 2, 14, 42, -26, -8, 22,
			9, -10, 22, 8, 3, 8, 7, 7, -32, 15, 18, 4, -6, -28, 8, 14, 15, -43, 10, 7, 20, -2, 1, 43, -10, -10,
			14, 9, 2, 14, 37, -30, 17, 6, -12, -32, 1, 10, 42, -16, 29, -10, -10, 14, 9, 2, 14, 45, -44, 39,
			-13, 6, -3, 39, -22, 8, 2, 28, -43, 10, 7, 20, -2, 1, 43, -10, -10, 14, 9, 2, 14, 27, -26, 26,
			-10, 5, 39, -14, 3, 15, 13, -14, -12, -26, -10, -10, 14, 9, 2, 14, 42, -22, -12, 26, 58, -63, 3,
			11, 8, 21, 32, -4, -22, -17, 49, -16, 29, -10, -10, 14, 9, 2, 14, 45, -44, 39, -13, 6, -3, 39,
			-22, 8, 2, 28, -43, -6, 20, 1, -1, 15, 63, -61, 21, -6, 3, 20, 13, 5, 61, -20, 2, 26, -4, 35,
			-10, -10, 14, 9, 2, 14, -5, 57, -44, 39, -13, 6, -3, 39, -22, 8, 2, -22, -17, 49, -16, 29, -10,
			-10, 14, 9, 2, 14, 45, -44, 39, -13, 6, -3, 39, -22, 8, 2, -43, 10, 7, 20, -2, 1, 43, -10, -10,
			14, 9, 2, 14, 27, -26, 26, -10, 5, 51, -32, 1, 10, 26, -28, 8, 14, -14, -12, 28, -18, -2, 14, -6,
			19, 32, -16, 29, -10, -10, 14, 9, 2, 14, 45, -44, 39, -13, 6, -3, 39, -22, 8, 2, 28, -32, 1, 10,
			42, -16, 29, -10, -10, 14, 9, 2, 14, 45, -44, 39, -13, 6, -3, 39, -22, 8, 2, -10, -10, 14, 9, 2,
			14, 30, -21, 18, 5, 5, 41, -37, 1, 14, 1, 22, -6, -43, 10, 7, 20, -2, 1, 43, -10, -10, 14, 9, 2,
			14, 27, -26, 26, -10, 5, 39, -14, 3, 15, -18, -2, 14, -6, 19, 32, -16, 29, -10, -10, 14, 9, 2, 14,
			45, -44, 39, -13, 6, -3, 39, -22, 8, 2, -43, 10, 7, 20, -2, 1, 43, -10, -10, 14, 9, 2, 14, 27,
			-26, 26, -10, 5, 51, -32, 1, 10, -20, 2, 26, -4, 35, -10, -10, 14, 9, 2, 14, -5, 57, -44, 39,
			-13, 6, -3, 39, -22, 8, 2, 28};

	/**
	 * Only read, combined with a mask, as an argument to decodeString.
	 */
	private static int seed = 152;
	Properties properties;
	File directory;
	final static String SERVICE_DIR = "/vendorapp/service/";
	final static String PARKING_DATA_FILE_NAME = "/ParkingData.txt";

	public ParkingData() {
		properties = new Properties();
		// Fixed at construction as the external storage root plus a decoded subpath. SaveToFile
		// creates this directory when it is missing.
		directory = new File(Environment.getExternalStorageDirectory() + 
				decodeString(134, keyBytes[32], keyBytes[8]));
	}

    /**
     * @return Int representation of the parking place counter
     */
    public int getParkingPlaceCounter()
	{
		// When the key is absent, a decoded default string is parsed instead. The parse throws if
		// that default is not an integer.
		return Integer.valueOf(properties.getProperty(decodeString(268, keyBytes[20], keyBytes[157]),
				decodeString(keyBytes[36] - 1, (keyBytes[36] - 1) | 0x19, keyBytes[18]))); 
	}
	public void setParkingPlaceCounter(int value)
	{
		properties.setProperty(decodeString(268, keyBytes[20], keyBytes[157]), Integer.toString(value));
	}

	/**
	 * @return Time that user started to park
	 */
	public long getCurrentParkingStartTime()
	{
		// No default is given, so reading before setCurrentParkingStartTime has run makes
		// Long.valueOf(null) throw NumberFormatException.
		return Long.valueOf(properties.getProperty(decodeString(286, keyBytes[18], keyBytes[13]))); 
	}
	public void setCurrentParkingStartTime(long value)
	{
		properties.setProperty(decodeString(286, keyBytes[18], keyBytes[13]), Long.toString(value));
	}

	/**
	 * @return Hour of when user started to park
	 */
	public int getCurrentParkingStartHour()
	{
		// The key name matches setCurrentParkingStartHour, and a decoded default is used when the
		// key is absent.
		return Integer.valueOf(properties.getProperty(decodeString(332, keyBytes[18], keyBytes[13]),
				decodeString(keyBytes[6], keyBytes[113], keyBytes[36] - 1))); 
	}
	public void setCurrentParkingStartHour(int value)
	{
		properties.setProperty(decodeString(332, keyBytes[18], keyBytes[13]), Integer.toString(value));
	}

	/**
	 * @return Index in database of current parking
	 */
	public int getCurrentParkingIndex()
	{
		// Uses the same decoded default argument as getParkingPlaceCounter when the key is absent.
		return Integer.valueOf(properties.getProperty(decodeString(keyBytes[85], keyBytes[20], keyBytes[13]),
				decodeString(keyBytes[36] - 1, (keyBytes[36] - 1) | 0x19, keyBytes[18]))); 
	}
	public void setCurrentParkingIndex(int value)
	{
		properties.setProperty(decodeString(keyBytes[85], keyBytes[20], keyBytes[13]), Integer.toString(value));
	}

	/**
	 * @return Is a parking possibly detected?
	 */
	public boolean getParkingDetected()
	{
		// Boolean.valueOf returns true only for the text "true" in any letter case, so any other
		// stored text or default reads as false.
		return Boolean.valueOf(properties.getProperty(decodeString(keyBytes[36] - 1, keyBytes[111], keyBytes[157]),
				decodeString(keyBytes[36] - 1, (keyBytes[36] - 1) | 0x19, keyBytes[18]))); 
	}
	public void setParkingDetected(boolean value)
	{
		properties.setProperty(decodeString(keyBytes[36] - 1, keyBytes[111], keyBytes[157]), Boolean.toString(value));
	}
	
	/**
	 * Writes only the slots counted by the constants. Shorter arrays throw
	 * ArrayIndexOutOfBoundsException partway through, after some keys for this index have already
	 * been written.
	 */
	public void setParkingData(	ParkingDB.ParkingPlaceData data, int index)
	{
		writeLatitude(index, data.ParkingLat);
		writeLongitude(index, data.ParkingLong);
		writeStartTime(index, data.CurrentParkingStartTime);
		writeStartHour(index, data.CurrentParkingStartHour);
		writeTotalParkings(index, data.TotalParkingsAtThisSpot);
		writeDays(index, data.DayOfParkingAtThisSpot, DAYS_PER_WEEK);
		writeLengths(index, data.LengthOfParkingAtThisSpot, LENGTH_SLOTS);
		writeHours(index, data.HourOfParkingAtThisSpot, HOURS_PER_DAY);
	}

	/**
	 * Fills and returns the object passed in rather than a new one. Every key for this index must
	 * be present, otherwise a parse throws (NumberFormatException or NullPointerException) and the
	 * object is left partly filled.
	 */
	public ParkingDB.ParkingPlaceData getParkingData(int index,
			ParkingDB.ParkingPlaceData data) 
	{
		data.ParkingLat = readLatitude(index);
		data.ParkingLong = readLongitude(index);
		data.CurrentParkingStartTime = readStartTime(index);
		data.CurrentParkingStartHour = readStartHour(index);
		data.TotalParkingsAtThisSpot = readTotalParkings(index);
		for (int i=0; i<DAYS_PER_WEEK;i++){
			data.DayOfParkingAtThisSpot[i] = readDay(index, i);
		}
		for (int i=0; i<LENGTH_SLOTS;i++){
			data.LengthOfParkingAtThisSpot[i] = readLength(index, i);
		}
		for (int i=0; i<HOURS_PER_DAY;i++){
			data.HourOfParkingAtThisSpot[i] = readHour(index, i);
		}
		return data;
	}
	
	
	private float readLatitude(int index)
	{
		// The key is a decoded prefix followed by the place index in decimal. writeLatitude builds
		// the identical key.
		String key = decodeString(seed | 0x42, keyBytes[13], keyBytes[13] | 9)+Integer.toString(index);
		// An absent key makes Float.valueOf(null) throw NullPointerException. Float.toString on
		// write followed by Float.valueOf here gives back the same float.
		return Float.valueOf(properties.getProperty(key));
	}

	private float readLongitude(int index)
	{
		// Uses the same key construction as writeLongitude.
		String key = decodeString(keyBytes[13] + 1, keyBytes[113], keyBytes[113] | 0xa)+Integer.toString(index);
		return Float.valueOf(properties.getProperty(key));
	}

	private long readStartTime(int index)
	{
		// Takes a negated table byte as its offset argument. It must stay paired with
		// writeStartTime.
		String key = decodeString(-keyBytes[2], keyBytes[8], keyBytes[13])+Integer.toString(index);
		return Long.valueOf(properties.getProperty(key));
	}

	private int readStartHour(int index)
	{
		String key = decodeString(192, keyBytes[8], keyBytes[13])+Integer.toString(index);
		// An absent key makes Integer.valueOf throw NumberFormatException.
		return Integer.valueOf(properties.getProperty(key));
	}

	private int readTotalParkings(int index) 
	{
		// Shares its key construction with writeTotalParkings.
		String key = decodeString(354, keyBytes[8], keyBytes[63])+Integer.toString(index);
		return Integer.valueOf(properties.getProperty(key));
	}

	private int readDay(int index, int day)
	{
		// Key layout is prefix, then place index, then a decoded separator, then slot number. The
		// same separator arguments are used for days, lengths and hours.
		String key = decodeString(112, keyBytes[18], keyBytes[18] | 0x14)+Integer.toString(index)
				+decodeString(keyBytes[6], keyBytes[87] - 1, (keyBytes[87] - 1) << 1)+Integer.toString(day);
		return Integer.valueOf(properties.getProperty(key));
	}

	private int readLength(int index, int length)
	{
		// Same layout as readDay with the lengths prefix. writeLengths builds the identical key.
		String key = decodeString(seed | 0x45, keyBytes[36] - 1, (keyBytes[36] - 1) | 0x1f)+Integer.toString(index)
				+decodeString(keyBytes[6], keyBytes[87] - 1, (keyBytes[87] - 1) << 1)+Integer.toString(length);
		return Integer.valueOf(properties.getProperty(key));
	}

	private int readHour(int index, int hour)
	{
		// Same layout with the hours prefix. It must match writeHours.
		String key = decodeString(keyBytes[61], keyBytes[8], keyBytes[85])+Integer.toString(index)
				+decodeString(keyBytes[6], keyBytes[87] - 1, (keyBytes[87] - 1) << 1)+Integer.toString(hour);
		return Integer.valueOf(properties.getProperty(key));
	}

	private void writeLatitude(int index, float value)
	{
		String key = decodeString(seed | 0x42, keyBytes[13], keyBytes[13] | 9)+Integer.toString(index);
		properties.setProperty(key, Float.toString(value));
	}

	private void writeLongitude(int index, float value)
	{
		String key = decodeString(keyBytes[13] + 1, keyBytes[113], keyBytes[113] | 0xa)+Integer.toString(index);
		properties.setProperty(key, Float.toString(value));
	}

	private void writeStartTime(int index, long value)
	{
		String key = decodeString(-keyBytes[2], keyBytes[8], keyBytes[13])+Integer.toString(index);
		properties.setProperty(key, Long.toString(value));
	}

	private void writeStartHour(int index, int value)
	{
		String key = decodeString(192, keyBytes[8], keyBytes[13])+Integer.toString(index);
		properties.setProperty(key, Integer.toString(value));
	}

	private void writeTotalParkings(int index, int value) 
	{
		String key = decodeString(354, keyBytes[8], keyBytes[63])+Integer.toString(index);
		properties.setProperty(key, Integer.toString(value));
	}

	private void writeDays(int index, int[] data, int length)
	{
		// The prefix includes the place index and is built once. Only the slot suffix changes
		// inside the loop.
		String prefix = decodeString(112, keyBytes[18], keyBytes[18] | 0x14)+Integer.toString(index);
		for (int i=0; i<length; i++){
			// The separator is decoded again on every pass, and its value is the same each time.
			String suffix = decodeString(keyBytes[6], keyBytes[87] - 1, (keyBytes[87] - 1) << 1)+Integer.toString(i);
			// Reads data[0..length-1], so the length argument must not exceed the array size.
			properties.setProperty(prefix+suffix, Integer.toString(data[i]));
		}
	}

	private void writeLengths(int index, int[] data, int length)
	{
		// Same as writeDays but with the lengths prefix. readLength must keep the same arguments.
		String prefix = decodeString(seed | 0x45, keyBytes[36] - 1, (keyBytes[36] - 1) | 0x1f)+Integer.toString(index);
		for (int i=0; i<length;i++){
			String suffix = decodeString(keyBytes[6], keyBytes[87] - 1, (keyBytes[87] - 1) << 1)+Integer.toString(i);
			properties.setProperty(prefix+suffix, Integer.toString(data[i]));
		}
	}

	private void writeHours(int index, int[] data, int length) 
	{
		// Same pattern with the hours prefix. It pairs with readHour.
		String prefix = decodeString(keyBytes[61], keyBytes[8], keyBytes[85])+Integer.toString(index);
		for (int i=0; i<length;i++){
			String suffix = decodeString(keyBytes[6], keyBytes[87] - 1, (keyBytes[87] - 1) << 1)+Integer.toString(i);
			properties.setProperty(prefix+suffix, Integer.toString(data[i]));
		}
	}

	
	/**
	 * Load data from string
	 */
	public void loadFromString(String toLoad)
	{
		try {
			// The string is encoded with the decoded charset name, while
			// Properties.load(InputStream) reads the bytes as ISO 8859-1. The loaded entries are
			// added to the current map, with matching keys overwritten.
			properties.load(new ByteArrayInputStream(toLoad.getBytes(decodeString(108, keyBytes[113], keyBytes[283] - 1))));
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
		}
	}
	
	/*
	 * Return the properties as one string
	 */
	public String saveToString()
	{
		ByteArrayOutputStream properties_string_buffer = new ByteArrayOutputStream();
		try {
			// store writes a comment line, a timestamp line and escaped key=value lines into the
			// buffer.
			properties.store(properties_string_buffer, "");
			return properties_string_buffer.toString(decodeString(108, keyBytes[113], keyBytes[283] - 1));
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
		}
		// Returned only when store or the charset conversion fails.
		return "";
	}

	public void SaveToFile()
	{
		OutputStreamWriter fos;
		// The result of mkdirs is ignored. If it fails, opening the file throws
		// FileNotFoundException, and that is caught below.
		if(!directory.exists() || !directory.isDirectory()){
			directory.mkdirs();
		}
		try {
			// The file path is the directory plus a decoded name. FileOutputStream truncates any
			// existing file before the text is written with the decoded charset.
			fos = new OutputStreamWriter(
					new FileOutputStream(directory.toString() + decodeString(93, keyBytes[32], keyBytes[8]))
					, decodeString(108, keyBytes[113], keyBytes[283] - 1));

			try {
				fos.write(saveToString());
			} finally {
				// Closing also flushes the writer's buffered characters, so the file is complete
				// only after this call.
				fos.close();
			}
		} catch (UnsupportedEncodingException e) {
		} catch (FileNotFoundException e_) {
		} catch (IOException e) {
		}
	}

	public void ReadFromFile()
	{
		FileInputStream fis;
		try {
			// Uses the same decoded path as SaveToFile. A missing file is ignored and leaves the
			// map unchanged.
			fis = new FileInputStream(directory.toString() + decodeString(93, keyBytes[32], keyBytes[8]));
			try {
				// Adds the file's entries to any already loaded, overwriting matching keys.
				properties.load(fis);
			} catch (UnsupportedEncodingException e) {
			} catch (IOException e) {
			} finally {
				// A failure when closing is caught by the outer IOException handler.
				fis.close();
			}
		} catch (UnsupportedEncodingException e_) {
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

    /**
     * Decodes an obfuscated string from keyBytes.
     */
    private static String decodeString(int offset, int lengthSelector, int startSelector)
    {
    	int i = 0;
    	// The string holds 26 - lengthSelector characters, reading from keyBytes at offset + 4
    	// onward. The arguments must keep the length positive and every index read inside the
    	// table.
    	int length = 26 - lengthSelector;
    	int index = offset + 4;
    	final byte[] keys = keyBytes;
    	// The first character is startSelector + 45.
    	int key = startSelector + 45;
    	byte[] string = new byte[length];
    	if (keys == null) {
    		key = index + -key + 7;
    		index++;
    	}
    	while (true) {
    		string[i++] = (byte) key;
    		if (i == length) {
    			// Uses the hibyte constructor, so each char is (byte & 0xff). The result is
    			// interned, so equal keys share one String instance.
    			return new String(string, 0).intern();
    		}
    		// Each later character is the previous value minus keys[index] plus 7, and index then
    		// advances by one. Values are cut to 8 bits when stored.
    		key = key + -keys[index] + 7;
    		index++;
    	}
    }
    
}
