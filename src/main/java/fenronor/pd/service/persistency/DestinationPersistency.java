/*
 * Stores one row per place in a local SQLite database and reads those rows back as
 * DestinationHistogram objects or plain points. Each row holds a latitude, a longitude, a
 * timestamp string, an address and a run of per-hour counts. A single shared instance owns a
 * SQLiteOpenHelper subclass, and every public method opens the database through it, so the schema
 * is created on first use. Table names, column names, SQL text and log text are not literals; each
 * is rebuilt at run time by one of two decode methods from a byte table. Rows are written with
 * addDestinationHistogram, then changed with the two update methods, which match rows by the exact
 * text of lat and lon.
 */
package fenronor.pd.service.persistency;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.destination.DestinationHistogram;
import fenronor.pd.service.util.GeoCoder;
import fenronor.pd.service.util.Point;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Singleton persistency class for DestinationHistogram objects.
 */
public class DestinationPersistency {
   
   /**
    * The single shared instance, created lazily by getInstance and kept for the life of the
    * process.
    */
   private static DestinationPersistency instance = null;
   /**
    * The Context from the first getInstance call; it is passed to the geocoder and to the open
    * helper.
    */
   private Context context = null;
   
   
   // Database-related members  
   private DatabaseHelper dbHelper = null;
     private static final String DB_NAME = "FenronorDB";
     private static final int DB_VERSION = 1;
     private static final String DB_FILE_NAME = "fenronor_dest_hist.db";
     /**
      * Source bytes for every string this class rebuilds through decode(lastIndex, offset,
      * firstChar). Many decode arguments are also read from this array, so editing any entry can
      * change both the characters produced and the arguments that pick where and how long to read.
      */
     private static final byte ENCODED_DATA [] = { (byte)0x3A, (byte)0xD7, (byte)0xFF, (byte)0xE9,
         (byte)0xDB, (byte)0x0A, (byte)0xFE, (byte)0xF8, (byte)0x03, (byte)0xEC, (byte)0x08, (byte)0xF7,
         (byte)0xFE, (byte)0x0B, (byte)0xF6, (byte)0x04, (byte)0xFF, (byte)0xEC, (byte)0x31, (byte)0xF3,
         (byte)0x07, (byte)0xD7, (byte)0xF1, (byte)0x00, (byte)0xFF, (byte)0x2A, (byte)0xD9, (byte)0xDC,
         (byte)0xEF, (byte)0xFC, (byte)0x08, (byte)0xF8, (byte)0x0A, (byte)0xEA, (byte)0x08, (byte)0xF7,
         (byte)0xFE, (byte)0xF8, (byte)0xFF, (byte)0x1F, (byte)0xB4, (byte)0xF3, (byte)0x50, (byte)0xAF,
         (byte)0xFC, (byte)0xF8, (byte)0x51, (byte)0xB8, (byte)0xF5, (byte)0xFA, (byte)0xF9, (byte)0xF8,
         (byte)0xDA, (byte)0xFD, (byte)0xEF, (byte)0x0A, (byte)0xEF, (byte)0xFD, (byte)0xBC, (byte)0xFA,
         (byte)0xFD, (byte)0xEF, (byte)0x35, (byte)0x17, (byte)0xEB, (byte)0xF6, (byte)0x04, (byte)0xFF,
         (byte)0xEC, (byte)0x51, (byte)0xF3, (byte)0x07, (byte)0xB7, (byte)0xF1, (byte)0x00, (byte)0xFF,
         (byte)0x4A, (byte)0xD9, (byte)0xDC, (byte)0xEF, (byte)0xFC, (byte)0x08, (byte)0xF8, (byte)0x0A,
         (byte)0xEA, (byte)0x08, (byte)0xF7, (byte)0xFE, (byte)0xF8, (byte)0xF0, (byte)0x0A, (byte)0xF7,
         (byte)0xF5, (byte)0x05, (byte)0x05, (byte)0xF8, (byte)0xFC, (byte)0xEF, (byte)0xFC, (byte)0x12,
         (byte)0xF4, (byte)0xFC, (byte)0xF3, (byte)0xFC, (byte)0x43, (byte)0xC7, (byte)0xFF, (byte)0xE8,
         (byte)0xEA, (byte)0xDC, (byte)0xEF, (byte)0xFC, (byte)0x08, (byte)0xF8, (byte)0x0A, (byte)0xEA,
         (byte)0x08, (byte)0xF7, (byte)0xFE, (byte)0xF8, (byte)0xEB, (byte)0xF6, (byte)0x04, (byte)0xFF,
         (byte)0xEC, (byte)0x51, (byte)0xD1, (byte)0xE8, (byte)0xEA, (byte)0x45, (byte)0x09, (byte)0xD1,
         (byte)0xDA, (byte)0xFE, (byte)0x3F, (byte)0x09, (byte)0xD5, (byte)0xB7, (byte)0xF1, (byte)0x00,
         (byte)0xFF, (byte)0x4A, (byte)0xD9, (byte)0xDC, (byte)0xEF, (byte)0xFC, (byte)0x08, (byte)0xF8,
         (byte)0x0A, (byte)0xEA, (byte)0x08, (byte)0xF7, (byte)0xFE, (byte)0xF8, (byte)0x50, (byte)0xD1,
         (byte)0xDA, (byte)0xFE, (byte)0x04, (byte)0x2A, (byte)0x17, (byte)0xD0, (byte)0x0A, (byte)0xF7,
         (byte)0xF5, (byte)0x05, (byte)0x20, (byte)0xFF, (byte)0xE8, (byte)0xEB, (byte)0xFC, (byte)0x1D,
         (byte)0xE8, (byte)0xF9, (byte)0x05, (byte)0xE8, (byte)0xEA, (byte)0x34, (byte)0xDA, (byte)0xFD,
         (byte)0x41, (byte)0xBA, (byte)0xF4, (byte)0xF4, (byte)0xFF, (byte)0xFC, (byte)0x0C, (byte)0xF0,
         (byte)0x4F, (byte)0xD1, (byte)0xE8, (byte)0xEA, (byte)0x37, (byte)0x17, (byte)0xEB, (byte)0xF6,
         (byte)0x04, (byte)0xFF, (byte)0xEC, (byte)0x51, (byte)0xD1, (byte)0xE8, (byte)0xEA, (byte)0x45,
         (byte)0x09, (byte)0xD1, (byte)0xDA, (byte)0xFE, (byte)0x4B, (byte)0xB7, (byte)0xF1, (byte)0x00,
         (byte)0xFF, (byte)0x4A, (byte)0xD9, (byte)0xDC, (byte)0xEF, (byte)0xFC, (byte)0x08, (byte)0xF8,
         (byte)0x0A, (byte)0xEA, (byte)0x08, (byte)0xF7, (byte)0xFE, (byte)0xF8, (byte)0x50, (byte)0xDA,
         (byte)0xFE, (byte)0xDC, (byte)0xEF, (byte)0xFC, (byte)0x08, (byte)0xF8, (byte)0x0A, (byte)0xEA, 
         (byte)0x08, (byte)0xF7, (byte)0xFE, (byte)0x1B, (byte)0xDB, (byte)0x0A, (byte)0xFE, 
         (byte)0xF8, (byte)0x03, (byte)0xEC, (byte)0x08, (byte)0xF7, (byte)0xFE, (byte)0xFF, (byte)0x1F,
         (byte)0xB4, (byte)0xF3, (byte)0x50, (byte)0xB8, (byte)0xF5, (byte)0xFA, (byte)0xF9, (byte)0xF8,
         (byte)0xBC, (byte)0xF0, (byte)0x07, (byte)0x41, (byte)0xD1, (byte)0xDA, (byte)0xFE, (byte)0x2E,
         (byte)0xB9, (byte)0x00, (byte)0xEA, (byte)0x0C, (byte)0x28, (byte)0x17, (byte)0xEB, (byte)0xF6,
         (byte)0x04, (byte)0xFF, (byte)0xEC, (byte)0x51, (byte)0xF3, (byte)0x07, (byte)0xB7, (byte)0xF1,
         (byte)0x00, (byte)0xFF, (byte)0x4A, (byte)0xD9, (byte)0xDC, (byte)0xEF, (byte)0xFC, (byte)0x08,
         (byte)0xF8, (byte)0x0A, (byte)0xEA, (byte)0x08, (byte)0xF7, (byte)0xFE, (byte)0xF8, (byte)0x50, (byte)0xC6,
         (byte)0xEC, (byte)0x00, (byte)0xF0, (byte)0x0A, (byte)0x42, (byte)0xD1, (byte)0xE8, (byte)0xEA,
         (byte)0x34
     };
     /**
      * Masked with constants to form decode arguments, so changing it changes which strings are
      * rebuilt.
      */
     private static int KEY_SEED = 0xE7;
     
