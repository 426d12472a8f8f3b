/*
 * Process-wide helper. On the first create it stores the context and version, gets a device id
 * from DeviceUUID, installs its own default uncaught exception handler, and sends any crash report
 * saved by an earlier run. On a crash, the handler writes the stack trace into private
 * SharedPreferences and then passes the crash to the handler that was default before. On the next
 * create, sendPendingReport reads and deletes that entry and posts it, with device and app
 * details, through SendReportTask on an AsyncTask background thread. The static getters read the
 * single instance, so create must run first.
 */
package fenronor.pd.service.util;

import fenronor.pd.service.MobilityService;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class FenronorUtil {
    private static final String TAG = "FenronorUtil";
    /**
     * Set by the first create and never cleared; the static getters dereference it.
     */
    private static FenronorUtil instance = null;
    private static DeviceUUID deviceUuid = null;
    private static final byte[] encodedStrings = new byte[] {57, 100, -33, -75, -4, 25, 2, 2, 16, -1, 2, -3, 20, 7, 27, -11, 23, -37, 21, 2, 0, 16, 26, -23, 19, 5, -7, 25, -10, 19, 43, -43, 29, 6, -3, 4, 19, 2, 9};
	
	private static int seed = 222;
    private String version;
    private String deviceId;
    private Context context;

    /**
     * The default handler captured at construction; the crash handler forwards every crash to it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Replaces the process default handler. It must save the report before forwarding, because the
     * forwarded handler may end the process.
     */
    private Thread.UncaughtExceptionHandler exceptionHandler
        = new Thread.UncaughtExceptionHandler()
    {
		private static final byte[] encodedStrings = new byte[] {94, -39, 59, 50, 4, -25, -2, -2, -16, 1, -2, 3, -20, -7, -27, 11, -23, 7, -25, 10, -19, -43, 43, -29, -6, 3, -4, -19, -2, -9};
		
		private static int seed = 134;
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // The file name and key decoded here must match the ones sendPendingReport decodes
            // with the outer decode, or saved reports are never found.
            SharedPreferences.Editor editor = context
                .getSharedPreferences(decode(encodedStrings[9],encodedStrings[9]-1,encodedStrings[9]-1).intern(), Context.MODE_PRIVATE).edit();
            editor.putString(decode(encodedStrings[9]-1,encodedStrings[9]-1,encodedStrings[9]).intern(), getStackTrace(ex));
            // commit writes synchronously, unlike apply, so the trace is stored before control
            // passes to the previous handler.
            editor.commit();
            Log.wtf(decode(encodedStrings[9]-1,encodedStrings[9]-1,encodedStrings[9]).intern(), FenronorUtil.getStackTrace(ex));
            // Forwarding keeps the platform's normal crash behaviour after the report is saved.
            defaultHandler.uncaughtException(thread, ex);
        }
        
		// decodes a string from the encoded byte table
		private static String decode(int indexKey, int lengthKey, int valueKey)
		{
		  int pos = 0;
		  // value starts at valueKey * 29 + 70, the start index is 16 - 13 * indexKey, and the
		  // length is 14 - 2 * lengthKey. For example, lengthKey 3 gives 8 bytes.
		  int value = valueKey * 29 + 70;
		  byte[] table = encodedStrings;
		  int index = 16 - indexKey * 13;
		  int length = 14 - lengthKey * 2;
		  byte[] out = new byte[length];
		  int last = length - 1;
		  if (table == null)
		  {
		    value = value + last + 8;
		  }
		  for (;;)
		  {
		    out[pos] = (byte) value;
		    // index is advanced before the end check and the read, so the first entry used is the
		    // start index + 1.
		    index++;
		    if (pos == last) {
		      return new String(out, 0);
		    }
		    byte delta = table[index];
		    pos++;
		    // Here the entry is added, not subtracted: next = previous + entry + 8.
		    value = value + delta + 8;
		  }
		}
    };

    /**
     * Private, so instances come only from create. Replacing the default handler affects uncaught
     * exceptions on every thread in the process.
     */
    private FenronorUtil(Context context, String version) {
        super();
        this.context = context;
        deviceUuid = new DeviceUUID(context);
        this.deviceId = deviceUuid.getDeviceId();
        this.version = version;
        // Captured before replacement so that the old handler can still be called.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
    }

    /**
     * Later calls return the existing instance and ignore their arguments, so the pending report
     * is sent only on the first call.
     */
    public static FenronorUtil create(Context context, String version) {
        if (instance == null) {
            instance = new FenronorUtil(context, version);
            instance.sendPendingReport();
        }
        return instance;
    }

    /**
     * The entry is removed and committed before sending, so each saved report is read once and is
     * not kept if the upload fails. The empty default means nothing is sent.
     */
    private void sendPendingReport() {
        SharedPreferences sharedPreferences = context
            .getSharedPreferences(decode(encodedStrings[9],encodedStrings[32],encodedStrings[20]).intern(), Context.MODE_PRIVATE);
        String report = sharedPreferences
            .getString(decode(encodedStrings[18],encodedStrings[20],encodedStrings[20]).intern(), "");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(decode(encodedStrings[18],encodedStrings[20],encodedStrings[20]).intern());
        editor.commit();
        if (report.length() > 0) {
            new SendReportTask().execute(report);
            // The full report text is logged at info level whether or not debug mode is set.
            Log.i(decode(seed & 45, 34, encodedStrings[35]).intern(), report);
        }
    }

    private String getPackageVersion() {
        String appName = this.context.getPackageName();
        PackageManager pm = this.context.getPackageManager();
        PackageInfo pi = null;
        String appVersion = "";
        if(pm != null) {
            try {
                pi = pm.getPackageInfo(appName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // A missing package leaves pi null, so the version part stays empty.
                e.printStackTrace();
            }
            if (pi != null) {
                // A null versionName would show up as "null" in the returned string.
                appVersion = pi.versionName;
            }
        }
        // Result is the package name, a decoded separator and the version name.
        return appName + decode(encodedStrings[9],encodedStrings[35], encodedStrings[35] | 9).intern() + appVersion;
    }

    /**
     * Throws NullPointerException if create has not run yet, because instance is still null.
     */
    public static String getDeviceId() {
        return instance.deviceId;
    }

    public static String getVersion() {
        return instance.version;
    }

    /**
     * printStackTrace already prints the cause chain. A null throwable gives an empty string.
     */
    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        if (throwable != null) {
            throwable.printStackTrace(printWriter);
        }
        String result = writer.toString();
        printWriter.close();
        return result;
    }

    /**
     * An inner, non-static raw AsyncTask, so it reads deviceId, version and context from the
     * enclosing FenronorUtil.
     */
    class SendReportTask extends AsyncTask {
		private static final byte[] encodedStrings = new byte[] {59, 113, 21, 23, 1, 13, -14, 40, 4, 16, -14, -2, 9, -7, 0, -48, 16, -19, 10, 21, -20, -12, 0, -4, -3, -48, 16, -19, 10, 45, 25, -46, 12, -7, -9, 7, 17, -32, 10, -4, 7, -9, 64, -69, 13, -14, -5, 12, 5, -3, -15, 67, -53, -16, 16, -19, 10, 8, -20, 12, -12, 0, -4, -3, 69, -67, 7, -9, -16, 16, -19, 10, -14, 9, -15, 2, 5, 4, 7, -8, 0, 8, 2, -20, 14, 14, -3, -9, 9, -7, 1};
		
		private static int seed = 107;

        private SendReportTask() {}

        @Override
        protected Object doInBackground(Object[] objects) {
            // send returns null on every path, so the task result is always null.
            return send(objects);
        }

        protected Void send(Object... data) {
            // Only the first argument is used, and it must be a String or a ClassCastException
            // follows. Calling with no arguments throws ArrayIndexOutOfBoundsException.
            String report = (String) data[0];
            String url = ServerClient.TEST_SERVER_ADDR + decode(36,encodedStrings[14], encodedStrings[14] | 6);
            // The form carries the report, device id, version, send time, package name, model and
            // OS release, each under a decoded key. Because this is a HashMap, field order is not
            // fixed.
            Map<String, String> map = new HashMap<String, String>();
            map.put(decode(encodedStrings[42],encodedStrings[30]-1, -encodedStrings[17]), report);
            map.put(decode(encodedStrings[14],encodedStrings[3], encodedStrings[4]), deviceId);
            map.put(decode(encodedStrings[48],encodedStrings[3]-1, encodedStrings[14]), version);
            Timestamp sentTime = new Timestamp(System.currentTimeMillis());
            map.put(decode(78,encodedStrings[30], encodedStrings[36] + 1), sentTime.toString());
            map.put(decode(81,encodedStrings[3]-1, encodedStrings[3]-1 & 15), context.getPackageName());
            map.put(decode(seed & 478, encodedStrings[30]-1, encodedStrings[30]-1 >>>2), Build.MODEL);
            map.put(decode(encodedStrings[64]-1,encodedStrings[3]-1, encodedStrings[2]), Build.VERSION.RELEASE);
            if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
                Log.i(decode(27,-encodedStrings[17], -encodedStrings[52]), decode(encodedStrings[2],encodedStrings[2]+1, 51) + report);
            }
            ServerClient
                .sendDataToServer(url, map, decode(seed & 31, encodedStrings[36] + 1, encodedStrings[36] + 1 | 33), 30000);
            return null;
        }

		// decodes a string from the encoded byte table
		private static String decode(int indexKey, int lengthKey, int valueKey)
		{
		  byte[] table = encodedStrings;
		  // Output starts at 118 - valueKey, its length is 29 - lengthKey, and reading starts at
		  // indexKey + 4. Each next byte is the previous value minus the entry minus 1.
		  int value = 118 - valueKey;
		  int length = 29 - lengthKey;
		  int pos = 0;
		  int index = indexKey + 4;
		  byte[] out = new byte[length];
		  int last = length - 1;
		  if (table == null)
		  {
		    value = last + -value - 1;
		    index++;
		  }
		  for (;;)
		  {
		    out[pos] = (byte) value;
		    if (pos == last) {
		      return new String(out, 0).intern();
		    }
		    pos++;
		    value = value + -table[index] - 1;
		    index++;
		  }
		}
	}

	// decodes a string from the encoded byte table
	private static String decode(int indexKey, int valueKey, int lengthKey)
	{
	  // The parameter order differs from the inner decode methods: the second parameter is the
	  // value key and the third is the length key. length is 14 - lengthKey and the first byte is
	  // 99 - valueKey.
	  int length = 14 - lengthKey;
	  // Starts at -1 because pos is incremented before each write, so the first byte lands at 0.
	  int pos = -1;
	  int value = 99 - valueKey;
	  int index = indexKey + 4;
	  byte[] table = encodedStrings;
	  byte[] out = new byte[length];
	  int last = length - 1;
	  if (table == null)
	  {
	    value = last + -value + 8;
	  }
	  for (;;)
	  {
	    pos++;
	    out[pos] = (byte) value;
	    if (pos == last) {
	      return new String(out, 0);
	    }
	    index++;
	    // Each next byte is the previous value minus the entry plus 8. For example, 100 and entry
	    // 3 give 105.
	    value = value + -table[index] + 8;
	  }
	}
}
