/*
 * Builds device description strings: an instance label, plus static OS and device type strings
 * that join text from decode with fields of android.os.Build. Each public member passes decode
 * keys derived from entries of encodedStrings, and decode rebuilds text from that same table, so
 * the table and the key expressions must change together.
 */
package fenronor.pd.service.server;

import android.os.Build;

/**
 * holds data about device
 *
 */
public class DeviceData {
	/**
	 * Every decode call in this class reads from this table, from a start index upward, so
	 * shortening or reordering it changes every derived string or makes decode throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final byte[] encodedStrings = new byte[] {126, 0, 88, -26, -44, -28, 2, -5, -13, 22, -40, -30, 8, -56, -1, -25, -8, -5, -6, 57};
	
	private static int seed = 43;
	/**
	 * decoded device label
	 */
	private String label;

	/**
	 * create device instance and decode its label
	 */
	public DeviceData() {
		int meta = encodedStrings[1];
		// The length key is meta with bits 0 and 3 set, and the offset key is the negated table
		// entry.
		this.label = decode(meta, meta |9, -encodedStrings[14]).intern();
	}

	public static String getDeviceOS() {
		int meta = -encodedStrings[14];
		// Build.VERSION.RELEASE is read on each call and appended after the decoded prefix.
		return decode(meta, meta | 6, encodedStrings[1]).intern()
				+ Build.VERSION.RELEASE;
	}

	public static String DeviceType() {
		int meta = -encodedStrings[14];
		// The decoded piece is placed between the manufacturer and the model.
		return Build.MANUFACTURER + decode(12, encodedStrings[1], meta).intern()
				+ Build.MODEL;
	}

	// decodes a string from the encoded byte table
	private static String decode(int valueKey, int lengthKey, int offsetKey)
	{
	  // Each unit of offsetKey moves the start back by 9. Because index is incremented before each
	  // read, the first entry used is index + 1.
	  int index = 12 - offsetKey * 9;
	  byte[] table = encodedStrings;
	  // A lengthKey below -1 makes the array size negative, and the allocation then throws
	  // NegativeArraySizeException.
	  int length = lengthKey + 1;
	  int value = 68 - valueKey * 3;
	  int pos = 0;
	  byte[] out = new byte[length];
	  int last = length - 1;
	  if (table == null)
	  {
	    value = last + -value - 11;
	  }
	  for (;;)
	  {
	    out[pos] = (byte) value;
	    if (pos == last) {
	      // This hibyte constructor turns each byte b into the char (b & 0xff), one char per byte,
	      // with no charset involved.
	      return new String(out, 0);
	    }
	    index++;
	    pos++;
	    // Each next byte is the previous value minus the table entry minus 11. For example, value
	    // 100 and entry -5 give 94. Only the low 8 bits survive the cast.
	    value = value + -table[index] - 11;
	  }
	}
}