     /**
      * Private so that instances come only from getInstance; the helper is built here but opens
      * nothing until a read or write method asks for a database.
      */
     private DestinationPersistency(Context ctx) {
         super();
         context = ctx;
         dbHelper = new DatabaseHelper(context);
     }

     /**
      * Later calls return the existing instance and ignore their ctx argument. The null check and
      * assignment are not guarded by a lock.
      */
     public static DestinationPersistency getInstance(Context ctx) {
         if (instance == null) {
             instance = new DestinationPersistency(ctx);
         }
         return instance;
     }
     
     
     /**
      * Creates and initializes a new histogram entry.
      * If an entry exists, it should later be updated using the updateDestinationHistogram method.
      * 
      */
     
     public void addDestinationHistogram(double lat, double lon, int[] histogramCounts, Timestamp timestamp) {
       // getWritableDatabase runs DatabaseHelper.onCreate the first time the database file is
       // opened, so the schema exists before the insert below.
       SQLiteDatabase db = dbHelper.getWritableDatabase();
       
       // The address is resolved once, at insert time, from the same coordinates that are stored;
       // updateDestinationHistogramAddress can overwrite it later.
       String addressStr = GeoCoder.getPlaceNameFor(context, new Point(lat, lon));
       // A null lookup result becomes an empty string, so the address column and the log line
       // below get text rather than null.
       if (addressStr == null) {
	   addressStr = "";
       }
       
       // Logging happens only when the logcat bit is set in MobilityService.mDebugMode; the
       // bitwise AND is nonzero only if that bit is on.
       if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
           Log.i(decode((-ENCODED_DATA[0x000009]), (KEY_SEED & 0x3F8), (-ENCODED_DATA[0x00001B])), 
       		         decode((-ENCODED_DATA[0x000059]), ( (0xAD)), ((byte) 0x21)) + 
       		         lat + 
       		         decode((-ENCODED_DATA[0x000031]), ((-ENCODED_DATA[0x000031]) | 0x90), ENCODED_DATA[0x000017]) + 
       		         lon + 
       		         decode((-ENCODED_DATA[0x000031]), ((-ENCODED_DATA[0x000031]) | 0x100), (ENCODED_DATA[0x000017])) +
       		         timestamp.toString() +
       		         decode((-ENCODED_DATA[0x000031]), (ENCODED_DATA[0x00003E]), (ENCODED_DATA[0x000017])) + addressStr);
       		  
           Log.i(decode((-ENCODED_DATA[0x000009]), (KEY_SEED & 0x3F8), (-ENCODED_DATA[0x00001B])), Arrays.toString(histogramCounts));
       }
       
