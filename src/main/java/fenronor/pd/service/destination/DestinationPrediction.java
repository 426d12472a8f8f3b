package fenronor.pd.service.destination;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.persistency.DestinationPersistency;
import fenronor.pd.service.util.ParkingSpot;
import fenronor.pd.service.util.Point;
import fenronor.pd.service.util.PointAndOrig;
import fenronor.pd.service.util.PointAtHour;
import fenronor.pd.service.util.PredictedCluster;

import android.content.Context;
import android.util.Log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Provides methods for making predictions about the most likely parking spots the user may be going
 * to in a given hour interval
 */
public class DestinationPrediction {

	// Milliseconds
    public static final long DAY = 86400000L;
    /**
     * WEEK is 7 days, MONTH is 30 days (30 * 86400000) and YEAR is 365 days. MONTH is the age past
     * which a parking spot is treated as stale.
     */
    public static final long WEEK = 604800000L;
    public static final long MONTH = 2592000000L;
    public static final long YEAR = 31536000000L;

    // Encoded data for the log strings, read by decodeString
    private static final byte[] STRING_DATA = {125, 65, 70, -84, -67, 0, -6, -7, 20, 40, 27, -10, 1, 37, -32, -9, 0, 85, -82, 11,
            -16, 22, 44, 27, 6, 1, 80, -78, 4, 9, 69, -77, 0, -7, 62, 27, -83, -4, 10, 12, 44, 27, -86, 19, 1, -5, 36,
            -32, -9, 0, 85, -82, 11, -16, 22, 44, 27, -43, -34, 2, 8, 46, 27, -83, 12, -3, 9, 44, 27, 6, 1, 80, -78, 4,
            9, 69, -43, -20, -18, 59, 27, -32, -13, 0, 12, -4, 14, -18, 12, -5, 2, 31, -33, 14, 2, -4, 7, -16, 12, -5,
            2, 0, -9, 0, 85, -82, 11, -16, 22, 44, 27};
    private static int stringSeed = 136;

