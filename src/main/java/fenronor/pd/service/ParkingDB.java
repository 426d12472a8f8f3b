/*
 * Keeps per-spot parking statistics for up to ten spots and saves them through ParkingData.
 * enterParking matches a location to a stored spot within 1000 m or creates one, recycling the
 * least-used slot when all ten are taken, and records the start hour, weekday and elapsed-realtime
 * start. exitParking then adds the clock hours touched and a duration bucket to the slot held in
 * the static currentPlace. Calls are meant to alternate enter then exit, since exitParking changes
 * nothing unless parkingDetected was set by enterParking or restored by loadState.
 */
package fenronor.pd.service;

import fenronor.pd.service.data.ParkingData;

import android.content.Context;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.Date;

public class ParkingDB {
    public class ParkingPlace {
        /**
         * loadState replaces this with whatever getParkingData returns, so the arrays built below
         * are what newly added spots start with.
         */
        private ParkingPlaceData data = new ParkingPlaceData();
        
        public ParkingPlace() {
            // Indexed by Date.getDay, 0 for Sunday to 6 for Saturday.
            data.DayOfParkingAtThisSpot = new int[DAYS_PER_WEEK];
            for(int i=0;i<DAYS_PER_WEEK;i++)
                data.DayOfParkingAtThisSpot[i] = 0;
            
            data.LengthOfParkingAtThisSpot = new int[LENGTH_BUCKETS];
            for(int i=0;i<LENGTH_BUCKETS;i++)
                data.LengthOfParkingAtThisSpot[i] = 0;

            // Indexed by Date.getHours, 0 to 23.
            data.HourOfParkingAtThisSpot = new int[HOURS_PER_DAY];
            for(int i=0;i<HOURS_PER_DAY;i++)
                data.HourOfParkingAtThisSpot[i] = 0;            
        }
    }
    public class ParkingPlaceData {
        public float ParkingLat;
        public float ParkingLong;
        public int TotalParkingsAtThisSpot;
        public int[] DayOfParkingAtThisSpot;
        public int[] HourOfParkingAtThisSpot;
        public int[] LengthOfParkingAtThisSpot; //0=0-15min, 1=15-30, 2=30-60, 3=60-90, 4=90-120m, 5=120-180m, 6=180-300m, 7=300-480m, 8=480-720, 9=720+
        
        public int CurrentParkingStartHour;
        /**
         * Milliseconds from SystemClock.elapsedRealtime, comparable only to other elapsedRealtime
         * readings.
         */
        public long CurrentParkingStartTime;
    }   

    private static final int NO_PLACE_INDEX = -1;
    private static final int SAVE_PARKING_START = 0;
    private static final int SAVE_PARKING_END = 1;

    
    public static final int MAX_PLACES = 10;
    private static final int LENGTH_BUCKETS = 10;
    private static final int HOURS_PER_DAY = 24;
    private static final int DAYS_PER_WEEK =7;
    
    /**
     * Static, so it is shared by every ParkingDB and reset by each constructor; it names the slot
     * that exitParking and saveState work on.
     */
    private static int currentPlace;  
    private static boolean parkingDetected=false;
    private static double EARTH_RADIUS_M = 6371000;
    /**
     * A new location within this many meters of a stored spot counts as that spot.
     */
    private static double NEAR_DISTANCE_M = 1000;
    private static double MS_PER_HOUR = 1000*60*60;

    public ParkingPlace[] mParkingPlaces;
    /**
     * Number of filled slots, kept between 0 and MAX_PLACES; findNearbyPlace only searches slots
     * below it.
     */
    public int mParkingPlaceCounter=0;
    public ParkingData mParkingSavedData;
    public Context mContext;

    public ParkingDB(Context inst) {
        this.mContext = inst;
        mParkingPlaceCounter = 0;
        currentPlace = 0;
        parkingDetected = false;
        mParkingPlaces = new ParkingPlace[MAX_PLACES + 1]; ///allocate one more
        mParkingSavedData = new ParkingData(); 
        // Loading runs after the fields are reset, so the saved counter, current index and
        // detected flag replace those defaults whenever the file holds at least one spot.
        loadState();
    }
    /**
     * Zeroes the histograms and current start of a slot before addPlace reuses it; coordinates and
     * total are overwritten by the caller.
     */
    void clearPlaceStats(int place){
        for(int i=0;i<DAYS_PER_WEEK;i++)
            mParkingPlaces[place].data.DayOfParkingAtThisSpot[i] = 0;
        
        for(int i=0;i<LENGTH_BUCKETS;i++)
            mParkingPlaces[place].data.LengthOfParkingAtThisSpot[i] = 0; 

        for(int i=0;i<HOURS_PER_DAY;i++)
            mParkingPlaces[place].data.HourOfParkingAtThisSpot[i] = 0; 
        
        mParkingPlaces[place].data.CurrentParkingStartTime=0;
        mParkingPlaces[place].data.CurrentParkingStartHour=0;
    }

