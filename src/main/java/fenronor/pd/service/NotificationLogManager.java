package fenronor.pd.service;

import fenronor.pd.service.ServiceLoggingSettings.LogType;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Handles the logging of notifications made by the PD service.
 */
public class NotificationLogManager {

	/**
	 * Shared source for every decode call below. Several call sites also use entries of this array
	 * as numeric arguments, so changing any byte can alter more than one decoded string.
	 */
	private static final byte[] encodedStrings = {1, 76, 82, 47, -21, -11, 5, -8, -3, 9, -11, 12, -5, -18, 12, -1, 19, -19, 15, -26,
			28, -5, 7, -13, 7, 2, 25, -66, -1, -5, 84, -69, -9, -1, -6, 14, -1, 72, -80, 15, -17, 17, -12, 8, -15, 15,
			-13, -1, -5, 5, -11, 11, 8, -11, -19, 12, -1, 19, -19, 15, -2, -6, 7, -6, 15, 1, 12, -38, -35, -3, 7, 43,
			14, 12, -24, 23, -3, -26, 15, 15, -17, 7, 6, 1, -27, 12, -1, 19, -19, 15, -33, -24, -15, 12, -7, 11, 42, 14,
			-25, 3, -3, -1, -8, 9, 78, -83, -1, 19, -19, 15, 43, 26, 3, -14, 9, -13, 13, -5, 7, -24, 12, -1, 19, -19,
			15, -32, -29, -5, 9, 43, 14, 15, -17, 7, 6, 1, -27, 12, -1, 19, -19, 15, 0, 0, 0, 74, -30, 0, 30, -53, 0,
			68, -40, 0, 14, -51, 0, 51, -57, 0, 9, 4, -17, -13, 28, 2, -17, -13, 12, -1, 19, -19, 15, 5, -17, -13, 25,
			-12, 3, 2, -18, 28, 2, -17, -13, 12, -1, 19, -19, 15, -35, 8, 0, -2, -5, 7, 71, -73, -10, 83, -68, -5, -10,
			18, -1, -10, 7, 1, 54, 14, -44, -3, 8, -24, 29, -19, 12, -3, 8, -27, 17, -7, 8, 19, 26, -18, 4, -6, 6, -3,
			-35, 8, 0, -2, -5, 7, 71, -73, -10, 83, -69, -9, 13, -1, -10, 7, 1, 54, 14, -44, -3, 8, -24, 29, -19, 12,
			-3, 8, -27, 17, -7, 8, 19, 26, -18, 4, -6, 6, -3, 4, -6, 6, -3, -7, 9, 0, 32, 7, 3, -3, -1, -8, 9, 78, -83,
			-1, 19, -19, 15, -35, 8, 71, -67, -15, 13, 4, -19, 15, 1, 54, 14, -44, -3, 8, -24, 9, 17, -13, -1, 10, -6,
			1, -17, 17, -7, 8, 19, 26, -18, 4, -6, 6, -3, 36, 3};

	/**
	 * Read only in append, shifted right once: 216 >>> 1 gives 108.
	 */
	private static int seed = 216;

	private static final String[] decodedStrings;

	static {
		// Array position is the state id used by getStateFromNum and getString, so reordering
		// these calls renumbers the states. This block must run after encodedStrings is filled,
		// which the field order above ensures.
		decodedStrings = new String[]{
				decode(encodedStrings[3] + 1, encodedStrings[276], encodedStrings[71]),
				decode(-encodedStrings[149], encodedStrings[276], encodedStrings[276] | 0x4c),
				decode(-encodedStrings[210], -encodedStrings[84], encodedStrings[151]),
				decode(encodedStrings[96] - 1, -encodedStrings[90], 126),
				decode(encodedStrings[157], -encodedStrings[84], 168),
				decode(encodedStrings[71], encodedStrings[276] - 1, 155)
		};
	}

	/**
	 * The state (particular log string) for a given state id.
	 *
	 * @param state The state id.
	 * @return The log string that is output in the log file for the given state.
	 */
	public static String getStateFromNum(int state) {
		// Valid ids are 0 to 5. Any other id returns a fixed prefix followed by the number instead
		// of throwing.
		if (state < 0 || state >= decodedStrings.length) {
			return decode(encodedStrings[323], encodedStrings[148], 93) + Integer.toString(state);
		}
		return decodedStrings[state];
	}