    /**
     * Given a Timestamp object containing the time when a prediction will be made,
     * a list of points is returned in descending order of likelihood of being part of
     * of a cluster that the user may be going to
     *
     * @param   time    timestamp for current time; leave null to use <code>System.currentTimeMillis</code>
     * @param   context Application context
     * @return  List of predicted points, in descending order of likelihood
     */
    public static List<PointAtHour> getDayPredictedDestination(Timestamp time, Context context) {

        // The point list and the hour list are parallel and always appended together, so entry i
        // of one belongs with entry i of the other.
        List<Point> destinationArrayList = new ArrayList<Point>();
        List<Integer> destinationArrayListHours = new ArrayList<Integer>();
        Timestamp timeNow;
        // A copy is taken, so the caller's Timestamp is never changed. Day and hour come from the
        // deprecated Timestamp getters, which use the device's default time zone.
        if (time == null) timeNow = new Timestamp(System.currentTimeMillis());
        else timeNow = new Timestamp(time.getTime());
        int day = timeNow.getDay(); // [0-6], Sunday is 0
        int hours = timeNow.getHours(); // how many hours have passed in the current day
        // Histogram slots are indexed as day * 24 + hour, giving 168 slots with slot 0 at Sunday
        // 00:00.
        List<DestinationHistogram> destinationHistogramAll = DestinationPersistency.getInstance(context).getDestinationHistogramAll();
        // Sorted by descending total count. Collections.sort is stable, so histograms with equal
        // sums keep their loaded order, and sortPointsByIndex later uses that order to break ties.
        Collections.sort(destinationHistogramAll, new Comparator() {
            @Override
            public int compare(Object object1, Object object2) {
                return compareBySum((DestinationHistogram)object1, (DestinationHistogram)object2);
            }

            public int compareBySum(DestinationHistogram a, DestinationHistogram b) {
                if (a.histogramSum() > b.histogramSum()){
                    return -1;
                }
                else if (a.histogramSum() < b.histogramSum()){
                    return 1;
                }
                else{
                    return 0;
                }
            }
        });

        // Get histogram sum for all histograms
        int total1 = 0;
        // The threshold is three times the average count per hour-of-week slot, to match the
        // three-hour windows summed below. With a total of 504 events, 504 / 7 / 24 = 3, so the
        // threshold is 9. Integer division makes it 0 when the total is under 168, and then any
        // nonzero window passes.
        for (int j = 0; j < destinationHistogramAll.size(); j++) {
            total1 = total1 + destinationHistogramAll.get(j).histogramSum();
        }
        // Define histogram sum threshold
        int threshold1 = 3*(total1 / 7/24);

        // loop over next 24 hours to find the first most emphasized cluster
        for (int i = 0; i <= 24; i++) {

            // if 3 clusters are found, stop looping
            if (destinationArrayList.size() >= 3) break; // exit for loop finding

            // time of the current hour (plus the for loop iterator)
            int index = (day * 24) + hours + i;
            // Wraps past Saturday 23:00 to the start of the week. Saturday (6) at 23:00 with i = 1
            // gives 168, which becomes 0, Sunday 00:00. One subtraction is enough because the
            // largest value, 167 + 24 + 2 = 193, wraps to 25.
            if (index > 167) {
                index = index - 167 - 1;
            }

            int index2 = (day * 24) + hours + i + 1;
            if (index2 > 167) {
                index2 = index2 - 167 - 1;
            }

            int index3 = (day * 24) + hours + i + 2;
            if (index3 > 167) {
                index3 = index3 - 167 - 1;
            }

            // Find the maximum count of the current hour and the 2 next hours for all possible clusters
            int max = 0;
            // A window is this hour plus the two after it. Max starts at 0 and only counts above
            // the threshold, which is never negative, can raise it, so max stays 0 exactly when no
            // cluster passed.
            for (int j = 0; j < destinationHistogramAll.size(); j++) {
                int count = destinationHistogramAll.get(j).getParkingHistogram()[index] + destinationHistogramAll.get(j).getParkingHistogram()[index2] + destinationHistogramAll.get(j).getParkingHistogram()[index3];
                // Only counts above the threshold are taken into account
                if (count > threshold1 && count >= max) max = count;
            }

            // Skip this hour if no cluster passed the threshold
            if (max == 0) continue;

            // Find the point(s) with the maximum count
            List<Point> hour = new ArrayList<Point>();
            // Every cluster tied at max is collected, so hour can hold several points.
            for (int j = 0; j < destinationHistogramAll.size(); j++) {
                int count = destinationHistogramAll.get(j).getParkingHistogram()[index] + destinationHistogramAll.get(j).getParkingHistogram()[index2] + destinationHistogramAll.get(j).getParkingHistogram()[index3];
                // If none found because there are no parking events at these times, "hour" List is empty
                if ((count > threshold1) && (count == max))
                    hour.add(new Point(destinationHistogramAll.get(j).getLat(), destinationHistogramAll.get(j).getLon()));
            }

            // choose a point if only one found (using the highest count)
            if (hour.size() > 1) { // If there are multiple choose the one with the lowest index value
                // sort points in List using their Index in History List
                List<Point> sorted = sortPointsByIndex(destinationHistogramAll, hour);
                // only take points until there are 3
                for (int j = 0; j < sorted.size(); j++) {
                    // Stops at three points even when more clusters are tied in this window.
                    if (destinationArrayList.size() >= 3) break; // exit inside for loop adding points
                    // Points are matched by exact coordinates, so a cluster already picked for an
                    // earlier hour is not added again.
                    if (!containsPoint(destinationArrayList, sorted.get(j))) {
                        destinationArrayList.add(sorted.get(j));
                        // The stored hour is the offset i from now (0 to 24), not a clock hour.
                        destinationArrayListHours.add(i);
                    }
                }
            }
            else if (hour.size() == 0){
                continue;
            }
            else {
                if (!containsPoint(destinationArrayList, hour.get(0))) {
                    destinationArrayList.add(hour.get(0));
                    destinationArrayListHours.add(i);
                }
            }
        }

        // Fills the gap with the overall most popular clusters in sum order. Their hour is -1
        // because no window selected them. Fewer than three points come back only when there are
        // fewer than three distinct clusters.
        if (destinationArrayList.size() < 3) { // Fill up to 3 points with the most popular clusters
            for (int k=0; k<destinationHistogramAll.size(); k++) {
                if (destinationArrayList.size() >= 3) break; // exit inside for loop adding points
                Point temp = new Point(destinationHistogramAll.get(k).getLat(), destinationHistogramAll.get(k).getLon());
                if (!containsPoint(destinationArrayList, temp)) {
                    destinationArrayList.add(temp);
                    destinationArrayListHours.add(-1);
                }
            }
        }

        // Pairs each point with its hour offset, in the order the points were chosen.
        List<PointAtHour> destinationsAtHour = new ArrayList<PointAtHour>();
        for (int i = 0; i < destinationArrayList.size(); i++) {
            destinationsAtHour.add(new PointAtHour(destinationArrayList.get(i), destinationArrayListHours.get(i).intValue()));
        }

        return destinationsAtHour;
    }