    //////////////////////////////////////////////////////////
    // ANALYZE MODULE
    //////////////////////////////////////////////////////////

    public void enterParking(final float latitude, final float longitude){
        parkingDetected=true;
        // Takes the first stored spot in index order that lies within range, not necessarily the
        // closest one.
        int place = findNearbyPlace(latitude, longitude);
        if(place==NO_PLACE_INDEX){
            addPlace(latitude, longitude);
        }else{
            startParking(place);
        }
   }
    public void exitParking(){
        long nowMS = SystemClock.elapsedRealtime();
        final Date nowTime = Calendar.getInstance().getTime();
        final int hour = nowTime.getHours();
        
        if(parkingDetected){
            if(mParkingPlaceCounter <= MAX_PLACES) {
                // Counts every clock hour touched. A start at 9 and an end at 11 counts 9, 10 and
                // 11. When the start hour is later than the end hour, the span wraps past
                // midnight: a start at 22 and an end at 1 counts 22, 23, 0 and 1.
                if(mParkingPlaces[currentPlace].data.CurrentParkingStartHour <= hour){
                    for (int h=mParkingPlaces[currentPlace].data.CurrentParkingStartHour; h <= hour; h++)	{
                        mParkingPlaces[currentPlace].data.HourOfParkingAtThisSpot[h]++;
                    }
                }else{
                    for (int h=mParkingPlaces[currentPlace].data.CurrentParkingStartHour; h < HOURS_PER_DAY; h++)	{
                        mParkingPlaces[currentPlace].data.HourOfParkingAtThisSpot[h]++;
                    }
                    for (int h=0; h <= hour; h++)	{
                        mParkingPlaces[currentPlace].data.HourOfParkingAtThisSpot[h]++;
                    }
                }

                // Converts elapsed milliseconds to hours before bucketing: a 45-minute stay is
                // 2,700,000 / 3,600,000 = 0.75 h, which lands in bucket 2 (30 to 60 minutes).
                int length = bucketLength((float)((nowMS-mParkingPlaces[currentPlace].data.CurrentParkingStartTime) / MS_PER_HOUR));
                mParkingPlaces[currentPlace].data.LengthOfParkingAtThisSpot[length]++;
                saveState(SAVE_PARKING_END);
            }
        }
        // Cleared even when no stay was active, so a second exitParking with no enterParking
        // between them changes no statistics.
        parkingDetected=false;
    }
    /**
     * Counts a new stay at an existing spot: bumps its total and weekday count and records the
     * start hour and elapsed-realtime start that exitParking later reads.
     */
    private void startParking(int place) {
        currentPlace = place;
        final Date nowTime = Calendar.getInstance().getTime();
        final int hour = nowTime.getHours();
        // getHours and getDay read local time, and their results index the 24-hour and 7-day
        // arrays directly.
        final int day = nowTime.getDay();
        
        mParkingPlaces[currentPlace].data.CurrentParkingStartHour = hour;
        mParkingPlaces[currentPlace].data.TotalParkingsAtThisSpot++;
        mParkingPlaces[currentPlace].data.DayOfParkingAtThisSpot[day]=mParkingPlaces[currentPlace].data.DayOfParkingAtThisSpot[day]+1;
        mParkingPlaces[currentPlace].data.CurrentParkingStartTime = SystemClock.elapsedRealtime();
        saveState(SAVE_PARKING_START);
    }
    private int findNearbyPlace(float latitude, float longitude) {
        for(int i=0;i< mParkingPlaceCounter;i++){
            double distance = distanceMeters(latitude, longitude, mParkingPlaces[i].data.ParkingLat, mParkingPlaces[i].data.ParkingLong);
            if(distance < NEAR_DISTANCE_M)
                return i;
        }
        return NO_PLACE_INDEX;
    }
    /**
     * Great-circle distance by the spherical law of cosines. Two points on the equator 0.01
     * degrees of longitude apart give rtheta ≈ 0.0001745 rad, and 0.0001745 × 6,371,000 ≈ 1112 m,
     * just outside NEAR_DISTANCE_M.
     */
    private float distanceMeters(float lat1, float lng1, float lat2, float lng2) {
        // Dividing by 180.0f is float arithmetic, so degrees are scaled at float precision before
        // widening to double.
        double rlat1 = lat1/180.0f * Math.PI;
        double rlat2 = lat2/180.0f * Math.PI;
        double rtheta = lng2/180.0f * Math.PI - lng1/180.0f * Math.PI;
        double dist =
            Math.sin(rlat1) * Math.sin(rlat2) + Math.cos(rlat1) *
            Math.cos(rlat2) * Math.cos(rtheta);
        // Rounding can push the cosine just past 1 for the same spot, where acos gives NaN.
        dist = Math.acos(Math.min(1, dist));
        dist = Math.abs(dist * EARTH_RADIUS_M);

        return (float)dist;
      }