       // Four fixed values go in first: latitude, longitude, the timestamp as text and the
       // address. timestamp.toString() gives the JDBC escape form, which the read methods turn
       // back into a Timestamp with Timestamp.valueOf.
       ContentValues values = new ContentValues();
       values.put(decode((-ENCODED_DATA[0x000006]), ((-ENCODED_DATA[0x000006]) | 0x64), 0x2C), lat);
       values.put(decode((-ENCODED_DATA[0x000006]), ((-ENCODED_DATA[0x000006]) | 0xDC), (0x2C)), lon);
       values.put(decode(ENCODED_DATA[0x000014], (KEY_SEED & 0x3BB), (0x2C)), timestamp.toString());
       values.put(decode((-ENCODED_DATA[0x000031]), (-ENCODED_DATA[0x00007E]), ((-ENCODED_DATA[0x00007E]) & 0xF1)), addressStr);
       // One column per count: the decoded prefix plus the index, so counts 0..n-1 go to columns
       // prefix0..prefixn-1. The array length decides how many columns are written, so the table
       // needs a column for every index passed in.
       for (int i = 0; i < histogramCounts.length; i++) {
	   values.put(decode(ENCODED_DATA[0x000017], ENCODED_DATA[0x000002], ENCODED_DATA[0x00010F]) + i, histogramCounts[i]);
       }
       // insert adds a new row and does not check for an existing row at the same coordinates;
       // that is why existing entries go through updateDestinationHistogram.
       db.insert(decode(ENCODED_DATA[0x00000D], 0x68, (-ENCODED_DATA[0x00001B])), null, values);
       
     }
     
     /**
      * Updates the timestamp and counts of an existing histogram entry.
      * 
      */
     
     public void updateDestinationHistogram(double lat, double lon, int[] histogramCounts, Timestamp timestamp) {
       // Only the timestamp and the counts are replaced; lat, lon and address stay as they are.
       SQLiteDatabase db = dbHelper.getWritableDatabase();
       
       ContentValues values = new ContentValues();
       values.put(decode(ENCODED_DATA[0x000014], (KEY_SEED & 0x3BB), (0x2C)), timestamp.toString());
       // Same column naming as in addDestinationHistogram, so index i here updates the column that
       // index i was inserted into.
       for (int i = 0; i < histogramCounts.length; i++) {
	   values.put(decode(ENCODED_DATA[0x000017], ENCODED_DATA[0x000002], ENCODED_DATA[0x00010F]) + i, histogramCounts[i]);
       }
       // The where clause is built by joining decoded text with the double values as Java prints
       // them. A row matches only if its stored value equals that printed number, so callers
       // should pass back the exact lat and lon that were inserted. No selection arguments are
       // used.
       long updRes = db.update(decode(ENCODED_DATA[0x00000D], (0x68), (-ENCODED_DATA[0x00001B])), values, 
	       decode(ENCODED_DATA[0x000008], 0xAA, 0x2C) + lat + decode(ENCODED_DATA[0x00000A], (ENCODED_DATA[0x00000A] | 0xF6), ENCODED_DATA[0x000017]) + lon, null);
       
     }
     
     /**
      * Updates a histogram entry with an address String.
      * 
      */
     
     public void updateDestinationHistogramAddress(double lat, double lon, String address) {
	 // Changes only the address column of the rows that match the coordinates.
	 SQLiteDatabase db = dbHelper.getWritableDatabase();
	 
	 ContentValues values = new ContentValues();
	 values.put(decode((-ENCODED_DATA[0x000031]), (-ENCODED_DATA[0x00007E]), ((-ENCODED_DATA[0x00007E]) & 0xF1)), address);

	 // Uses the same table and the same coordinate-matching where clause as
	 // updateDestinationHistogram, so the same exact-value rule for lat and lon applies.
	 long updRes = db.update(decode((ENCODED_DATA[0x00000D]), (0x68), (-ENCODED_DATA[0x00001B])), values, 
			 decode(ENCODED_DATA[0x000008], 0xAA, 0x2C) + lat + decode(ENCODED_DATA[0x00000A], (ENCODED_DATA[0x00000A] | 0xF6), ENCODED_DATA[0x000017]) + lon, null);
 
     }
     
     /**
      * Finds the stored point with the highest count for the week slot that holds the given time.
      * If the query returns no row, or no row has a count above zero, the result is Point(-1, -1).
      */
     public Point getDestinationPredicted(Timestamp timestamp) {
     SQLiteDatabase db = dbHelper.getReadableDatabase();
     
     // getDay and getHours are the java.util.Date accessors in local time; getDay gives 0 for
     // Sunday through 6 for Saturday, and getHours gives 0 to 23.
     int dow = timestamp.getDay();
     int hod = timestamp.getHours();
     // Maps the day and hour to a slot number from 1 to 168. For example, Tuesday at 14:00 gives 2
     // * 24 + 14 + 1 = 63, and Saturday at 23:00 gives 6 * 24 + 23 + 1 = 168.
     int index = dow * 24 + hod + 1;
     
     // These are the values returned when no row has a positive count; retCount starts at 0, so a
     // row is chosen only if its count is greater than zero.
     double retLat = -1;
     double retLon = -1;
     int retCount = 0;
     
     // The slot number is placed between two decoded pieces of SQL. The loop below expects
     // latitude, longitude and count in columns 0, 1 and 2 of the result.
     Cursor cursor = db.rawQuery(decode((-ENCODED_DATA[0x00001C]), ((-ENCODED_DATA[0x00001C]) | 0x62), (((-ENCODED_DATA[0x00001C]) | 0x62) & 0xBF)) 
	     + index + decode(ENCODED_DATA[0x000063], (KEY_SEED & 0x39C), ENCODED_DATA[0x000017]), null);
       cursor.moveToFirst();
       while (!cursor.isAfterLast()) {
	 int count = cursor.getInt(2);
	 // The comparison is strict, so among rows with equal top counts the first one the cursor
	 // returns is kept.
	 if (count > retCount) {
	     retCount = count;
	     retLat = cursor.getDouble(0);
	     retLon = cursor.getDouble(1);   
	 }
	 cursor.moveToNext();
       }
       cursor.close();
       
       // The Point is built even for the -1 sentinel, so callers must check the coordinates
       // themselves to tell "no prediction" from a real place.
       return new Point(retLat, retLon);
     }
     
     /**
      * Returns every point produced by a fixed decoded query, reading latitude from column 0 and
      * longitude from column 1; an empty result gives an empty list.
      */
     public List<Point> getParkingSpots() {
	 SQLiteDatabase db = dbHelper.getReadableDatabase();
     
	 List<Point> parkingSpots = new ArrayList<Point>();
	 
	 // On an empty cursor moveToFirst leaves it after the last row, so the loop does not run.
	 Cursor cursor = db.rawQuery(decode((KEY_SEED & 0x39), ((KEY_SEED & 0x39) | 0x9C), (ENCODED_DATA[0x0000B1]-1)), null);
       cursor.moveToFirst();
       while (!cursor.isAfterLast()) {
	 double lat = cursor.getDouble(0);
	 double lon = cursor.getDouble(1);
	 parkingSpots.add(new Point(lat, lon));
	 cursor.moveToNext();
       }
       cursor.close();
       
       return parkingSpots;
     }
     
     /**
      * Returns null when no row matches; the lat and lon are matched the same way as in the update
      * methods.
      */
     public DestinationHistogram getDestinationHistogramFor(double lat, double lon) {
     SQLiteDatabase db = dbHelper.getReadableDatabase();
     
     DestinationHistogram result = null;
     
     // Only the first row of the result is read, even if more than one row matches the
     // coordinates.
     Cursor cursor = db.rawQuery(decode((-ENCODED_DATA[0x00001B]), (0x10C), (ENCODED_DATA[0x0000B1]-1)) + lat + decode(ENCODED_DATA[0x00000A], (ENCODED_DATA[0x00000A] | 0xF6), ENCODED_DATA[0x000017]) + lon, null);
       cursor.moveToFirst();
       // The row is expected to hold latitude, longitude, timestamp text and address in columns 0
       // to 3, followed by at least 168 integer columns.
       if (!cursor.isAfterLast()) {
	 double resLat = cursor.getDouble(0);
	 double resLon = cursor.getDouble(1);
	 // Parses the text that addDestinationHistogram or updateDestinationHistogram wrote with
	 // Timestamp.toString.
	 Timestamp resTS = Timestamp.valueOf(cursor.getString(2));
	 String resAddress = cursor.getString(3);
	 // 168 is 7 days times 24 hours, matching the slot range used by getDestinationPredicted.
	 // Count i comes from result column 4 + i, so count 0 is column 4 and count 167 is column 171.
	 int[] histogramCounts = new int[168];
	 for (int i = 0; i < 168; i++) {
	     histogramCounts[i] = cursor.getInt(4 + i);
	 }
	 result = new DestinationHistogram(resLat, resLon, histogramCounts, resTS, resAddress);
	 cursor.moveToNext();
       }
       cursor.close();
       
       return result;
     }
     
     /**
      * Builds one DestinationHistogram per row from a single fixed query, with the same column
      * layout as getDestinationHistogramFor; an empty table gives an empty list.
      */
     public List<DestinationHistogram> getDestinationHistogramAll() {
     SQLiteDatabase db = dbHelper.getReadableDatabase();
     
     List<DestinationHistogram> dhResults = new ArrayList<DestinationHistogram>();
 
     Cursor cursor = db.rawQuery(decode(0x19, 0x3B, 0x33), null);
       cursor.moveToFirst();
       while (!cursor.isAfterLast()) {
	 double resLat = cursor.getDouble(0);
	 double resLon = cursor.getDouble(1);
	 Timestamp resTS = Timestamp.valueOf(cursor.getString(2));
	 String resAddress = cursor.getString(3);
	 int[] histogramCounts = new int[168];
	 for (int i = 0; i < 168; i++) {
	     histogramCounts[i] = cursor.getInt(4 + i);
	 }
	 dhResults.add(new DestinationHistogram(resLat, resLon, histogramCounts, resTS, resAddress));
	 cursor.moveToNext();
       }
       cursor.close();
       
       return dhResults;
     }

     /**
      * Runs the same decoded query as getDestinationHistogramAll but copies only the first 120
      * counts of each row.
      */
     public List<DestinationHistogram> getDestinationHistogramWeekDays() {
     SQLiteDatabase db = dbHelper.getReadableDatabase();
     
     List<DestinationHistogram> dhResults = new ArrayList<DestinationHistogram>();
 
     Cursor cursor = db.rawQuery(decode(0x19, 0x3B, 0x33), null);
       cursor.moveToFirst();
       while (!cursor.isAfterLast()) {
	 double resLat = cursor.getDouble(0);
	 double resLon = cursor.getDouble(1);
	 Timestamp resTS = Timestamp.valueOf(cursor.getString(2));
	 String resAddress = cursor.getString(3);
	 // 24 * 5 = 120 counts, taken from columns 4 to 123. The histograms built here therefore hold
	 // shorter arrays than the 168-count ones from the other read methods.
	 int[] histogramCountsWeekDays = new int[24 * 5];
	 for (int i = 0; i < 24 * 5; i++) {
	     histogramCountsWeekDays[i] = cursor.getInt(4 + i);
	 }
	 dhResults.add(new DestinationHistogram(resLat, resLon, histogramCountsWeekDays, resTS, resAddress));
	 cursor.moveToNext();
       }
       cursor.close();
       
       return dhResults;
     }

     /**
      * Reports whether a fixed decoded query returns any row; the cursor is closed on every return
      * path by the finally block.
      */
     public boolean isEmpty() {
	 SQLiteDatabase db = dbHelper.getReadableDatabase();
	 
	 // Only the row count of this query is used; no column is read.
	 Cursor cursor = db.rawQuery(decode(0x19, (ENCODED_DATA[0x00000A]), (ENCODED_DATA[0x0000B1]-1)), null);
	 cursor.moveToFirst();
	 try {
	     // getCount gives the number of rows, so any count above zero means the table holds data
	     // and the method returns false.
	     if (cursor.getCount() > 0) {
		 if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
		     Log.i(decode(ENCODED_DATA[0x000082], ENCODED_DATA[0x000002], (-ENCODED_DATA[0x0000A1])), decode((0x0E), (KEY_SEED & 0x39), (-ENCODED_DATA[0x00001B])));
		 }
		 return false;
	     }
	     if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
		 Log.i(decode(ENCODED_DATA[0x000082], ENCODED_DATA[0x000002], (-ENCODED_DATA[0x0000A1])), decode(ENCODED_DATA[0x000005], (0xF4), (-ENCODED_DATA[0x00001B])));
	     }
	     return true;
	 } catch (CursorIndexOutOfBoundsException e) {
	     return true;
	 } finally {
	     cursor.close();
	 }

     }
     
     
     /**
      * Helper class SQLiteOpenHelper for creating and upgrading the database.
      * 
      */
     
     static class DatabaseHelper extends SQLiteOpenHelper {
         /**
          * Source bytes for the strings rebuilt by DatabaseHelper.decode: the database name, the
          * statement run in onCreate and the strings used in onUpgrade. Some decode arguments are
          * read from this array, so changing an entry can also move where other strings are read
          * from.
          */
         private static final byte ENCODED_SCHEMA [] = {59, 113, 21, 23, 85, -4, -78, 28, -8, 12, -16, 4, 6, 6,
                -6, -70, 69, -2, 20,
                -18, 2, 0, 19, -13, -68, 71, 13, -2, -1, -76, 87, -16, 14, 2, -9, 7, 0, -77, -11, 88, -14, 2, -5, 6,
                -71, 88, -13, 4, 1, -75, 69, 2, 15, 2, -1, -2, 11, -88, 66, 12, 1, -75, 80, -2, -7, -67, 69, -2, 20,
                -18, 14, -12, 7, 9, -7, -7, 6, 2, 15, 2, -20, 10, 2, 11, 2, -69, 55, -1, 16, -12, -3, 20, -14, -36, 53,
                -18, 2, 11, -6, -36, 37, 34, 15, 2, -10, 6, -12, 20, -10, 7, 0, 6, -82, 9, 37, 22, 20, -83, 51, -12, -3,
                12, -31, 33, 36, 0, -77, 51, -12, -3, 12, -31, 33, 22, 19, 2, -31, 22, 5, -7, -68, 53, -14, 20, -3, -39,
                22, 36, 1, 15, -12, 15, 1, -82, 53, -14, 20, -3, -39, 29, -23, -15, 42, 6, 7, -14, 3, -1, 14, -37, -11,
                41, -22, -16, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -21, -17, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41,
                -20, -18, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -19, -19, 42, 6, 7, -14, 3, -1, 14, -37, 29, -18, -20,
                42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -17, -21, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -16, -22, 42,
                6, 7, -14, 3, -1, 14, -37, -11, 41, -15, -23, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -14, -24, 42, 6,
                7, -14, 3, -1, 14, -37, 29, -22, 0, -15, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 1, -16, 42, 6, 7,
                -14, 3, -1, 14, -37, -11, 41, -22, 2, -17, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 3, -18, 42, 6,
                7, -14, 3, -1, 14, -37, -11, 41, -22, 4, -19, 42, 6, 7, -14, 3, -1, 14, -37, 29, -22, 5, -20, 42, 6, 7,
                -14, 3, -1, 14, -37, -11, 41, -22, 6, -21, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 7, -22, 42, 6,
                7, -14, 3, -1, 14, -37, -11, 41, -22, 8, -23, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 9, -24, 42,
                6, 7, -14, 3, -1, 14, -37, 29, -21, -1, -15, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -21, 0, -16, 42, 6,
                7, -14, 3, -1, 14, -37, -11, 41, -21, 1, -17, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -21, 2, -18, 42,
                6, 7, -14, 3, -1, 14, -37, -11, 41, -21, 3, -19, 42, 6, 7, -14, 3, -1, 14, -37, 29, -21, 4, -20, 42, 6,
                7, -14, 3, -1, 14, -37, -11, 41, -21, 5, -21, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -21, 6, -22, 42,
                6, 7, -14, 3, -1, 14, -37, -11, 41, -21, 7, -23, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -21, 8, -24,
                42, 6, 7, -14, 3, -1, 14, -37, 29, -20, -2, -15, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -20, -1, -16,
                42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -20, 0, -17, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -20, 1,
                -18, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -20, 2, -19, 42, 6, 7, -14, 3, -1, 14, -37, 29, -20, 3,
                -20, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -20, 4, -21, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -20,
                5, -22, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -20, 6, -23, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41,
                -20, 7, -24, 42, 6, 7, -14, 3, -1, 14, -37, 29, -19, -3, -15, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41,
                -19, -2, -16, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -19, -1, -17, 42, 6, 7, -14, 3, -1, 14, -37, -11,
                41, -19, 0, -18, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -19, 1, -19, 42, 6, 7, -14, 3, -1, 14, -37, 29,
                -19, 2, -20, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -19, 3, -21, 42, 6, 7, -14, 3, -1, 14, -37, -11,
                41, -19, 4, -22, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -19, 5, -23, 42, 6, 7, -14, 3, -1, 14, -37,
                -11, 41, -19, 6, -24, 42, 6, 7, -14, 3, -1, 14, -37, 29, -18, -4, -15, 42, 6, 7, -14, 3, -1, 14, -37,
                -11, 41, -18, -3, -16, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -18, -2, -17, 42, 6, 7, -14, 3, -1, 14,
                -37, -11, 41, -18, -1, -18, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -18, 0, -19, 42, 6, 7, -14, 3, -1,
                14, -37, 29, -18, 1, -20, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -18, 2, -21, 42, 6, 7, -14, 3, -1, 14,
                -37, -11, 41, -18, 3, -22, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -18, 4, -23, 42, 6, 7, -14, 3, -1,
                14, -37, -11, 41, -18, 5, -24, 42, 6, 7, -14, 3, -1, 14, -37, 29, -17, -5, -15, 42, 6, 7, -14, 3, -1,
                14, -37, -11, 41, -17, -4, -16, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -17, -3, -17, 42, 6, 7, -14, 3,
                -1, 14, -37, -11, 41, -17, -2, -18, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -17, -1, -19, 42, 6, 7, -14,
                3, -1, 14, -37, 29, -17, 0, -20, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -17, 1, -21, 42, 6, 7, -14, 3,
                -1, 14, -37, -11, 41, -17, 2, -22, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -17, 3, -23, 42, 6, 7, -14,
                3, -1, 14, -37, -11, 41, -17, 4, -24, 42, 6, 7, -14, 3, -1, 14, -37, 29, -16, -6, -15, 42, 6, 7, -14, 3,
                -1, 14, -37, -11, 41, -16, -5, -16, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -16, -4, -17, 42, 6, 7, -14,
                3, -1, 14, -37, -11, 41, -16, -3, -18, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -16, -2, -19, 42, 6, 7,
                -14, 3, -1, 14, -37, 29, -16, -1, -20, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -16, 0, -21, 42, 6, 7,
                -14, 3, -1, 14, -37, -11, 41, -16, 1, -22, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -16, 2, -23, 42, 6,
                7, -14, 3, -1, 14, -37, -11, 41, -16, 3, -24, 42, 6, 7, -14, 3, -1, 14, -37, 29, -15, -7, -15, 42, 6, 7,
                -14, 3, -1, 14, -37, -11, 41, -15, -6, -16, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -15, -5, -17, 42, 6,
                7, -14, 3, -1, 14, -37, -11, 41, -15, -4, -18, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -15, -3, -19, 42,
                6, 7, -14, 3, -1, 14, -37, 29, -15, -2, -20, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -15, -1, -21, 42,
                6, 7, -14, 3, -1, 14, -37, -11, 41, -15, 0, -22, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -15, 1, -23,
                42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -15, 2, -24, 42, 6, 7, -14, 3, -1, 14, -37, 29, -14, -8, -15,
                42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -14, -7, -16, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -14, -6,
                -17, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -14, -5, -18, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -14,
                -4, -19, 42, 6, 7, -14, 3, -1, 14, -37, 29, -14, -3, -20, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -14,
                -2, -21, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -14, -1, -22, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41,
                -14, 0, -23, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -14, 1, -24, 42, 6, 7, -14, 3, -1, 14, -37, 29,
                -22, 0, 1, -15, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 0, 2, -16, 42, 6, 7, -14, 3, -1, 14, -37,
                -11, 41, -22, 0, 3, -17, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 0, 4, -18, 42, 6, 7, -14, 3, -1,
                14, -37, -11, 41, -22, 0, 5, -19, 42, 6, 7, -14, 3, -1, 14, -37, 29, -22, 0, 6, -20, 42, 6, 7, -14, 3,
                -1, 14, -37, -11, 41, -22, 0, 7, -21, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 0, 8, -22, 42, 6, 7,
                -14, 3, -1, 14, -37, -11, 41, -22, 0, 9, -23, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 0, 10, -24,
                42, 6, 7, -14, 3, -1, 14, -37, 29, -22, 1, 0, -15, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 1, 1,
                -16, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 1, 2, -17, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41,
                -22, 1, 3, -18, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 1, 4, -19, 42, 6, 7, -14, 3, -1, 14, -37,
                29, -22, 1, 5, -20, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 1, 6, -21, 42, 6, 7, -14, 3, -1, 14,
                -37, -11, 41, -22, 1, 7, -22, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 1, 8, -23, 42, 6, 7, -14, 3,
                -1, 14, -37, -11, 41, -22, 1, 9, -24, 42, 6, 7, -14, 3, -1, 14, -37, 29, -22, 2, -1, -15, 42, 6, 7, -14,
                3, -1, 14, -37, -11, 41, -22, 2, 0, -16, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 2, 1, -17, 42, 6,
                7, -14, 3, -1, 14, -37, -11, 41, -22, 2, 2, -18, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 2, 3, -19,
                42, 6, 7, -14, 3, -1, 14, -37, 29, -22, 2, 4, -20, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 2, 5,
                -21, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 2, 6, -22, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41,
                -22, 2, 7, -23, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 2, 8, -24, 42, 6, 7, -14, 3, -1, 14, -37,
                29, -22, 3, -2, -15, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 3, -1, -16, 42, 6, 7, -14, 3, -1, 14,
                -37, -11, 41, -22, 3, 0, -17, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 3, 1, -18, 42, 6, 7, -14, 3,
                -1, 14, -37, -11, 41, -22, 3, 2, -19, 42, 6, 7, -14, 3, -1, 14, -37, 29, -22, 3, 3, -20, 42, 6, 7, -14,
                3, -1, 14, -37, -11, 41, -22, 3, 4, -21, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 3, 5, -22, 42, 6,
                7, -14, 3, -1, 14, -37, -11, 41, -22, 3, 6, -23, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 3, 7, -24,
                42, 6, 7, -14, 3, -1, 14, -37, 29, -22, 4, -3, -15, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 4, -2,
                -16, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 4, -1, -17, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41,
                -22, 4, 0, -18, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 4, 1, -19, 42, 6, 7, -14, 3, -1, 14, -37,
                29, -22, 4, 2, -20, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 4, 3, -21, 42, 6, 7, -14, 3, -1, 14,
                -37, -11, 41, -22, 4, 4, -22, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 4, 5, -23, 42, 6, 7, -14, 3,
                -1, 14, -37, -11, 41, -22, 4, 6, -24, 42, 6, 7, -14, 3, -1, 14, -37, 29, -22, 5, -4, -15, 42, 6, 7, -14,
                3, -1, 14, -37, -11, 41, -22, 5, -3, -16, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 5, -2, -17, 42,
                6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 5, -1, -18, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 5, 0,
                -19, 42, 6, 7, -14, 3, -1, 14, -37, 29, -22, 5, 1, -20, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 5,
                2, -21, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 5, 3, -22, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41,
                -22, 5, 4, -23, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 5, 5, -24, 42, 6, 7, -14, 3, -1, 14, -37,
                29, -22, 6, -5, -15, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 6, -4, -16, 42, 6, 7, -14, 3, -1, 14,
                -37, -11, 41, -22, 6, -3, -17, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 6, -2, -18, 42, 6, 7, -14,
                3, -1, 14, -37, -11, 41, -22, 6, -1, -19, 42, 6, 7, -14, 3, -1, 14, -37, 29, -22, 6, 0, -20, 42, 6, 7,
                -14, 3, -1, 14, -37, -11, 41, -22, 6, 1, -21, 42, 6, 7, -14, 3, -1, 14, -37, -11, 41, -22, 6, 2, -22,
                42, 6, 7, -14, 3, -1, 14, -40, 19, 46, -12, 7, 9, -7, -34, -1, 15, -2, 2, -47, 53, -18, 2, 11, -6, -36,
                42, -2, -37, 38, 20, -14, 11, 2, 0, -50, 37, 34, 15, 2, -10, 6, -12, 20, -10, 7, 0, 6
         };
         /**
          * OR-ed with constants to form decode arguments in onCreate and onUpgrade.
          */
         private static int SCHEMA_SEED = 0x89;
         
         /**
          * Calls inside this class to decode with three ints resolve to DatabaseHelper.decode,
          * which reads ENCODED_SCHEMA, not to the outer decode that reads ENCODED_DATA.
          */
         DatabaseHelper(Context ctx) {
             // The decoded string is the database name given to SQLiteOpenHelper; the null cursor
             // factory selects the default cursors, and DB_VERSION decides when onUpgrade runs.
             super(ctx, decode((ENCODED_SCHEMA[0x000015]), (ENCODED_SCHEMA[0x000015] | 0x901), (0x8D6)), null, DB_VERSION);
         }
        
         @Override
         public void onCreate(SQLiteDatabase db) {
             // SQLiteOpenHelper calls this once, when the database file is first created; the
             // whole decoded statement runs in one execSQL call.
             db.execSQL(decode((ENCODED_SCHEMA[0x00009F]+0x01), (SCHEMA_SEED | 0x866), ENCODED_SCHEMA[0x000015]));
         }
 
         @Override
         public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
             if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
                 Log.w(decode((ENCODED_SCHEMA[0x00007B]-0x01), (ENCODED_SCHEMA[0x000023]), (0x8E1)), 
            		 decode((ENCODED_SCHEMA[0x000009]), (0x940), (SCHEMA_SEED | 0x840)) + 
            		 oldVersion + decode((ENCODED_SCHEMA[0x00003A]-0x01), ((ENCODED_SCHEMA[0x00003A]-0x01) | 0x902), (0x8E5)) + 
            		 newVersion + decode((ENCODED_SCHEMA[0x00005E]), (0x921), (0x8C8)));
             }
             // Runs one decoded statement and then onCreate, so the outcome of an upgrade is
             // whatever those two statements do together, whatever oldVersion and newVersion were.
             db.execSQL(decode((ENCODED_SCHEMA[0x00009F]), (ENCODED_SCHEMA[0x000015]), ((ENCODED_SCHEMA[0x000015] | 0x8C8))));
             onCreate(db);
         }

         /**
          * Decodes a string from ENCODED_SCHEMA.
          */
         private static String decode(int charSeed, int posSeed, int lengthSeed) {
             // The output length comes from the seed: lengthSeed 2278 would give 2281 - 2278 = 3
             // characters.
             int length = 2281 - lengthSeed;
             byte[] encoded = ENCODED_SCHEMA;
             int index = 0;
             // The first delta is read at 2375 - posSeed, and each later delta at the next index.
             int pos = 2375 - posSeed;
             // The first character's code comes straight from the seed; it needs no table entry.
             int current = 97 - charSeed;
             byte chars[] = new byte[length];
             int last = length - 1;
             if (encoded == null) {
                 current = last + pos++ - 1;
             }
             while (true) {
                 chars[index] = (byte) current;
                 if (index++ == last) {
                     // new String(bytes, 0) maps each byte to the char with high byte 0, so each
                     // byte b gives char (b & 0xFF). intern returns the pooled String instance for
                     // that text.
                     return new String(chars, 0).intern();
                 }
                 byte delta = encoded[pos];
                 pos++;
                 // Each next code is the previous code plus the stored delta minus 1. For a
                 // 3-character result this reads two deltas, at pos and pos + 1, and the reading
                 // stops once the last character is written.
                 current = current + delta - 1;
             }
         }

     }

     /**
      * Decodes a string from ENCODED_DATA.
      */
     private static String decode(int lastIndex, int offset, int firstChar) {
       // Rebuilds a string from ENCODED_DATA: the result has lastIndex + 1 characters, the first
       // code is firstChar + 32, and each later code is the previous one minus a table byte minus
       // 3.
       int index = 0;
       int current = firstChar + 32;
       // pos is incremented before each read, so the first delta comes from offset + 5. For
       // example, lastIndex 2 gives three characters and reads ENCODED_DATA[offset + 5] and
       // ENCODED_DATA[offset + 6].
       int pos = offset + 4;
       final byte ENCODED[] = ENCODED_DATA;
       // A lastIndex below -1 gives a negative array size and a NegativeArraySizeException;
       // lastIndex -1 gives an empty array, and then the index check below never matches.
       int length = lastIndex + 1;
       byte b[] = new byte[length];
       int last = length - 1;
       if (ENCODED == null) {
         current = pos + -last - 3;
       }
       while (true) {
         pos++;
         b[index] = (byte) current;
         if (index == last) {
           // Uses the same high-byte-zero String constructor and intern call as
           // DatabaseHelper.decode, so each stored byte becomes one char from 0 to 255.
           return new String(b, 0).intern();
         }
         byte delta = ENCODED[pos];
         index++;
         // The delta is subtracted here, while DatabaseHelper.decode adds its delta, so the two
         // tables cannot be swapped between the two methods.
         current = current + -delta - 3;
       }
     }

}
