/*
 * Sends one update to the server as a Runnable. deviceId and version come from the constructor,
 * and value must be set through setValue before run. run builds a query from decoded fixed pieces,
 * these fields and a send timestamp, encodes it with EncodingUtil, and puts decoded base text in
 * front. It stores the server reply for getResult. Each log call runs only when mDebugMode shares
 * a bit with DEBUG_LOGCAT_OUTPUT.
 */
package fenronor.pd.service.server;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.util.EncodingUtil;
import fenronor.pd.service.util.ServerClient;

import android.util.Log;

import java.sql.Timestamp;

/**
 * send update to server
 * 
 * 
 */
public class UpdateTask implements Runnable {

	// log tag
	private static final String TAG = "FenronorPD";
	private static final byte[] encodedStrings = new byte[] {63, -22, 15, -50, -85, -6, 4, 75, -72, -22, 12, -14, -85, -6, 4, 75, -72, -12, -9, 12, -16, -81, -8, 6, 8, 37, 5, -11, 62, -71, 11, -16, -7, 10, 3, -5, -17, 65, -64, 10, -12, 6, -9, -2, 51, -69, 5, -11, 46, -52, 12, -20, 14, -15, -9, 51, -48, 10, -9, -11, 5, 20, 9, -83, 14, -16, -4, 7, -9, -2, 46, -1, 11, -16, 50, -64, -12, 0, 1, -12, -9, 29, -24, -7, 5, 37, -64, -12, 0, 1, -12, -9, 27, -18, -16, 50, -85, -6, 4, 75, -16, 10, -84, -7, 13, -16, -10, 86, -86, -4, -1, 6, -8, 4, 68, -76, -13, 80};
	
	private static int seed = 152;
	private String version;
	private String deviceId;
	/**
	 * Null until setValue is called. If run executes first, string concatenation inserts the text
	 * "null".
	 */
	private String value;
	/**
	 * Null until run assigns the reply from ServerClient; each run overwrites it.
	 */
	private String result;

	/**
	 * constructor
	 * 
	 * @param deviceId
	 * @param version
	 */
	public UpdateTask(String deviceId, String version) {
		this.deviceId = deviceId;
		this.version = version;
	}

	/**
	 * set update value
	 * 
	 * @param value
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return result string
	 */
	public String getResult() {
		// Gives null if run has not yet assigned a reply.
		return result;
	}

	@Override
	public void run() {

		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
			Log.i(decode(encodedStrings[34],-encodedStrings[49], 33), this.getClass()
					.getName()
					+ decode(encodedStrings[26],encodedStrings[24], encodedStrings[77]));
		}

		// Timestamp.toString uses the default time zone and puts a space between date and time.
		Timestamp sentTime = new Timestamp(System.currentTimeMillis());
		// Only the trimmed parameter text goes through EncodingUtil.encodeString; the decoded
		// leading part is prepended unencoded. version is inserted twice, and sentTime goes last.
		String url = decode(encodedStrings[92]-1, -encodedStrings[1], encodedStrings[117]) + EncodingUtil.encodeString((decode(encodedStrings[77], encodedStrings[77] |67, -encodedStrings[4]) + deviceId + decode(encodedStrings[6], 59, encodedStrings[23]) + version
				+ decode(encodedStrings[78], -encodedStrings[36], encodedStrings[23]) + value + decode(encodedStrings[23], 82, encodedStrings[23])
				+ version + decode(encodedStrings[67], -encodedStrings[29], encodedStrings[23]) + sentTime.toString()).trim());

		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
			Log.i(decode(encodedStrings[34],-encodedStrings[49], 33),
					this.getClass().getName() + decode(-encodedStrings[93],92, encodedStrings[77]) + url);
		}
		// Any space left in the whole URL becomes an underscore before the request. The same
		// decoded string used as the log tag is passed along with 8000, in whatever unit
		// ServerClient uses.
		result = ServerClient.getDataFromServerBoth(url.replace(' ', '_'), decode(encodedStrings[34],-encodedStrings[49], 33),
				8000);

		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
			Log.i(decode(encodedStrings[34],-encodedStrings[49], 33), this.getClass()
					.getName()
					+ decode(encodedStrings[6],encodedStrings[77], encodedStrings[77]));
		}

	}

	// decodes a string from the encoded byte table
	private static String decode(int lengthKey, int indexKey, int valueKey)
	{
	  // Output starts at valueKey + 32, its length is lengthKey + 5, and reading starts at
	  // indexKey + 4.
	  int value = valueKey + 32;
	  int length = lengthKey + 5;
	  byte[] table = encodedStrings;
	  int pos = 0;
	  int index = indexKey + 4;
	  byte[] out = new byte[length];
	  if (table == null)
	  {
	    value = length + -index++ - 3;
	  }
	  for (;;)
	  {
	    // pos is advanced before the end check, so the loop writes exactly length bytes and reads
	    // length - 1 table entries.
	    out[pos++] = (byte) value;
	    if (pos == length) {
	      return new String(out, 0).intern();
	    }
	    byte delta = table[index];
	    index++;
	    // Each next byte is the previous value minus the entry minus 3. For example, 100 and entry
	    // 2 give 95.
	    value = value + -delta - 3;
	  }
	}
}