    private void addPlace(float latitude, float longitude) {
        Date nowTime;
        int hour;
        int day;
        // All slots are in use, so one is recycled instead of growing the table.
        if(mParkingPlaceCounter >= MAX_PLACES) {
            //find place with minimal parking stats to replace
            int minStats = mParkingPlaces[0].data.TotalParkingsAtThisSpot;
            int placeToReplace = 0;	  
            // Strict less-than keeps the lowest index on ties: with totals 3, 1, 1 in slots 0 to
            // 2, slot 1 is replaced.
            for(int i=1; i < MAX_PLACES; i++) {
              if(mParkingPlaces[i].data.TotalParkingsAtThisSpot < minStats) {
                minStats =mParkingPlaces[i].data.TotalParkingsAtThisSpot;
                placeToReplace = i;
              }
            }
            currentPlace = placeToReplace;
            clearPlaceStats(currentPlace);
        }
        else{
            currentPlace = mParkingPlaceCounter; 
            mParkingPlaces[currentPlace] = new ParkingPlace();
        }
        nowTime = Calendar.getInstance().getTime();
        hour = nowTime.getHours();
        day = nowTime.getDay();
        
        mParkingPlaces[currentPlace].data.ParkingLat=latitude;
        mParkingPlaces[currentPlace].data.ParkingLong=longitude;
        // A recycled slot starts over with this one stay, its old history having been wiped by
        // clearPlaceStats.
        mParkingPlaces[currentPlace].data.TotalParkingsAtThisSpot=1;
        mParkingPlaces[currentPlace].data.CurrentParkingStartHour = hour;
        mParkingPlaces[currentPlace].data.DayOfParkingAtThisSpot[day]=1;
        mParkingPlaces[currentPlace].data.CurrentParkingStartTime = SystemClock.elapsedRealtime();

        // Stays at MAX_PLACES once full, so later new spots keep replacing slots.
        if(mParkingPlaceCounter < MAX_PLACES) mParkingPlaceCounter++;
 
        saveState(SAVE_PARKING_START);
    }
    /**
     * Maps a stay in hours to the bucket index listed on LengthOfParkingAtThisSpot; zero or
     * negative lengths fall in bucket 0.
     */
    private int bucketLength(float hours){
        if(hours <= 0.25 )       return 0;
        if(hours > 0.25 && hours <= 0.5 )       return 1;
        if(hours > 0.5  && hours <= 1.0 )       return 2;
        if(hours > 1.0  && hours <= 1.5)        return 3;
        if(hours > 1.5  && hours <= 2.0)        return 4;
        if(hours > 2.0  && hours <= 3.0)        return 5;
        if(hours > 3.0  && hours <= 5.0)        return 6;
        if(hours > 5.0  && hours <= 8.0)        return 7;
        if(hours > 8.0  && hours <= 12.0)       return 8;
        if(hours > 12.0)       return 9;

        // Reached only when hours is NaN, which fails every comparison above, so such a stay is
        // counted in the longest bucket.
        return LENGTH_BUCKETS - 1;
    }

    /**
     * A stored count above MAX_PLACES is capped so the loop cannot write past the slot array.
     */
    void loadState() {
        mParkingSavedData.ReadFromFile();
        mParkingPlaceCounter = mParkingSavedData.getParkingPlaceCounter();
        if(mParkingPlaceCounter > 0 ) {
            if(mParkingPlaceCounter > MAX_PLACES)
                mParkingPlaceCounter = MAX_PLACES;

            for(int i=0;i < mParkingPlaceCounter; i++){
                mParkingPlaces[i] = new ParkingPlace();
                // Each slot gets a fresh ParkingPlace first so getParkingData receives a data
                // object with allocated arrays.
                mParkingPlaces[i].data = mParkingSavedData.getParkingData(i,mParkingPlaces[i].data);
            }
            // Restored only when at least one spot exists; otherwise the constructor's 0 and false
            // remain.
            currentPlace = mParkingSavedData.getCurrentParkingIndex();
            parkingDetected = mParkingSavedData.getParkingDetected();
        }
    }
    
    /**
     * Hands ParkingData only the current slot's data on each call, along with the index, counter
     * and detected flag.
     */
    void saveState(int state) {
        if(state == SAVE_PARKING_END) {
        }else if(state == SAVE_PARKING_START) {
            // A start also stores the start hour and time on their own, which an end leaves as
            // they were.
            mParkingSavedData.setCurrentParkingStartHour(mParkingPlaces[currentPlace].data.CurrentParkingStartHour);
            mParkingSavedData.setCurrentParkingStartTime(mParkingPlaces[currentPlace].data.CurrentParkingStartTime);
        }
        mParkingSavedData.setCurrentParkingIndex(currentPlace);
        mParkingSavedData.setParkingPlaceCounter(mParkingPlaceCounter);
        mParkingSavedData.setParkingDetected(parkingDetected);
        mParkingSavedData.setParkingData(mParkingPlaces[currentPlace].data,currentPlace);   
        mParkingSavedData.SaveToFile();
    }
}