	/**
	 * Every setter, append, addNewFile and the body of log hold this one lock, so settings and
	 * flags are never read half-updated.
	 */
	private static Object lock = new Object();

	private final String tag = decode(encodedStrings[196], -encodedStrings[152], 264);
	/** The name of the log directory. */
	private String logDirName;
	/** The name of the log file. */
	private String fileName;
	/** A reference to a file object that represents the log directory. */
	private File logDir;
	/** A reference to a file object that represents the log file. */
	private File logFile;
	
	/**
	 * A list of settings, each consisting of a notification log type. It is
	 * only relevant for notification and server notification log types.
	 */
	private List<ServiceLoggingSettings> settings;	
	
	/** The amount of log statements generated. */
	private float level;
	/** A flag determining whether general notifications are logged. */
	private boolean generalNotificationsEnabled;
	/**
	 * A flag determining whether logging state change notifications
	 * are set.
	 */
	private boolean algorithmStateChangeEnabled;

	/**
	 * A flag determining whether logging wifi state change notifications
	 * are set.
	 */
	private boolean wifiStateChangeEnabled;
	
	/** A flag determining whether the logging engine is enabled. */
	private boolean enabled;

	private static NotificationLogManager instance = null;

	/**
	 * Returns an instance of the singleton object
	 * 
	 * @return Instance of the singleton
	 */
	public static NotificationLogManager getInstance() {
		// Created lazily on the first call, and the same object is returned after that.
		if (instance == null) {
			instance = new NotificationLogManager();
		}
		
		return instance;
	}
	
	/**
	 * Everything starts off. At level 1.0, log writes only the first extra object.
	 */
	private NotificationLogManager() {
		this.level = 1.0f;
		this.generalNotificationsEnabled = false;
		this.algorithmStateChangeEnabled = false;
		this.wifiStateChangeEnabled = false;
		this.enabled = false;
	}

	/**
	 * Initialize the file names for the instance. This has to be done
	 * before any real work with the instance
	 * 
	 * @param logFileName Log file name
	 * @param logDirectoryName Log directory name, relative to the external storage directory
	 */
	public void init(String logFileName, String logDirectoryName) {
		// The directory name is joined to the storage path without a separator, so it must begin
		// with one, for example "/logs". Call this before addNewFile or append, which dereference
		// logFile.
		synchronized(lock) {
			this.fileName = logFileName;
			this.logDirName = logDirectoryName;
	
			File sdcard = Environment.getExternalStorageDirectory();    		 
			this.logDir = new File(sdcard.getAbsolutePath() + this.logDirName);    		     	        
			this.logFile = new File(logDir, this.fileName);
		}		
	}
	
	/**
	 * Returns The log file name
	 * 
	 * @return Log file name
	 */
	public String getFileName() {
		return this.fileName;
	}
	
	/**
	 * Sets notification log settings, each consisting of a notification log
	 * type.
	 *
	 * @param set Service logging settings.
	 */
	public void setSettings(List<ServiceLoggingSettings> set) {
		synchronized (lock) {
			settings = set;
		}
	}

	/**
	 * Enables or disables the general notification logging.
	 * 
	 * @param isEnabled True to enable, false to disable.
	 */
	public void setGeneralNotificationsState(boolean isEnabled) {
		synchronized(lock) {
			generalNotificationsEnabled = isEnabled;
		}
	}

	/**
	 * Enables or disables the state change notification logging.
	 * 
	 * @param isEnabled True to enable, false to disable.
	 */
	public void setAlgorithmStateChange(boolean isEnabled) {
		synchronized(lock) {
			algorithmStateChangeEnabled = isEnabled;
		}
	}

	/**
	 * Enables or disables the wifi change state notification logging.
	 *
	 * @param isEnabled True to enable, false to disable.
	 */
	public void setWifiStateChange(boolean isEnabled) {
		synchronized(lock) {
			wifiStateChangeEnabled = isEnabled;
		}
	}
	
	/**
	 * Enables or disables the logging engine.
	 * 
	 * @param isEnabled True to enable, false to disable.
	 */
	public void setEnabled(boolean isEnabled) {		
		// log() locks the same monitor again. Java monitors are reentrant, so this does not
		// deadlock. LogType.Internal passes the enabled check, so both entries are written
		// whatever the current flag is.
		synchronized(lock) {				
			// Log actual engine start or end events
			if (isEnabled && !enabled) {
				log(LogType.Internal, decode(45, encodedStrings[6], 225));
			}			
			else if (!isEnabled && enabled) {
				log(LogType.Internal, decode(45, encodedStrings[161], 185));
			}			
			
			enabled = isEnabled;
		}
	}
	