    /**
     * Given a Timestamp, provide PointAndOrig objects for a place that a user might be parking at or going to
     * within the next 2 hours for the time specified
     *
     * @param timeNow   Timestamp for the date and time when the prediction will be made
     * @param context   Application context
     * @return          List of at most one PointAndOrig object
     */
    public static List<PointAndOrig> getClosePredictedDestination(Timestamp timeNow, Context context) {
        List<DestinationHistogram> mostLikelyWeekDay = new ArrayList<DestinationHistogram>();
        List<PointAndOrig> destinationsPoinAndOrig = new ArrayList<PointAndOrig>();

        // Copied so the caller's Timestamp is left unchanged.
        if (timeNow == null) timeNow = new Timestamp(System.currentTimeMillis());
        else timeNow = new Timestamp(timeNow.getTime());
        int day = timeNow.getDay(); // [0-6], Sunday is 0
        int hours = timeNow.getHours(); // how many hours have passed in the current day

        DestinationPersistency dbInstance = DestinationPersistency.getInstance(context);

        List<DestinationHistogram> destinationHistogramAll = dbInstance.getDestinationHistogramAll();
        List<DestinationHistogram> destinationHistogramForWeekDaysAll = dbInstance.getDestinationHistogramWeekDays();

        Collections.sort(destinationHistogramAll, new Comparator() {
            @Override
            public int compare(Object object1, Object object2) {
                return compareBySum((DestinationHistogram)object1, (DestinationHistogram)object2);
            }

            public int compareBySum(DestinationHistogram a, DestinationHistogram b) {
                if (a.histogramSum() > b.histogramSum()){
                    return -1;
                }
                else if (a.histogramSum() < b.histogramSum()){
                    return 1;
                }
                else{
                    return 0;
                }
            }
        });

        // Logs only when the logcat bit is set in mDebugMode. The tag and the text are rebuilt by
        // decodeString on every call.
        if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
            Log.i(decodeString(STRING_DATA[86], 48, STRING_DATA[8]),
                    decodeString(STRING_DATA[96], STRING_DATA[43], 90) + destinationHistogramAll.size()
                    + decodeString(STRING_DATA[29], -STRING_DATA[3], STRING_DATA[79])
                    + destinationHistogramForWeekDaysAll.size());
        }

        // Get histogram sum for all histograms
        int total1 = 0;
        for (int j = 0; j < destinationHistogramAll.size(); j++) {
            total1 = total1 + destinationHistogramAll.get(j).histogramSum();
        }
        // Define histogram sum threshold
        int threshold1 = 3*(total1 / 7/24);

        // index of current hour
        int index = hours + day * 24;
        // Wraps past the last weekly slot. Saturday at 22:00 gives index3 = 6 * 24 + 24 = 168,
        // which becomes 0.
        if (index > 167) {
            index = index - 167 - 1;
        }
        // index of next hour
        int index2 = (day * 24) + hours + 1;
        if (index2 > 167) {
            index2 = index2 - 167 - 1;
        }
        // index of 2 hours after current
        int index3 = (day * 24) + hours + 2;
        if (index3 > 167) {
            index3 = index3 - 167 - 1;
        }

        // These define the next 2 hours moving window boundaries
        int startHour3 = hours;
        // The end hour wraps within the day. At 22:00 it becomes 0 and at 23:00 it becomes 1, the
        // same as hours + 2 - 24.
        int endHour3 = hours + 2;
        if (endHour3 > 23) {
            endHour3 = Math.abs(22 - hours);
        }

