/*
 * Holds one predicted parking spot: a location, a grade, a type code from the constants below, an
 * age flag, the time of the last parking event and an address. The constructor sets every field
 * once, but the fields are public and can be changed later. toString builds a one-line description
 * by joining labels made by decodeString with each field value.
 */
package fenronor.pd.service.util;

import java.sql.Timestamp;

public class PredictedCluster {
	/**
	 * Values for the type field; the constructor does not check that type is one of them.
	 */
	public static final int CANDIDATE = 1;
	public static final int POPULAR_IN_SPOT = 2;
	public static final int POPULAR_IN_MORNING = 3;
	public static final int POPULAR_IN_EVENING = 4;
	public static final int POPULAR_IN_WEEKDAYS = 5;
	public static final int POPULAR_IN_WEEK = 6;
	
	public PredictedCluster(Point point, int grade, int type, boolean tooOld, Timestamp lastParkingEvent, String address)
	{
		this.point = point;
		this.grade = grade;
		this.type = type;
		this.tooOld = tooOld;
		this.lastParkingEvent = lastParkingEvent;
		this.address = address;
	}
	
	public Point point;
	public int grade;
	public int type;
	public boolean tooOld;
	public Timestamp lastParkingEvent;
	public String address;
	
	public Point getPoint()
	{
		return point;
	}
	
	public int getGrade()
	{
		return grade;
	}
	
	public int getType()
	{
		return type;
	}
	
	public boolean isTooOld()
	{
		return tooOld;
	}
	
	public String getAddress() {
		return address;
	}
	
	@Override
	public String toString()
	{
		// point and lastParkingEvent are dereferenced here, so the description can only be built
		// when both are non-null.
		return  decodeString(0 - encoded[8], encoded[34], encoded[34] - 2) + point.getLat() +
				decodeString(stringOffset + 2, encoded[28] - 1, encoded[28] - 1 - 1) + point.getLon() + 
				decodeString(0, 1, 0) + type + 
				decodeString(19, 0, 0) + grade + 
				decodeString(34, encoded[28], encoded[28] - 2) + tooOld +
				decodeString(29, 1, 0) + lastParkingEvent.toString() +
				decodeString(encoded[22], encoded[22] - 5, encoded[22] - 5 - 1) + address;
	}

	/********************************************************************/
	// String deobfuscation method.
	private final static byte[] encoded = {32,31,-56,62,50,32,-5,-39,-23,47,24,21,4,-55,-23,24,22,-55,-23,42,46,-14,6,4,-40,-23,47,38,2,-4,-42,-23,36,38,3,17,-53,-23,55,40,-6,-8,-40,-23};
	private static int stringOffset = 10;

	/**
	 * Builds a label of 8 - lengthKey bytes. The first byte is seedKey * 44 + 32, and each later
	 * byte adds encoded[j] - 3 to the one before, with j starting at 38 - indexKey. For example,
	 * lengthKey 0 and indexKey 0 give 8 bytes and read encoded[38] through encoded[44]. new
	 * String(bytes, 0) turns each byte b into the char (b & 0xff).
	 */
	private static String decodeString(int indexKey, int lengthKey, int seedKey)
	{
		int i = 0;
		int j = 38 - indexKey;
		int l = 8 - lengthKey;
		byte data[] = encoded;
		int k = seedKey * 44 + 32;
		byte result[] = new byte[l];
		if(data == null)
		{
			 j++;
			 k += l - 3;
		}
		do
		{
			result[i] = (byte)k;
			if(++i == l)
				return (new String(result, 0)).intern();
			k += data[j];
			j++;
			k -= 3;
		} while(true);
	}

}