	/**
	 * Sets the amount of log information to output.
	 * Default: 1.0.
	 * 
	 * @param newLevel The new logging level. 1.0 means normal logging. higher
	 *                 values mean more logs.
	 */
	public void setLevel(float newLevel) {
		synchronized(lock) {
			level = newLevel;
		}		
	}	
	
	/**
	 * Creates a new file
	 * 
	 * @param override If true the override the existing file - do nothing otherwise
	 * @return True if succeeded
	 */
	public boolean addNewFile(boolean override) {
		synchronized(lock) {
	    	String state = Environment.getExternalStorageState();
		    
		    // Only one external storage state allows writing. Any other state returns false
		    // without touching the file.
		    if (decode(encodedStrings[11], -encodedStrings[67], -encodedStrings[67] | 0x11).equals(state)) {
				// An existing file is kept unless override is set. With override it is deleted and
				// recreated. The results of delete and mkdirs are ignored, and only an IOException
				// from createNewFile turns the result to false.
				if (!logFile.exists() || override) {	
					if (override) {
						logFile.delete();
					}
					
					if (!logDir.exists()) {
					    logDir.mkdirs();
					}
					
					try {
						logFile.createNewFile();
			    	} catch (IOException e) {
						return false;
			    	}
				}
		        
		        return true;
		    }    
		    
		    return false;
		}
	}
	
	/**
	 * Appends to the new file
	 * 
	 * @param appendNote Text to append
	 * @return True if succeeded
	 */
	public boolean append(String appendNote) {
		synchronized(lock) {
	    	String state = Environment.getExternalStorageState();
		    
		    if (decode(encodedStrings[11], -encodedStrings[67], -encodedStrings[67] | 0x11).equals(state)) {
				// A missing file is created with override. Only an exception stops the append; a
				// false return from addNewFile does not.
				if (!logFile.exists()) {
					try {
						addNewFile(true);
			    	} catch (Exception e) {
						return false;
			    	}

					// A fixed header is prepended to the first entry written to a new file.
					appendNote = decode(45, encodedStrings[43], encodedStrings[43] | 0x114) + appendNote;
				}
		        
				FileOutputStream out = null;
		        
		        try {
		        	// Append mode, so earlier entries are kept.
		        	out = new FileOutputStream(logFile, true);
		        } catch (FileNotFoundException e) {
					return false;
				}
		        
		        boolean ret = true;
		        // Every entry ends with the same decoded terminator.
		        String temp = appendNote + decode(seed >>> 1, encodedStrings[71], encodedStrings[71] | 0x40);
		        
		        try {
					// getBytes uses the platform default charset.
					out.write(temp.getBytes());
				} catch (IOException e) {
					ret = false;
				}
		        
		        // Close is attempted even after a failed write. A failure in either step returns
		        // false.
		        try {
					out.close();
				} catch (IOException e) {
					ret = false;
				}
				
				return ret;
		    }    
		    
		    return false; 
		}
	}
	