        // If today is from Sunday to Thursday, enable first time choices
        if (day >= 0 && day <= 4) {
            // Copied to a final local so the anonymous comparator can read it. The weekday list is
            // only sorted from Sunday to Thursday, and every read of it below is guarded by the
            // same day check.
            final int endHour = endHour3;

            // Get the most likely weekdays cluster for the next 2 hours
            Collections.sort(destinationHistogramForWeekDaysAll, new Comparator() {
                @Override
                public int compare(Object object1, Object object2) {
                    return compareByWeekSum((DestinationHistogram) object1, (DestinationHistogram) object2);
                }

                public int compareByWeekSum(DestinationHistogram a, DestinationHistogram b) {
                    if (a.histogramWeekDaySum(startHour3, endHour) > b.histogramWeekDaySum(startHour3, endHour)) {
                        return -1;
                    } else if (a.histogramWeekDaySum(startHour3, endHour) < b.histogramWeekDaySum(startHour3, endHour)) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
        }

        // max is the highest count of all clusters for the current and the next 2 hours
        int max = 0;
        // Staleness is measured against the device clock, not against timeNow. A prediction for
        // another time therefore still uses each spot's real current age.
        Timestamp timeCurrent = new Timestamp(System.currentTimeMillis());

        // No threshold applies here, unlike getDayPredictedDestination. Max stays 0 only if every
        // cluster has zero events across the three hours.
        for (int j = 0; j < destinationHistogramAll.size(); j++) {
            int count = destinationHistogramAll.get(j).getParkingHistogram()[index] + destinationHistogramAll.get(j).getParkingHistogram()[index2] + destinationHistogramAll.get(j).getParkingHistogram()[index3];
            if (count >= max)
                max = count;
        }

        // If no cluster has parking events in these hours, fall back to the most likely weekday cluster
        if (max == 0) {
            // Origin code -1 means no cluster has events in the window. The top weekday cluster
            // for the window is offered instead, scored by its overall sum, with no second point.
            if (destinationHistogramForWeekDaysAll.size() > 0){
                if (day >= 0 && day <= 4) {
                    destinationsPoinAndOrig.add(new PointAndOrig(
                                    new Point(destinationHistogramForWeekDaysAll.get(0).getLat(),
                                            destinationHistogramForWeekDaysAll.get(0).getLon()),
                                    -1,
                                    destinationHistogramForWeekDaysAll.get(0).histogramSum(), null
                                )
                    );
                }
            }
        } else {
            // Find the point(s) with the maximum count
            List<ParkingSpot> bestOfAll = new ArrayList<ParkingSpot>();
            // Every cluster tied at max is collected.
            for (int j = 0; j < destinationHistogramAll.size(); j++) {
                int count = destinationHistogramAll.get(j).getParkingHistogram()[index] + destinationHistogramAll.get(j).getParkingHistogram()[index2] + destinationHistogramAll.get(j).getParkingHistogram()[index3];
                if (count == max) {
                    bestOfAll.add(new ParkingSpot(
                            new Point(destinationHistogramAll.get(j).getLat(),
                                    destinationHistogramAll.get(j).getLon()),
                            destinationHistogramAll.get(j).getRecentParkingEvent())
                    );
                }
            }

            // If more than one point
            if (bestOfAll.size() > 1) {
                // Order points by their position in the histogram list
                List<ParkingSpot> timeSorted = sortSpotsByIndex(destinationHistogramAll, bestOfAll);
                // This branch has at least two spots, so get(1) below is in range. The first spot
                // after sorting decides whether the result is stale.
                Timestamp timeSelected = timeSorted.get(0).recentParking;
                // Milliseconds since that spot's last parking event. getRecentParkingEvent must
                // not be null here.
                long time = timeCurrent.getTime() - timeSelected.getTime();

                // if not parked in the previous month, return only a day choice
                if (time > MONTH) {
                    if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
                        Log.i(decodeString(STRING_DATA[86], 48, STRING_DATA[8]),
                                decodeString(STRING_DATA[24], STRING_DATA[5], -STRING_DATA[14])
                                + timeSorted.get(0).point.getLat()
                                + decodeString(STRING_DATA[5], -STRING_DATA[3], STRING_DATA[22])
                                + timeSorted.get(0).point.getLon()
                                + decodeString(STRING_DATA[5], -STRING_DATA[3], STRING_DATA[13] + 1)
                                + timeSorted.get(0).recentParking.toString());
                        Log.i(decodeString(STRING_DATA[86], 48, STRING_DATA[8]),
                                decodeString(STRING_DATA[24], STRING_DATA[5], -STRING_DATA[31])
                                + timeCurrent.toString()
                                + decodeString(STRING_DATA[12], -STRING_DATA[3], 97) + time);
                    }
                    // Origin code -2 means the best spot is more than 30 days old. The top weekday
                    // window cluster is offered instead, and the stale spot is passed as the
                    // second point. Nothing is added on Friday or Saturday, or when there are no
                    // weekday histograms.
                    if (destinationHistogramForWeekDaysAll.size() > 0 && day >= 0 && day <= 4) {
                        destinationsPoinAndOrig.add(new PointAndOrig(
                                        new Point(destinationHistogramForWeekDaysAll.get(0).getLat(),
                                                destinationHistogramForWeekDaysAll.get(0).getLon()),
                                        -2,
                                        destinationHistogramForWeekDaysAll.get(0).histogramSum(),
                                        timeSorted.get(0).point
                                )
                        );
                    }
                } else {
                    // Origin code -3 means a tie. The first spot is the prediction, the second
                    // tied spot goes alongside it, and the score is their shared window count.
                    destinationsPoinAndOrig.add(new PointAndOrig(
                                    timeSorted.get(0).point, -3, max, timeSorted.get(1).point
                            )
                    );
                }
            } else if (bestOfAll.size() == 1) { // only 1 point
                // Age of the only best spot, checked against the same 30-day limit.
                long timeBefore = timeCurrent.getTime() - bestOfAll.get(0).recentParking.getTime();
                if (timeBefore > MONTH) {
                    if (day >= 0 && day <= 4) {
                        if (destinationHistogramForWeekDaysAll.size() > 0) {
                            destinationsPoinAndOrig.add(new PointAndOrig(
                                            new Point(destinationHistogramForWeekDaysAll.get(0).getLat(),
                                                    destinationHistogramForWeekDaysAll.get(0).getLon()),
                                            -2,
                                            destinationHistogramForWeekDaysAll.get(0).histogramSum(),
                                            bestOfAll.get(0).point
                                    )
                            );
                        }
                    }
                } else {
                    // Origin code 0 means one clear best spot that was parked at within 30 days,
                    // scored by its window count.
                    destinationsPoinAndOrig.add(new PointAndOrig(bestOfAll.get(0).point, 0, max, null));
                }
            }
        }

        // Holds at most one entry. It is empty when nothing qualifies, which includes every
        // fallback case on Friday and Saturday.
        return destinationsPoinAndOrig;
    }


    /**
     * Given a Timestamp object containing the time when a prediction will be made,
     * a list of PredictedCluster objects is returned in descending order of likelihood of being part of
     * a cluster that the user will go at least 1 time within the current 2 hours
     *
     * @param timeNow Timestamp for current time; leave null to use <code>System.currentTimeMillis</code>
     * @param context Application context
     * @return List of PredictedCluster objects, in descending order of likelihood
     */
    public static List<PredictedCluster> getAllPredictedDestinations(Timestamp timeNow, Context context) {

        // Declarations for output and task
        List<PredictedCluster> destinationsCluster = new ArrayList<PredictedCluster>();


        // Timestamp values declarations
        if (timeNow == null) timeNow = new Timestamp(System.currentTimeMillis());
        else timeNow = new Timestamp(timeNow.getTime());
        int day = timeNow.getDay(); // [0-6], Sunday is 0
        int int_hours = timeNow.getHours(); // how many hours have passed in the current day


        // Histograms database access
        DestinationPersistency dbInstance = DestinationPersistency.getInstance(context);
        // Several lists are fetched because each one is sorted into its own order below, and
        // collectWeekClusters reads them side by side.
        List<DestinationHistogram> destinationHistogramAll = dbInstance.getDestinationHistogramAll();
        List<DestinationHistogram> destinationHistogramAll2 = dbInstance.getDestinationHistogramAll();
        List<DestinationHistogram> destinationHistogramForWeekDaysAll = dbInstance.getDestinationHistogramWeekDays();
        List<DestinationHistogram> destinationHistogramForWeekDaysAll2 = dbInstance.getDestinationHistogramWeekDays();
        List<DestinationHistogram> destinationHistogramForWeekDaysAll3 = dbInstance.getDestinationHistogramWeekDays();
        List<DestinationHistogram> weekDayPointBySum = dbInstance.getDestinationHistogramWeekDays();


        // Sort all histograms by highest sums
        Collections.sort(destinationHistogramAll, new Comparator() {
            @Override
            public int compare(Object object1, Object object2) {
                return compareBySum((DestinationHistogram) object1, (DestinationHistogram) object2);
            }

            public int compareBySum(DestinationHistogram a, DestinationHistogram b) {
                if (a.histogramSum() > b.histogramSum()) {
                    return -1;
                } else if (a.histogramSum() < b.histogramSum()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });


        // Start of the moving window: the previous hour
        int startHour4 = 0;
        // At midnight the previous hour wraps to 23, while the day index stays the same.
        if (int_hours - 1 < 0) {
            startHour4 = 23;
        } else {
            startHour4 = int_hours - 1;
        }


        // End of the moving window: 2 hours ahead
        int endHour3 = int_hours + 2;
        // The same end-hour wrap: at 22:00 the end is 0 and at 23:00 it is 1.
        if (endHour3 > 23) {
            endHour3 = Math.abs(22 - int_hours);
        }

        // If today is from Sunday to Thursday, enable first time choices
        if (day >= 0 && day <= 4) {
            // Get the most likely weekdays cluster - in general
            Collections.sort(weekDayPointBySum, new Comparator() {
                @Override
                public int compare(Object object1, Object object2) {
                    return compareBySum((DestinationHistogram) object1, (DestinationHistogram) object2);
                }

                public int compareBySum(DestinationHistogram a, DestinationHistogram b) {
                    if (a.histogramSum() > b.histogramSum()) {
                        return -1;
                    } else if (a.histogramSum() < b.histogramSum()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });

            // Morning ranking covers weekday hours 5 to 11, the same range collectClusters scores
            // as type 3.
            Collections.sort(destinationHistogramForWeekDaysAll2, new Comparator() {
                @Override
                public int compare(Object object1, Object object2) {
                    return compareByMorning((DestinationHistogram) object1, (DestinationHistogram) object2);
                }

                public int compareByMorning(DestinationHistogram a, DestinationHistogram b) {
                    if (a.histogramWeekDaySum(5, 11) > b.histogramWeekDaySum(5, 11)) {
                        return -1;
                    } else if (a.histogramWeekDaySum(5, 11) < b.histogramWeekDaySum(5, 11)) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });

            // Afternoon ranking covers weekday hours 12 to 23, the same range collectClusters
            // scores as type 4.
            Collections.sort(destinationHistogramForWeekDaysAll3, new Comparator() {
                @Override
                public int compare(Object object1, Object object2) {
                    return compareByAfternoon((DestinationHistogram) object1, (DestinationHistogram) object2);
                }

                public int compareByAfternoon(DestinationHistogram a, DestinationHistogram b) {
                    if (a.histogramWeekDaySum(12, 23) > b.histogramWeekDaySum(12, 23)) {
                        return -1;
                    } else if (a.histogramWeekDaySum(12, 23) < b.histogramWeekDaySum(12, 23)) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });

            // Final copies for the comparator. These same hours are passed later as the type 2
            // window.
            final int finalStartHour = startHour4;
            final int finalEndHour = endHour3;
            Collections.sort(destinationHistogramForWeekDaysAll, new Comparator() {
                @Override
                public int compare(Object object1, Object object2) {
                    return compareByWindow((DestinationHistogram) object1, (DestinationHistogram) object2);
                }

                public int compareByWindow(DestinationHistogram a, DestinationHistogram b) {
                    if (a.histogramWeekDaySum(finalStartHour, finalEndHour) > b.histogramWeekDaySum(finalStartHour, finalEndHour)) {
                        return -1;
                    } else if (a.histogramWeekDaySum(finalStartHour, finalEndHour) < b.histogramWeekDaySum(finalStartHour, finalEndHour)) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
        }


        if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
            Log.i(decodeString(STRING_DATA[86], 48, STRING_DATA[8]),
                    decodeString(STRING_DATA[96], STRING_DATA[43], 90) + destinationHistogramAll.size()
                    + decodeString(STRING_DATA[29], -STRING_DATA[3], STRING_DATA[79])
                    + weekDayPointBySum.size());
        }


        // Get histogram sum for all histograms
        int total1 = 0;
        for (int j = 0; j < destinationHistogramAll.size(); j++) {
            total1 = total1 + destinationHistogramAll.get(j).histogramSum();
        }
        // Define histogram sum threshold
        int threshold1 = 3 * (total1 / 7 / 24);



        // index of previous hour
        int index6 = (day * 24) + int_hours - 1; // day * 24 will return 0 for sunday
        // The previous-hour slot goes negative only on Sunday at 00:00 (-1). It is clamped to slot
        // 0 rather than wrapped to 167.
        if (index6 > 167) {
            index6 = index6 - 167 - 1;
        }
        if (index6 < 0) {
            index6 = 0;
        } //failsafe

        // index of current hour
        int index = (day * 24) + int_hours; // day * 24 will return 0 for sunday
        if (index > 167) {
            index = index - 167 - 1;
        }

        // index of next hour
        int index2 = (day * 24) + int_hours + 1;
        if (index2 > 167) {
            index2 = index2 - 167 - 1;
        }

        // index of 2 hours after current
        int index3 = (day * 24) + int_hours + 2;
        if (index3 > 167) {
            index3 = index3 - 167 - 1;
        }


        // Sort all histograms by their counts from the previous hour to 2 hours ahead
        final int index4 = index6;
        final int index5 = index3;
        // Ranks all clusters by their count over that range, highest first.
        Collections.sort(destinationHistogramAll2, new Comparator() {
            int localindex4 = index4;
            int localindex5 = index5;

            @Override
            public int compare(Object object1, Object object2) {
                return compareBySum((DestinationHistogram) object1, (DestinationHistogram) object2);
            }

            public int compareBySum(DestinationHistogram a, DestinationHistogram b) {
                if (a.histogramSum(localindex4, localindex5) > b.histogramSum(localindex4, localindex5)) {
                    return -1;
                } else if (a.histogramSum(localindex4, localindex5) < b.histogramSum(localindex4, localindex5)) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });


        // Adds up to six type 1 clusters, each scored with the same range count that ranked it.
        final int limit = 6;
        final int sizeOfArray = Math.min(destinationHistogramAll2.size(), limit);
        for (int k = 0; k < sizeOfArray; k++) {
            // Convert histogram to point
            DestinationHistogram dh = destinationHistogramAll2.get(k);
            boolean olderThanMonth = isOlderThanMonth(dh);
            int sum5 = dh.histogramSum(index4, index5);

            destinationsCluster.add(new PredictedCluster(
                            new Point(dh.getLat(), dh.getLon()),
                            sum5,
                            1,
                            olderThanMonth,
                            dh.getRecentParkingEvent(),
                            dh.getAddress()
                    )
            );
        }


        // Boolean variable to choose between morning and afternoon
        boolean morning = true;
        // Hours 0 to 11 count as morning and 12 to 23 as afternoon.
        if (int_hours > 11 && int_hours <= 23){morning = false; }


        // Sunday to Thursday get the five weekday lists, while Friday and Saturday get only all
        // clusters by overall sum. Entries are not deduplicated, so one place can appear under
        // several types. The result holds up to 36 entries on weekdays and 12 on other days.
        if (day >= 0 && day <= 4) { //week points

        // Add the points that may be most probable
        destinationsCluster.addAll(
                    collectWeekClusters(morning, destinationHistogramAll, weekDayPointBySum, destinationHistogramForWeekDaysAll, destinationHistogramForWeekDaysAll2, destinationHistogramForWeekDaysAll3, startHour4, endHour3));

        } else { //week end
                    destinationsCluster.addAll(collectAllClusters(destinationHistogramAll));
        }

        return destinationsCluster;


    }

        /**
         * Appends up to six clusters from each of five lists, in a fixed order: type 2 (window
         * around now), 3 (morning), 4 (afternoon), 5 (weekdays overall) and 6 (all overall). Each
         * list must already be sorted for its type, because collectClusters only takes the first
         * six entries.
         */
        private static List<PredictedCluster> collectWeekClusters(boolean morning,
                                                                  List<DestinationHistogram> destinationHistogramAll,
                                                                  List<DestinationHistogram> weekDayPointBySum,
                                                                  List<DestinationHistogram> destinationHistogramForWeekDaysAll,
                                                                  List<DestinationHistogram> destinationHistogramForWeekDaysAll2,
                                                                  List<DestinationHistogram> destinationHistogramForWeekDaysAll3,
                                                                  int startHour,
                                                                  int endHour){

            List<PredictedCluster> localList = new ArrayList<PredictedCluster>();

            // sorted by the hours around now
            localList.addAll(collectClusters(destinationHistogramForWeekDaysAll, 2, 6, startHour, endHour));

            // sorted by morning
            localList.addAll(collectClusters(destinationHistogramForWeekDaysAll2, 3, 6, startHour, endHour));

            // sorted by afternoon
            localList.addAll(collectClusters(destinationHistogramForWeekDaysAll3, 4, 6, startHour, endHour));

            // weekday clusters sorted by overall sum
            localList.addAll(collectClusters(weekDayPointBySum, 5, 6, startHour, endHour));

            // all clusters sorted by overall sum
            localList.addAll(collectClusters(destinationHistogramAll, 6, 6, startHour, endHour));

            return localList;
    }

    /**
     * Used on Friday and Saturday and returns only type 6. The hour bounds are ignored for that
     * type.
     */
    private static List<PredictedCluster> collectAllClusters(List<DestinationHistogram> destinationHistogramAll) {
        List<PredictedCluster> listOfClustersUser = new ArrayList<PredictedCluster>();
        listOfClustersUser.addAll(collectClusters(destinationHistogramAll, 6, 6, 0, 0));

        return listOfClustersUser;
    }


    /**
     * True when the last parking event is more than 30 days before the device clock time.
     * getRecentParkingEvent must not return null, because getTime is called on it.
     */
    private static boolean isOlderThanMonth(DestinationHistogram dh) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        long timeElapsedSinceLastPark = now.getTime() - dh.getRecentParkingEvent().getTime();

        return (timeElapsedSinceLastPark > MONTH);
    }

    /**
     * Provide the first mode (by highest sum count) cluster PredictedCluster object and its latest parking event in
     * the list set
     *
     * @param dhList List of DestinationHistogram objects
     * @param type   cluster type
     * @return PredictedCluster of the first list element, null if the list is empty
     */
    private static PredictedCluster firstCluster(List<DestinationHistogram> dhList, int type) {
        // The score is always the overall sum, whatever the type. The log line runs even when the
        // list is empty.
        PredictedCluster cluster = null;

        if (dhList.size() > 0) {
            DestinationHistogram dh = dhList.get(0);
            boolean olderThanMonth = isOlderThanMonth(dh);
            cluster = new PredictedCluster(
                    new Point(dh.getLat(), dh.getLon()),
                    dh.histogramSum(),
                    type,
                    olderThanMonth,
                    dh.getRecentParkingEvent(),
                    dh.getAddress()
            );
        }

        if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
            Log.i(decodeString(STRING_DATA[86], 48, STRING_DATA[8]),
                    decodeString(STRING_DATA[28], STRING_DATA[39], STRING_DATA[5]) + dhList.size()
                    + decodeString(STRING_DATA[5], -STRING_DATA[3], STRING_DATA[1]) + type);
        }

        return cluster;
    }

    /**
     * Collect and return a list of the most emphasized clusters for a given mode
     *
     * @param list      List of DestinationHistogram objects
     * @param type      cluster type
     * @param max       maximum number of clusters
     * @param startHour start of the hour window (type 2)
     * @param endHour   end of the hour window (type 2)
     * @return List of the most emphasized clusters
     */
    private static List<PredictedCluster> collectClusters(List<DestinationHistogram> list, int type, int max, int startHour, int endHour) {
        // Takes entries in their current order, so the caller's sort decides which clusters are
        // returned.
        List<PredictedCluster> predictions = new ArrayList<PredictedCluster>();

        if (list.size() > 0) {
            for (int index = 0; index < Math.min(list.size(), max); index++) {
                DestinationHistogram dh = list.get(index);
                boolean olderThanMonth = isOlderThanMonth(dh);
                int sum = 0;

                // The score matches the ranking used for each type: 2 uses the caller's hour
                // window, 3 hours 5 to 11, 4 hours 12 to 23, and any other type the overall sum.
                switch (type) {
                    case 2:
                        sum = dh.histogramWeekDaySum(startHour, endHour);
                        break;
                    case 3:
                        sum = dh.histogramWeekDaySum(5, 11);
                        break;
                    case 4:
                        sum = dh.histogramWeekDaySum(12, 23);
                        break;
                    case 5:
                        sum = dh.histogramSum();
                        break;
                    default:
                        sum = dh.histogramSum();
                        break;
                }

                // add to list
                predictions.add(
                        new PredictedCluster(
                                new Point(dh.getLat(), dh.getLon()),
                                sum,
                                type, olderThanMonth,
                                dh.getRecentParkingEvent(),
                                dh.getAddress()
                        )
                );
            }
        }

        if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
            Log.i(decodeString(STRING_DATA[86], 48, STRING_DATA[8]),
                    decodeString(STRING_DATA[28], STRING_DATA[39], STRING_DATA[5]) + list.size()
                    + decodeString(STRING_DATA[5], -STRING_DATA[3], STRING_DATA[1]) + type);
        }

        return predictions;
    }

    /**
     * Whether a List of Point objects contains a new Point object corresponding to the same place
     *
     * @param list      List of Point objects
     * @param newPoint  new Point object to be compared to for each List member
     * @return true if list contains a point that is the same place as the new point
     */
    private static boolean containsPoint(List<Point> list, Point newPoint) {
        // Coordinates must be equal as doubles. Two points that are very close but not identical
        // count as different places.
        boolean contains = false;
        for (int i = 0; i < list.size(); i++) {
            Point oldPoint = list.get(i);
            if (oldPoint.getLat() == newPoint.getLat() && oldPoint.getLon() == newPoint.getLon()) {
                contains = true;
                break; // exit for list loop
            }
        }
        return contains;
    }

    /**
     * Whether a List of PredictedCluster objects contains a new PredictedCluster object
     * corresponding to the same place
     *
     * @param list      List of PredictedCluster objects
     * @param newCluster    new PredictedCluster object to be compared to for each List member
     * @return true if list contains a cluster that is the same place as the new cluster
     */
    private static boolean containsCluster(List<PredictedCluster> list, PredictedCluster newCluster) {
        // Same exact-coordinate rule as containsPoint, applied to each cluster's point.
        boolean contains = false;
        for (int i = 0; i < list.size(); i++) {
            PredictedCluster oldClus = list.get(i);
            if (oldClus.point.getLat() == newCluster.point.getLat() && oldClus.point.getLon() == newCluster.point.getLon()) {
                contains = true;
                break; // exit for list loop
            }
        }
        return contains;
    }

    /**
     * Return int index of a ParkingSpot object within a List of DestinationHistogram objects
     *
     * @param list List of DestinationHistogram objects to be searched
     * @param p    ParkingSpot object whose location is used as source of comparison
     * @return int index if found, -1 if not found
     */
    private static int indexOfSpot(List<DestinationHistogram> list, ParkingSpot p) {
        // Returns the first match, so when coordinates are duplicated the earliest index wins.
        int result = -1;
        for (int i = 0; i < list.size(); i++) {
            DestinationHistogram oldPark = list.get(i);
            if (oldPark.getLat() == p.point.getLat() && oldPark.getLon() == p.point.getLon()) {
                result = i;
                break; // exit for list loop
            }
        }
        return result;
    }

    /**
     * Return int index of a Point object within a List of DestinationHistogram objects
     *
     * @param list List of DestinationHistogram objects whose locations are used as source of comparison
     * @param p    Point object to be searched
     * @return int index if found, -1 if not found
     */
    private static int indexOfPoint(List<DestinationHistogram> list, Point p) {
        // First match wins here too, and -1 means the point's location is not in the list.
        int result = -1;
        for (int i = 0; i < list.size(); i++) {
            DestinationHistogram park = list.get(i);
            if (park.getLat() == p.getLat() && park.getLon() == p.getLon()) {
                result = i;
                break; // exit for list loop
            }
        }
        return result;
    }

    /**
     * Sort a given list of ParkingSpot objects using their Index in a given List of DestinationHistogram objects
     *
     * @param pointList List of DestinationHistogram objects to be used as source of comparison
     * @param spotList  List of ParkingSpot objects to be sorted
     * @return Sorted List of ParkingSpot objects
     */
    private static List<ParkingSpot> sortSpotsByIndex(List<DestinationHistogram> pointList, List<ParkingSpot> spotList) {
        // Reorders spotList in place and returns that same list. Positions come from indexOfSpot,
        // which rescans pointList on every comparison.
        for (int i = 0; i < spotList.size(); i++) {
            for (int j = 1; j < spotList.size() - 1; j++) {
                int a = indexOfSpot(pointList, spotList.get(j - 1));
                int b = indexOfSpot(pointList, spotList.get(j));
                if (a > b) {
                    ParkingSpot swap = spotList.get(j - 1);
                    spotList.set(j - 1, spotList.get(j));
                    spotList.set(j, swap);
                }
            }
        }
        return spotList;
    }

    /**
     * Sort a given list of Point objects using their Index in a given List of DestinationHistogram objects
     *
     * @param pointList List of DestinationHistogram objects to be used as source of comparison
     * @param destList  List of Point objects to be sorted
     * @return Sorted List of Point objects
     */
    private static List<Point> sortPointsByIndex(List<DestinationHistogram> pointList, List<Point> destList) {
        // Reorders destList in place and returns that same list. Positions come from indexOfPoint,
        // which rescans pointList on every comparison.
        for (int i = 0; i < destList.size(); i++) {
            for (int j = 1; j < destList.size() - 1; j++) {
                int a = indexOfPoint(pointList, destList.get(j - 1));
                int b = indexOfPoint(pointList, destList.get(j));
                if (a > b) {
                    Point swap = destList.get(j - 1);
                    destList.set(j - 1, destList.get(j));
                    destList.set(j, swap);
                }
            }
        }
        return destList;
    }

    /**
     * Decode a string stored in STRING_DATA
     */
    private static String decodeString(int lengthBase, int valueBase, int positionBase) {
        // Builds a string of lengthBase + 7 characters. The first byte is 116 - valueBase, and
        // each later byte is the previous value plus 1 minus the next STRING_DATA byte, read from
        // index 101 - positionBase upward and truncated to a byte. The deprecated String(byte[],
        // int hibyte) constructor turns each byte into one char from 0 to 255, and interning means
        // repeated calls return the same instance.
        int outIndex = 0;
        int position = 100 - positionBase;
        int length = lengthBase + 7;
        byte[] data = STRING_DATA;
        int value = 116 - valueBase;
        byte[] out = new byte[length];
        int lastIndex = length - 1;
        if (data == null) {
            value = value + -position + 1;
        }
        while (true) {
            position++;
            out[outIndex] = (byte) value;
            if (outIndex == lastIndex) {
                return new String(out, 0).intern();
            }
            outIndex++;
            value = value + -data[position] + 1;
        }
    }
}
