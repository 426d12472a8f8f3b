/*
 * Holds one cluster center with a 168-slot week-by-hour count of parking events, plus the latest
 * event time and an optional address. update adds one event to its day-hour slot and advances the
 * latest time. The sum methods read the counts back over the whole week, a wrapping range of week
 * slots, a wrapping hour range summed over days 0 to 4, or three single slots.
 */
package fenronor.pd.service.destination;

import fenronor.pd.service.MobilityService;

import android.util.Log;

import java.sql.Timestamp;
import java.util.Arrays;

/**
 * A single destination histogram. Key values of a destination are its center lat/lon and visits histogram.
 */
public class DestinationHistogram {
    private static int  decodeSeed = 74;
    /**
     * Builds a string of 27 - 6*lengthFactor bytes: the first is 83 - 15*seedFactor, and each next
     * byte subtracts the table entry at an index that advances from indexOffset + 5.
     */
    private static String decodeString(int indexOffset, int lengthFactor, int seedFactor) {
        byte [] tempArr = stringTable;
        int len = 27 - lengthFactor*6;
        int value = 83-seedFactor*15; 
        int index = indexOffset + 4; 
        int j = 0;
        byte[] decodedBytes = new byte[len]; 
        if (tempArr == null) { 
            value += -len;
        }
        while (true) {	
            decodedBytes[j++] = (byte) value;
            if (j == len) {
                return new String(decodedBytes, 0); 
            }
            index++;
            value += -tempArr[index];
        }
    }
    private static final byte[] stringTable = {
        94, 	
        55, 	
        72, 	
        -66, 	
        -33, 	
        -14, 	
        -1, 	
        11, 	
        -5, 	
        13, 	
        -19, 	
        11, 	
        -6,
        1, 	
        78, 	
        -40, 	
        -33, 	
        -10, 	
        -1, 	
        5, 	
        8, 	
        -11, 	
        17, 	
        -12, 	
        -25, 	
        -3, 	
        -5, 	
        84, 	
        -73, 	
        -10, 	
        83, 	
        -66, 	
        -7,
        2, 	
        0, 	
        2, 	
        -13, 	
        82, 	
        -84, 	
        12, 	
        7, 	
        -13, 	
        78, 	
        -18, 	
        -2, 	
        20, 	
        -10,
        10, 	
        -23, 	
        23 		
    };
    private double lat;		//histogram center 
    private double lon;
    /**
     * Slot index is day*24 + hour, with day taken from Timestamp.getDay().
     */
    private int[] parkingHistogram; //168 integers represent a week, that is, 24 for each day
    /**
     * Latest event time seen; update only moves it forward.
     */
    private Timestamp recentParkingEvent = null;
    private String address = null;

    public DestinationHistogram(double lat, double lon, Timestamp timeStamp)
    {
        this.lat = lat;
        this.lon = lon;
        this.parkingHistogram = new int[24*7];
        // A new histogram starts with a count of 1 in the slot for its first event.
        update(timeStamp);
    }

    public DestinationHistogram(double lat, double lon, int[] parkingHistogram, Timestamp recentParkingEvent, String address)
    {
        this.lat = lat;
        this.lon = lon;
        this.recentParkingEvent = recentParkingEvent;
        // The array is stored by reference, so callers sharing it see later updates; it is
        // expected to hold 168 entries.
        this.parkingHistogram = parkingHistogram;
        this.address = address;
    }

    /***
     * Updates the histogram count after new parking event
     * @param timeStamp
     */
    public void update(Timestamp timeStamp)
    {
        // getDay() gives 0 for Sunday through 6 for Saturday, and getHours() gives 0 to 23, both
        // in the default time zone.
        int dayOfWeek = timeStamp.getDay();
        int hourOfDay = timeStamp.getHours();
        // Example: a Tuesday at 14:xx gives 2*24 + 14 = 62.
        int counterInd = dayOfWeek*24 + hourOfDay;

        if (counterInd < 24*7)
            parkingHistogram[counterInd]++;

        else
        {
            if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
                Log.i(decodeString(stringTable[6], stringTable[13], stringTable[13]).intern(), decodeString(-stringTable[10], stringTable[34], stringTable[34]).intern() + timeStamp.toString());
        }

        // An earlier or equal timestamp still adds a count but leaves the latest time unchanged.
        if (recentParkingEvent != null) {
            if (timeStamp.after(recentParkingEvent)) {
                recentParkingEvent = timeStamp;
            }
        } else
            recentParkingEvent = timeStamp;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    /**
     * Returns the live array, not a copy, so writes by callers change this histogram.
     */
    public int[] getParkingHistogram() {
        return parkingHistogram;
    }

    public Timestamp getRecentParkingEvent(){
        return recentParkingEvent;
    }

    public String serializeHistogram()
    {
        // Produces the form "[0, 1, 0, ...]" with all 168 counts.
        return Arrays.toString(parkingHistogram);
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getAddress(){
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }


    public int histogramSum()       //total count over the whole week
    {
        int sum = 0;
        for (int i = 0; i < parkingHistogram.length; i++)
            sum += parkingHistogram[i];
        return sum;
    }


    /**
     * Both ends are inclusive; from 160 to 3 wraps and sums slots 160 to 167 plus 0 to 3, which is
     * 12 slots. Indices must lie within 0 to 167.
     */
    public int histogramSum(int fromInd, int toInd) //sum over an hour range, wrapping around the end of the week
    {
        int sum = 0;
        if (fromInd <= toInd) {
            int i = fromInd;
            while (i <= toInd) {
                sum += parkingHistogram[i++];
            }
        } else {
            int i = fromInd;

            while (i < 24 * 7) {
                sum += parkingHistogram[i++];
            }

            i = 0;
            while (i <= toInd) {
                sum += parkingHistogram[i++];
            }
        }
        return sum;
    }

    /**
     * Sums the same hour range, given as 0 to 23, across days 0 to 4; with getDay numbering these
     * are Sunday through Thursday.
     */
    public int histogramWeekDaySum(int fromInd, int toInd)
    {
        int sum = 0;
        int dayInd = 0;
        while (dayInd <= 4) {
            if (fromInd <= toInd) {
                int i = fromInd;
                while (i <= toInd) {
                    sum += parkingHistogram[dayInd*24 + i++];
                }
            } else {
                // A wrapped range stays within the same day: from 22 to 2 adds hours 22, 23, 0, 1
                // and 2 of that day's row, not the next day's early hours.
                int i = fromInd;

                while (i < 24) {
                    sum += parkingHistogram[dayInd*24+i++];
                }

                i = 0;
                while (i <= toInd) {
                    sum += parkingHistogram[dayInd*24 + i++];
                }

            }

            dayInd++;
        }

        return sum;
    }

    public int histogramSum(int startInd, int middleInd, int endInd) //sum of three hour buckets
    {
        // The indices are three separate slots, not a range; passing the same index twice counts
        // that slot twice.
        return parkingHistogram[startInd] + parkingHistogram[middleInd] + parkingHistogram[endInd];
    }
}