    /**
     * Log a notification.
     * 
     * @param logType The notification log type.
     * @param objects Extra objects that will be written to the log.
     * @return True for a successful logging operation and false otherwise.
     */
    public boolean log(LogType logType, Object... objects) {
        // A fresh formatter per call, because SimpleDateFormat is not thread-safe. It is built
        // before taking the lock.
        String logTime = new SimpleDateFormat(decode(encodedStrings[142], encodedStrings[111], 137)).format(new Date());        
        // Index 1 is the direct caller of log(). Its file, method and line are added to the end of
        // the entry.
        StackTraceElement e = new Exception().getStackTrace()[1];
        
		synchronized(lock) { 
	        // An empty call is dropped, even for Internal. When the engine is disabled, only
	        // Internal entries get through. Both notification types also need settings to be set.
	        if (objects.length == 0 ||
	                !enabled && logType != LogType.Internal ||
	                (logType == LogType.NOTIFICATIONS || logType == LogType.SERVER_NOTIFICATIONS) && settings == null) {
	            // Cases for which the log is ignored.
	        	return false;
	        } else if (logType == LogType.GENERAL && !generalNotificationsEnabled ||
	                logType == LogType.ALGORITHM_STATE_CHANGE && !algorithmStateChangeEnabled ||
	                logType == LogType.WIFI_STATE_CHANGE && !wifiStateChangeEnabled) {
	        	// Checks if the notification state is set for the notification type.
	        	return false;
	        }
	        else {     
		        String log = null;
		        if (logType == LogType.NOTIFICATIONS || logType == LogType.SERVER_NOTIFICATIONS) {
		        	// Checks whether a setting exists for the log type.
					boolean added = false;
		        	// A notification type is logged only if some entry in settings carries that
		        	// exact type.
		        	for (int i = 0; i < settings.size(); i++) {
		        		if (settings.get(i).getLogType() == logType) {
		        			added = true;
		        			break;
		        		}			
					}
		        	
		        	if (!added) {
		                return false;		        		
		        	}

					String notificationName = objects[0].toString();
					if (logType == LogType.NOTIFICATIONS) {
		        		int idx = notificationName.lastIndexOf('.');
		        		if (idx != -1) {
		        			notificationName = notificationName.substring(idx + 1);
		        		}
		        		objects[0] = notificationName;
		        	}
		        }
		        else if (logType == LogType.ALGORITHM_STATE_CHANGE) {
		        	// Needs at least four objects: indexes 1 and 3 are state ids. With fewer, an
		        	// error line is appended and false is returned.
		        	if (objects.length < 4) {
		        		String message = logTime + decode(encodedStrings[104] - 1, encodedStrings[142], encodedStrings[15]);
		           		append(message);
		        		return false;
		        	}
		        	
		        	// A non-numeric id throws NumberFormatException out of log. These assignments
		        	// also overwrite the caller's array when log is called with an explicit array.
		        	objects[1] = getString(Integer.parseInt(objects[1].toString()));
		        	objects[3] = getString(Integer.parseInt(objects[3].toString()));
		        }    
		        
		        log = logTime + decode(encodedStrings[104] - 1, -encodedStrings[210], encodedStrings[71]) +
		                logType + ((objects.length > 0) ? decode(encodedStrings[104] - 1, -encodedStrings[210], encodedStrings[71]) + 
		                        objects[0] : "");
		            
				// Above level 1.0, objects 1 and onward are added, each followed by the separator.
				// A null object adds a fixed text without a separator. One trailing character is
				// then cut off.
				if (level > 1.0f) {
		    		String noteForLog = log + decode(encodedStrings[104] - 1, -encodedStrings[210], encodedStrings[71]);
					for (int i = 1; i < objects.length; ++i) {
		    			noteForLog += objects[i] == null ? decode(encodedStrings[71], -encodedStrings[152], 268) : 
		    											objects[i].toString() + 
		    											decode(encodedStrings[104] - 1, -encodedStrings[210], encodedStrings[71]);
		    		}
		    		
		    		log = noteForLog.substring(0, noteForLog.length() - 1);
		    	}
		            
				// The entry ends with the caller's file name, method name and line number, each
				// after its own decoded separator.
				log += decode(encodedStrings[104] - 1, encodedStrings[323] + 1, (encodedStrings[323] + 1) | 0x18) + e.getFileName() + decode(encodedStrings[104] - 1, encodedStrings[323], encodedStrings[30] + 1) + e.getMethodName() + decode(encodedStrings[104] - 1, -encodedStrings[67], 120) + e.getLineNumber();
		        
		        return append(log);
	        }
		}
    }
    
	/**
	 * Get a log string for a given log code.
	 * 
	 * @param code A log code.
	 * @return A log string for the code or error string if the log code is
	 * undefined.
	 */
	private String getString(int code) {
		// Out-of-range codes get a fixed fallback text without the number, unlike getStateFromNum.
		if (code >= 0 && code < (decodedStrings.length)) {
			return decodedStrings[code];
		}
		
		return decode(encodedStrings[161], encodedStrings[276], 272);
	}
	
	// Builds a string from running differences stored in encodedStrings.
	private static String decode(int state, int seed, int seedInc) {
		int x = 121 - state;
	    int y = 45 - seed;
	    byte[] strVer = encodedStrings;
	    int z = seedInc + 4;
	    int ringInd = -1;
	    byte[] ret = new byte[y];
	    int last = y - 1;

	    if (strVer == null) {
	    	x = last + -x;
	    }

	    while (true) {
	    	ringInd++;
	    	z++;
	    	ret[ringInd] = (byte) x;
	    	if (ringInd == last) {
	    		return new String(ret, 0).intern();
	    	}
	    	x += -strVer[z];
	    }
	}
}
