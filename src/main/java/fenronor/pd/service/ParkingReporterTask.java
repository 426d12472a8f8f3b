package fenronor.pd.service;

import fenronor.pd.service.util.EncodingUtil;
import fenronor.pd.service.util.GeneralUtil;
import fenronor.pd.service.util.ServerClient;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Collects the values for one report and sends it from a background thread started by run(),
 * retrying on failure. Device id, version, type and OS are static and shared by every instance.
 * Instance fields are plain fields read by that thread, so set them before calling run(). Writes
 * made before Thread.start() are visible to the new thread.
 */
public class ParkingReporterTask {
    /**
     * Lookup table for decodeString. Each string is stored as a run of deltas starting at some
     * position. Several entries are also passed directly as numeric arguments, e.g.
     * encodedBytes[22] and encodedBytes[43]. Changing any byte can therefore alter more than one
     * decoded string or argument.
     */
    private static final byte[] encodedBytes = {107, 66, 25, -12, -61, -4, 56, -28, 6, 44, -13, -5, 7, 3, 4, 21, -7, 43, -18, -8,
            6, 24, 0, 8, 34, -31, 16, 5, -13, -19, 10, -15, 19, 1, 13, 22, -12, 9, 3, 28, -27, 25, -13, 17, 0, 7, 19,
            -11, -1, -40, -21, 1, 25, -5, 41, -31, 0, 21, -7, 2, 27, -5, 47, -38, 0, 13, 0, 61, -24, -31, -4, 5, 25, -7,
            17, 4, 57, 8, -55, 10, 1, 40, -15, -13, 61, -23, -39, 1, 41, -9, -7, 9, 52, -41, 6, 4, 42, -17, 10, -11,
            -24, 23, 1, 6, 3, 12, 23, -13, -5, 7, 3, 4, -11, -11, 13, 12, 7, -36, -11, -11, 13, 48, -28, 6, -12, 9, 23,
            4, -16, 66, -59, -3, 3, 42, -25, 55, -24, -23, -13, 25, 20, -12, -3, 0, 61, -66, 15, -9, 43, -25, 55, 11, 5,
            13, 12, 44, -72, 1, 15, 17, 46, -60, -1, 0, 9, 59, -71, 9, 17, 6, 7, 45, -29, -31, 0, 38, -31, 15, 17, 46,
            -27, -35, 3, 42, -25, 32, -15, 2, 14, 46, -34, -17, -9, 3, 14, 3, 13, 28, -21, 18, 9, -13, 21, -8, 60, -53,
            4, 6, -12, 9, 23, 4, -16, 66, -75, 20, 9, 3, 50, -68, 21, -11, 13, 8, 1, 13, 29, -18, -1, 7, 15, 46, -71,
            24, -6, 3, 10, 13, 42, -28, 6, -12, 9, 23, 4, -16, 66, -65, 4, -1, 23, 34, -31, 0, 21, -7, 2, 27, -5, -61,
            -4, 23, 20, -21, 6, 1, 18, 49, -54, 3, 10, -11, 15, 1, 13, 48, -68, 21, -11, 13, 8, 1, 13, 41, -43, 9, 23,
            -13, 17, 0, 7, 55, -61, 1, 1, 5, 25, -5, 6, 30, -15, 2, 14, 46, -39, -12, -1, 12, 41, -39, 1, 39, -15, 2,
            14, 30, -32, 60, -75, 14, 3, 13, 4, 4, 17, 5, 46, -68, 21, -18, 18, 14, -3, 0, 61, -53, 4, 6, -12, 9, 59,
            -38, 40, -12, 9, 3, 35, -29, 18, -2, -65, 4, 17, 5, 46, -71, 24, -6, 3, 10, 13, 31, -15, -13, 61, -72, 25,
            -12, 14, 52, -71, 24, -6, 3, 10, 13, 31, -29, 7, 13, 48, -56, 5, -11, 19, 12, 4, 46, -20, 6, -5, 53, -37, 9,
            -7, 23, 20, -3, 1, 10, 3, -27, -5, 21, -11, 4, -68, 21, -11, 13, -2, 60, -64, 17, -13, 61, -73, 13, 11, -9,
            42, -15, 2, 14, 46, -41, 6, 4, 33, -4, -5, 7, 8, 1, 13, -72, 8, 23, 1, 6, 3, 12, 44, -73, 8, 20, -7, 59,
            -27, -34, 6, 14, 1, 13, 27, -22, 17, -18, 44, -12, -7, 2, 19, 12, 4, -8, 60, -64, 3, 7, 13, 48, -39, -16, 2,
            48, -38, 0, 13, 0, 8, -1, 66, -70, 23, 3, 1, -6, 8, 60, -24, -31, -4, 5, 25, -7, 17, 4, 58, 7, -55, 10, 1,
            51, -28, 6, -9, 23, 4, -16, 66, -24, -31, -4, 5, 25, -7, 17, 4, 57, 8, -55, 10, 1, 51, -28, 6, -9, 23, 4,
            -16, 66, -11, -11, 13, 8, 1, 13, 41, -31, -4, 5, 25, -7, 17, 4, -65, 14, -8, 6, 24, 0, 8, 34, -31, 16, 5,
            -13, 65, -41, 6, 4, 55, -41, 6, 4, -24, -31, -4, 5, 25, -7, 17, 4, 58, 7, -55, 10, 1, 40, -15, -13, 61, -21,
            -28, -11, 17, -7, 19, -5, 1, 54, -31, 0, 21, -7, 2, 27, -5, 47, -38, 0, 13, 0, 61, -56, 9, -18, 66, -27, -3,
            3, 9, -15, -7, 59, -54, 7, -13, 6, 21, -7, -1, 50, -22, 1, 55, -40, -21, 1, 25, -5, 47, -39, 1, 39, -15, 2,
            14, 30, -32, 60, 20, 9, 3, -24, -31, -4, 5, 25, -7, 17, 4, 58, 7, -55, 10, 1, 40, -29, 7, 55, 14, -2, 71,
            -62, 20, -7, 2, 19, 12, 4, -8, 74, -59, 23, -1, 13, 0, 7, 60, -60, 14, -2, 55, -43, 21, -11, 23, -6, 0, 60,
            -70, 19, -8, 5, 25, -11, 4, 7, 60, -21, -47, 23, -7, 23, 0, 8, 34, -31, 0, 21, -7, 2, 27, -5, 53, -56, 5,
            -11, 19, 12, 4, 28, 2, 28, -71, 24, -6, 3, 10, 13, 23, -15, 2, 14, 46, -70, 3, 13, 32, -15, 2, 14, 46, 7,
            -2, 24, -7, -74, 23, -7, 5, 16, 0, 7, 55, -41, 6, 4, 33, -12, 9, 3, 46, -41, 6, 4, 9, 20, 4, 1, -54, 7, -11,
            9, 8, 14, -9, 21, -7, 59, 18, -54, 7, -11, 9, 8, 14, -9, 21, -7, 59, 19, -55, -3, 9, 10, -3, 0, 38, -15, 2,
            14, 46, -36, -11, -11, 13, 37, -15, -13, 61, -55, -3, 9, 10, -3, 0, 36, -9, -7, 59, -34, -17, -9, 55, -38,
            0, 13, 0, 8, -1, 66, -23, -39, 1, 39, -15, 2, 14, 46, -54, 7, -13, 6, 21, -7, -1, 50, -14, -17, 65, -39,
            -12, -7, 2, 23, -7, 33, -4, -4, 12, 31, -29, 18, -2, 52, -54, 7, -13, 6, 21, -7, -1, 62, -47, 23, 46, -7,
            19, 0, -2, 14, 77, -77, 20, -7, 2, 19, 12, 4, 75, -44, 19, -5, 7, 3, 4, -24, -31, -4, 5, 25, -7, 17, 4, 57,
            8, -55, 10, 1, 40, -29, 7, 55, -36, -11, -11, 13, 37, -29, 7, 13, 48, -41, 6, 4, 54, -12, -68, 21, -11, 13,
            8, 1, 13, 44, -41, 6, 57, -71, 5, 17, 3, 6, 41, -31, 0, 21, -7, 2, 27, -5, -21, -37, 17, -11, 11, 42, -31,
            0, 21, -7, 2, 27, -5, 47, -38, 0, 13, 0, 61};
    private static String deviceId;
    private static String versionId;
    private static String deviceType;
    private static String deviceOs;
    /**
     * Not final, yet it feeds the argument arithmetic of many decodeString calls. For example, 33
     * | 0x148 = 361. Changing it would shift every string that depends on it.
     */
    private static int decodeOffset = 33;
    private static long cpuTimeTotal = 0;
    private static long bytesTotal = 0;
    private static String parkedResult = "";
    private static String keepAliveResult = "";
    /**
     * Holds 0..99 and is only changed under lock in run(). It is seeded from preferences in
     * initializeReporter.
     */
    private static int requestCounter = 0;
    /**
     * Guards requestCounter, bytesTotal, cpuTimeTotal and the two result strings, which worker
     * threads and the static getters share.
     */
    private static Object lock = new Object();
    private static Context appContext;
    long lockTime = 0;
    double barometerStatus = 0;
    String desReport = "";
    String wifiStationaryReport = "";
    public Location AfterPark10minLocation = null;
    public Location AfterPark20minLocation = null;
    private int myLat = 0;
    private int myLong = 0;
    private int distance;
    private String topic;
    private String task;
    private String type;
    private String playServices;
    private int restarts;
    private float batteryUsePluggedIn, batteryUseScreenOff, batteryUseOnGsm;
    private int isAcc;
    private int isBluetooth;
    private int gpsOnFlag;
    private int netOn;
    private long workMode1, workMode2;
    private long stat1, stat2, stat3, stat4, stat5, stat6, stat7, stat8, stat9;
    private double gpsOnValue;
    private long installTime;
    private long cpuUser, cpuSystem, cpuIdle;
    private long sampleTime;
    private int parks;
    private int parkingPaymentState = 0;
    private long parkAppUsed;
    private long parkPhoneUsed;
    private long parkDuration;
    private String description;
    private String extraReport = null;
    private boolean wifiState;
    private long trafficInterval = 0;
    private long runStart;
    private long runTime;
    private long workMode3 = 0;
    /**
     * These initializers read the static appContext. initializeReporter must run before any
     * constructor, or construction throws NullPointerException. Each instance creates its own wake
     * lock and Wi-Fi lock.
     */
    PowerManager powerManager = (PowerManager) appContext.getSystemService(decodeString(encodedBytes[60] - 1, encodedBytes[12], decodeOffset | 0x2c4));
    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, decodeString(encodedBytes[30], encodedBytes[35], decodeOffset | 0x34a));
    WifiManager wifiManager = (WifiManager) appContext.getSystemService(decodeString(encodedBytes[60], encodedBytes[22], encodedBytes[22] | 0x27e));
    WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, decodeString(encodedBytes[15], encodedBytes[96], 337));
    List<TrafficStruct> trafficList = Collections.synchronizedList(new ArrayList<TrafficStruct>());
    List<LocationStruct> locationList = Collections.synchronizedList(new ArrayList<LocationStruct>());

    public static void initializeReporter(String myDeviceId, String myVersionId, Context context) {
        appContext = context;
        deviceId = myDeviceId;
        versionId = myVersionId;
        // Called once per process before any instance is built, because the instance initializers
        // depend on appContext.
        requestCounter = MobilityService.mPreferencesData.getInt(decodeString(encodedBytes[151], encodedBytes[809], encodedBytes[8]), 0);
    }

    public ParkingReporterTask(){}


    public void TaskUpdate
            (
                    String topic,
                    String task,
                    String type,
                    int distance,
                    int myLat,
                    int myLong,
                    long sampleTime,
                    String mDescription
            ) {
        this.myLat = myLat;
        this.myLong = myLong;
        this.topic = topic;
        this.task = task;
        this.distance = distance;
        this.type = type;
        this.sampleTime = sampleTime;
        description = mDescription;
    }

    void setStats(
            long stat1,
            long stat2,
            long stat3,
            long stat4,
            long stat5
    ) {
        this.stat1 = stat1;
        this.stat2 = stat2;
        this.stat3 = stat3;
        this.stat4 = stat4;
        this.stat5 = stat5;
    }

    void setMoreStats(
            long stat6,
            long stat7,
            long stat8,
            long stat9
    ) {
        this.stat6 = stat6;
        this.stat7 = stat7;
        this.stat8 = stat8;
        this.stat9 = stat9;
    }


    public void ParkDistance(Location d,Location e){
        AfterPark10minLocation = d;
        AfterPark20minLocation = e;

    }

    public void setTrafficInterval(long i) {
        this.trafficInterval = i;
    }

    public void setWifiState(boolean state) {
        this.wifiState = state;
    }

    public void setPlayServices(String playServices) {
        this.playServices = playServices;
    }

    public void setCpuUsage(long user, long system, long idle) {
        this.cpuUser = user;
        this.cpuSystem = system;
        this.cpuIdle = idle;
    }

    public void setParkingPaymentState(int parking_payment_state) {
        this.parkingPaymentState = parking_payment_state;
    }

    public void setLockTime(long lockTime) {
        this.lockTime = lockTime;
    }

    public void setBarometerStatus(double barometerStatus) {
        this.barometerStatus = barometerStatus;
    }

    public void WorkMode(long workMode1, long workMode2, long workMode3) {
        this.workMode1 = workMode1;
        this.workMode2 = workMode2;
        this.workMode3 = workMode3;
    }

    /**
     * Integer division truncates toward zero, so 2500 becomes 2.
     */
    public void TimeSinceInstallUpdate(long installTime) {
        this.installTime = installTime / 1000;
    }

    public void ParkAppUsed(long mParkAppUsed) {
        parkAppUsed = mParkAppUsed;
    }

    public void desReport(String mdesReport) {
        desReport = mdesReport;
    }

    public void ParkPhoneUsed(long mParkPhoneUsed) {
        parkPhoneUsed = mParkPhoneUsed;
    }

    public void ParkDuration(long mParkDuration) {
        parkDuration = mParkDuration;
    }

    /**
     * Moves the caller's entries into this reporter and then empties the caller's list. The
     * element objects themselves are shared, not copied.
     */
    public void setLocationData(List<LocationStruct> locationStructs){
        for(int i=0;i<locationStructs.size();i++)
            locationList.add(locationStructs.get(i));
        locationStructs.clear();
    }
    /**
     * Same drain-and-clear contract as setLocationData, applied to traffic samples.
     */
    public void TrafficUpdate(List<TrafficStruct> trafficStructs){
        for(int i=0;i<trafficStructs.size();i++)
            trafficList.add(trafficStructs.get(i));
        trafficStructs.clear();
    }
    public void RunTimeUpdate(long mRunTime) {
        runTime = mRunTime;
    }

    public void MyLatUpdate(int myLat) {
        this.myLat = myLat;
    }

    public void MyLongUpdate(int myLong) {
        this.myLong = myLong;
    }

    public void DistanceUpdate(int distance) {
        this.distance = distance;
    }

    /**
     * This is an instance method, but it writes the static value used by every reporter.
     */
    public void VersionIDUpdate(String versionId) {
        ParkingReporterTask.versionId = versionId;
    }

    /**
     * Also writes the shared static device id.
     */
    public void DeviceIdUpdate(String deviceId) {
        ParkingReporterTask.deviceId = deviceId;
    }

    public void TopicUpdate(String topic) {
        this.topic = topic;
    }

    public void TaskUpdate(String task) {
        this.task = task;
    }

    public void TypeUpdate(String type) {
        this.type = type;
    }

    public void RestartsUpdate(int restarts) {
        this.restarts = restarts;
    }

    public void BatteryUseUpdate(float bPluggedIn, float bScreenOff, float bOnGsm) {
        this.batteryUsePluggedIn = bPluggedIn;
        this.batteryUseScreenOff = bScreenOff;
        this.batteryUseOnGsm = bOnGsm;
    }

    public static void DeviceTypeUpdate(String deviceType) {
        ParkingReporterTask.deviceType = deviceType;
    }

    public static void DeviceOSUpdate(String deviceOs) {
        ParkingReporterTask.deviceOs = deviceOs;
    }

    public void IsAccUpdate(int isAcc) {
        this.isAcc = isAcc;
    }

    public void IsbToothUpdate(int isBluetooth) {
        this.isBluetooth = isBluetooth;
    }

    /**
     * Overloaded with GpsOnUpdate(int). An int argument selects the flag version, so pass a float
     * (e.g. 1f) to set gpsOnValue.
     */
    public void GpsOnUpdate(float GpsOnValue) {
        this.gpsOnValue = GpsOnValue;
    }

    public void GpsOnUpdate(int GpsOnFlag) {
        this.gpsOnFlag = GpsOnFlag;
    }

    public void NetOnUpdate(int NetOn) {
        this.netOn = NetOn;
    }

    public void ParksUpdate(int parks) {
        this.parks = parks;
    }

    /**
     * Inner, non-static class: creating one needs an enclosing ParkingReporterTask instance.
     */
    public class TrafficStruct {
        public int mMyLong;
        public int mMyLat;
        public double mSpeed;
        public float mAccuracy;
        public float mBearing;
        public long SampleTime;
        public String myTime;
    }

    public class LocationStruct {
        public int mLat;
        public int mLong;
        public int mAccuracy;
        public long mSampleTime;

        /**
         * Field-by-field copy of the four values. The source must be non-null.
         */
        public LocationStruct(LocationStruct struct) {
            this.mLat = struct.mLat;
            this.mLong = struct.mLong;
            this.mAccuracy = struct.mAccuracy;
            this.mSampleTime = struct.mSampleTime;
        }

        public LocationStruct() {
        }
    }
    /**
     * Builds the full request URL for one send attempt. All four branches begin with the same
     * topic, task, device id and version prefix. Every branch except the first appends index.
     * Queued traffic and location samples stay queued until run() gets a response, so a retry that
     * calls this again sends them again.
     */
    private String buildReport(String type, int index) {
        final String URL = decodeString(encodedBytes[22], encodedBytes[12], 658);
        String postData = "";
        // Taken once, so every timestamp field in one report agrees. Timestamp.toString() uses
        // local time in the form yyyy-mm-dd hh:mm:ss.fffffffff.
        Timestamp tsp = new Timestamp(System.currentTimeMillis());

        // This branch sends battery, CPU, stats and country fields.
        if (type.equals(decodeString(encodedBytes[35], encodedBytes[9], 384))) {
            postData = decodeString(encodedBytes[2], encodedBytes[13], encodedBytes[13] | 0x90) + topic +
                    decodeString(encodedBytes[2], 81, decodeOffset | 0x148) + task
                    + decodeString(encodedBytes[2], 81, decodeOffset | 0x196) + deviceId
                    + decodeString(encodedBytes[35], 81, decodeOffset | 0x2c8) + versionId
                    + decodeString(encodedBytes[21], 81, 331) + String.valueOf(distance)
                    + decodeString(encodedBytes[60] - 1, 81, 408) + String.valueOf(myLat)
                    + decodeString(encodedBytes[2], 81, 463) + String.valueOf(myLong)
                    + decodeString(encodedBytes[35], 81, 733) + String.valueOf(runTime)
                    + decodeString(encodedBytes[15], 81, 688) + String.valueOf(restarts)
                    + decodeString(encodedBytes[32], 81, 864) + String.valueOf(batteryUsePluggedIn)
                    + decodeString(encodedBytes[32], 81, 612) + String.valueOf(batteryUseScreenOff)
                    + decodeString(encodedBytes[32], 81, 838) + String.valueOf(batteryUseOnGsm)
                    + decodeString(encodedBytes[101], 81, 605) + String.valueOf(gpsOnValue)
                    + decodeString(encodedBytes[199], 81, 288) + String.valueOf(installTime)
                    + decodeString(encodedBytes[101], 81, 377) + deviceType
                    + decodeString(encodedBytes[15], 81, 713) + deviceOs
                    + decodeString(encodedBytes[21], 81, encodedBytes[22]) + String.valueOf(isAcc)
                    + decodeString(encodedBytes[15], 81, 255) + String.valueOf(isBluetooth)
                    + decodeString(encodedBytes[21], 81, 126) + String.valueOf(gpsOnFlag)
                    + decodeString(encodedBytes[21], 81, 141) + String.valueOf(netOn)
                    + decodeString(encodedBytes[21], 81, 402) + String.valueOf(parks)
                    + decodeString(encodedBytes[35], 81, decodeOffset | 0x18e) + String.valueOf(trafficInterval)
                    + decodeString(encodedBytes[2], 81, 210) + String.valueOf(wifiState)
                    + decodeString(encodedBytes[151], 81, 444) + playServices
                    + decodeString(encodedBytes[15], 81, 314) + String.valueOf(workMode1)
                    + decodeString(encodedBytes[43], encodedBytes[43] | 0x40, decodeOffset | 0x388) + String.valueOf(workMode2)
                    + decodeString(encodedBytes[199], 81, 243) + String.valueOf(workMode3)
                    + decodeString(encodedBytes[32], 81, 790) + tsp.toString()
                    + decodeString(encodedBytes[15], 81, 412) + String.valueOf(System.currentTimeMillis() / 1000)
                    + decodeString(encodedBytes[35], 81, 830) + String.valueOf(stat1)
                    + decodeString(encodedBytes[15], 81, decodeOffset << 2) + String.valueOf(stat2)
                    + decodeString(encodedBytes[146], 81, 849) + String.valueOf(stat3)
                    + decodeString(encodedBytes[146], 81, 186) + String.valueOf(stat4)
                    + decodeString(encodedBytes[140], 81, 176) + String.valueOf(stat5)
                    + decodeString(encodedBytes[188], 81, decodeOffset | 0x298) + String.valueOf(stat6)
                    + decodeString(encodedBytes[151], 81, encodedBytes[171]) + String.valueOf(stat7)
                    + decodeString(encodedBytes[151], 81, 950) + String.valueOf(stat8)
                    + decodeString(encodedBytes[23], 81, 579) + String.valueOf(stat9)
                    + decodeString(encodedBytes[32], 81, 468) + MobilityService.sim_Country
                    + decodeString(encodedBytes[32], 81, decodeOffset | 0x312) + MobilityService.network_COUNTRY
                    + decodeString(encodedBytes[26], encodedBytes[26] | 0x41, 300) + cpuUser
                    + decodeString(encodedBytes[146], 81, decodeOffset | 0x24e) + cpuSystem
                    + decodeString(encodedBytes[35], 81, 81) + cpuIdle;
            // Exactly one of two constants is appended, depending on whether a pressure sensor
            // exists. Nothing is appended when getSystemService returns null.
            SensorManager mSensorManager = (SensorManager) appContext.getSystemService(decodeString(encodedBytes[2], encodedBytes[14], 392));
            if (mSensorManager != null) {
                if (mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null)
                    postData += decodeString(encodedBytes[32], 81, 768);
                else
                    postData += decodeString(encodedBytes[32], 81, 779);
            }
        } else if (type.equals(decodeString(encodedBytes[199], encodedBytes[346], 96))){
            // This branch sends batched traffic samples.
            postData = decodeString(encodedBytes[2], encodedBytes[13], encodedBytes[13] | 0x90) + topic +
                    decodeString(encodedBytes[2], 81, decodeOffset | 0x148) + task
                    + decodeString(encodedBytes[2], 81, decodeOffset | 0x196) + deviceId
                    + decodeString(encodedBytes[35], 81, decodeOffset | 0x2c8) + versionId  +
                    decodeString(encodedBytes[140], 81, decodeOffset | 0x308)
                    + description + decodeString(encodedBytes[15], 81, 412) + String.valueOf(System.currentTimeMillis() / 1000);
            // Builds six parallel columns: element 0 starts each one and later elements are joined
            // with the same separator, so position k in every column belongs to sample k. Entries
            // must be non-null, since nothing in this branch catches an exception.
            if(trafficList.size()>0){
                    String accuracies=trafficList.get(0).mAccuracy + "";
                    String speeds=trafficList.get(0).mSpeed + "";
                    String bearings=trafficList.get(0).mBearing + "";
                    String lats=trafficList.get(0).mMyLat+ "";
                    String longs=trafficList.get(0).mMyLong+ "";
                    String times=trafficList.get(0).myTime;
                    for(int i=1;i<trafficList.size();i++){
                        accuracies=accuracies+decodeString(encodedBytes[299], encodedBytes[21], encodedBytes[21] | 0x66)+trafficList.get(i).mAccuracy;
                        speeds=speeds+decodeString(encodedBytes[299], encodedBytes[21], encodedBytes[21] | 0x66)+trafficList.get(i).mSpeed;
                        bearings=bearings+decodeString(encodedBytes[299], encodedBytes[21], encodedBytes[21] | 0x66)+trafficList.get(i).mBearing;
                        lats=lats+decodeString(encodedBytes[299], encodedBytes[21], encodedBytes[21] | 0x66)+String.valueOf(trafficList.get(i).mMyLat);
                        longs=longs+decodeString(encodedBytes[299], encodedBytes[21], encodedBytes[21] | 0x66)+String.valueOf(trafficList.get(i).mMyLong);
                        times=times+decodeString(encodedBytes[299], encodedBytes[21], encodedBytes[21] | 0x66)+trafficList.get(i).myTime;
                    }
                    postData=postData+decodeString(encodedBytes[15], 81, 201) + accuracies;
                    postData=postData+decodeString(encodedBytes[21], 81, 162) + speeds;
                    postData=postData+decodeString(encodedBytes[35], 81, 264) + bearings;
                    postData=postData+decodeString(encodedBytes[60] - 1, 81, 408) + lats;
                    postData=postData+decodeString(encodedBytes[2], 81, 463) + longs;
                    postData=postData+decodeString(encodedBytes[32], 81, 790) + times;
            }
            postData=postData+decodeString(encodedBytes[43], encodedBytes[43] | 0x40, 542) + index;
        }else if (type.equals(decodeString(encodedBytes[26], encodedBytes[311], 528))){
            // This branch sends a park event with the optional after-park locations.
            postData = decodeString(encodedBytes[2], encodedBytes[13], encodedBytes[13] | 0x90) + topic +
                    decodeString(encodedBytes[2], 81, decodeOffset | 0x148) + task
                    + decodeString(encodedBytes[2], 81, decodeOffset | 0x196) + deviceId
                    + decodeString(encodedBytes[35], 81, decodeOffset | 0x2c8) + versionId +
                    decodeString(encodedBytes[140], 81, decodeOffset | 0x308) + description +
                    decodeString(encodedBytes[32], 81, 790)
                    + tsp.toString()
                    + decodeString(encodedBytes[35], 81, decodeOffset | 0x300) + String.valueOf(myLat)
                    + decodeString(encodedBytes[15], 81, 912) + String.valueOf(myLong)
                    + decodeString(encodedBytes[43], encodedBytes[43] | 0x40, encodedBytes[43] | 0x40 | 0x20) + sampleTime +
                    decodeString(encodedBytes[188], 81, 272) + parkDuration +
                    decodeString(encodedBytes[35], 81, 323) + String.valueOf(parkingPaymentState);
            Calendar calendar = Calendar.getInstance();
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). HOUR_OF_DAY runs from 0 to 23.
            // Both use the device's default time zone.
            int int_dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            postData += decodeString(encodedBytes[60] - 1, 81, 601) + int_dayOfWeek;
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            postData += decodeString(encodedBytes[2], 81, 157) + hour;

            if (AfterPark10minLocation != null) {
                // Degrees are scaled to an int and truncated toward zero, e.g. 34.7818069 becomes
                // 34781806. Longitude at ±180 gives ±180000000, which fits in an int. Accuracy is
                // also truncated.
                postData += decodeString(encodedBytes[34], 81, 562) + (int) (AfterPark10minLocation.getLatitude() * 1E6);
                postData += decodeString(encodedBytes[34], 81, 641) + (int) (AfterPark10minLocation.getLongitude() * 1E6);
                postData += decodeString(encodedBytes[37], 81, 486) + (int) AfterPark10minLocation.getAccuracy();
            }
            // Each after-park location is optional. A null one adds no fields.
            if (AfterPark20minLocation != null) {
                postData += decodeString(encodedBytes[34], 81, -encodedBytes[412]) + (int) (AfterPark20minLocation.getLatitude() * 1E6);
                postData += decodeString(encodedBytes[34], 81, 895) + (int) (AfterPark20minLocation.getLongitude() * 1E6);
                postData += decodeString(encodedBytes[37], 81, 507) + (int) AfterPark20minLocation.getAccuracy();
            }
            postData=postData+decodeString(encodedBytes[43], encodedBytes[43] | 0x40, 542) + index;

        }else {
            // Generic branch. The fields after the common part depend on which type constant
            // matches below.
            postData = decodeString(encodedBytes[2], encodedBytes[13], encodedBytes[13] | 0x90) + topic +
                    decodeString(encodedBytes[2], 81, decodeOffset | 0x148) + task
                    + decodeString(encodedBytes[2], 81, decodeOffset | 0x196) + deviceId
                    + decodeString(encodedBytes[35], 81, decodeOffset | 0x2c8) + versionId
                    + decodeString(encodedBytes[21], 81, 331) + distance +
                    decodeString(encodedBytes[2], 81, 152) + this.type
                    + decodeString(encodedBytes[101], 81, 479) + sampleTime
                    + decodeString(encodedBytes[140], 81, decodeOffset | 0x308) + description +
                    decodeString(encodedBytes[32], 81, 926)
                    + parkAppUsed + decodeString(encodedBytes[43], encodedBytes[43] | 0x40, encodedBytes[43] | 0x40 | 0x86) + parkPhoneUsed
                    + decodeString(encodedBytes[188], 81, 272) + parkDuration +
                    decodeString(encodedBytes[60] - 1, 81, 408) + String.valueOf(myLat)
                    + decodeString(encodedBytes[2], 81, 463) + String.valueOf(myLong)
                    + decodeString(encodedBytes[32], 81, 790) + tsp.toString()
                    + decodeString(encodedBytes[43], encodedBytes[43] | 0x40, 542) + index +
                    decodeString(encodedBytes[2], 81, 346) + String.valueOf(workMode1)
                    + decodeString(encodedBytes[43], encodedBytes[43] | 0x40, decodeOffset | 0x388) + String.valueOf(workMode2)
                    + decodeString(encodedBytes[199], 81, 243) + String.valueOf(workMode3)
                    + decodeString(encodedBytes[15], 81, 412) + String.valueOf(System.currentTimeMillis() / 1000)
                    + decodeString(encodedBytes[35], 81, 323) + String.valueOf(parkingPaymentState);

            // Each check compares against a different constant, so at most one suffix code is
            // added. Only this type and the wifi type at line 511 also prepend a stored report
            // string.
            if (type.equals(decodeString(encodedBytes[2], encodedBytes[503], 397)))
                postData += desReport + decodeString(encodedBytes[35], 81, 168) + "0";

            if (type.equals(decodeString(encodedBytes[101], encodedBytes[591], decodeOffset | 0x20a)))
                postData += decodeString(encodedBytes[35], 81, 168) + "1";

            if (type.equals(decodeString(encodedBytes[2], encodedBytes[591], 921)))
                postData += decodeString(encodedBytes[35], 81, 168) + "2";

            if (type.equals(decodeString(encodedBytes[101], encodedBytes[591], 89)))
                postData += decodeString(encodedBytes[35], 81, 168) + "4";

            if (type.equals(decodeString(encodedBytes[140], encodedBytes[591], decodeOffset | 0x184)))
                postData += decodeString(encodedBytes[35], 81, 168) + "5";

            if (type.equals(decodeString(encodedBytes[2], encodedBytes[311], encodedBytes[0] + 1)))
                postData += decodeString(encodedBytes[35], 81, 168) + "6";

            if (type.equals(decodeString(encodedBytes[146], encodedBytes[591], decodeOffset | 0x2d0)))
                postData += decodeString(encodedBytes[35], 81, 168) + "7";

            if (type.equals(decodeString(encodedBytes[30], encodedBytes[17], encodedBytes[2])))
                postData += wifiStationaryReport + decodeString(encodedBytes[35], 81, 168) + "8";

            Calendar calendar = Calendar.getInstance();
            int int_dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            postData += decodeString(encodedBytes[60] - 1, 81, 601) + int_dayOfWeek;
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            postData += decodeString(encodedBytes[2], 81, 157) + hour;
            // Only this type also carries the after-park locations and the queued location
            // samples.
            if (type.equals(decodeString(encodedBytes[2], encodedBytes[503], 397))) {
                if (AfterPark10minLocation != null) {
                    postData += decodeString(encodedBytes[34], 81, 562) + (int) (AfterPark10minLocation.getLatitude() * 1E6);
                    postData += decodeString(encodedBytes[34], 81, 641) + (int) (AfterPark10minLocation.getLongitude() * 1E6);
                    postData += decodeString(encodedBytes[37], 81, 486) + (int) AfterPark10minLocation.getAccuracy();
                }
                if (AfterPark20minLocation != null) {
                    postData += decodeString(encodedBytes[34], 81, -encodedBytes[412]) + (int) (AfterPark20minLocation.getLatitude() * 1E6);
                    postData += decodeString(encodedBytes[34], 81, 895) + (int) (AfterPark20minLocation.getLongitude() * 1E6);
                    postData += decodeString(encodedBytes[37], 81, 507) + (int) AfterPark20minLocation.getAccuracy();
                }
                // Element 0 is read without a null check, while later null entries are skipped.
                // Any exception abandons the remaining columns, but index is still appended after
                // the catch.
                try{
                    if(locationList.size()>0){
                        String lats=locationList.get(0).mLat+"";
                        String longs=locationList.get(0).mLong+"";
                        String accuracies=locationList.get(0).mAccuracy+"";
                        String sampleTimes=locationList.get(0).mSampleTime+"";
                        for(int  i =1;i<locationList.size();i++){
                            if(locationList.get(i)!=null){
                                lats=lats+decodeString(encodedBytes[299], encodedBytes[21], encodedBytes[21] | 0x66)+String.valueOf(locationList.get(i).mLat);
                                longs=longs+decodeString(encodedBytes[299], encodedBytes[21], encodedBytes[21] | 0x66)+String.valueOf(locationList.get(i).mLong);
                                accuracies=accuracies+decodeString(encodedBytes[299], encodedBytes[21], encodedBytes[21] | 0x66)+locationList.get(i).mAccuracy;
                                sampleTimes=sampleTimes+decodeString(encodedBytes[299], encodedBytes[21], encodedBytes[21] | 0x66)+locationList.get(i).mSampleTime;
                            }
                        }
                        postData=postData+ decodeString(encodedBytes[140], 81, 351) + lats;
                        postData=postData+decodeString(encodedBytes[32], 81, 366) + longs;
                        postData=postData+decodeString(encodedBytes[146], 81, 228) + accuracies;
                        postData=postData+decodeString(encodedBytes[32], 81, 722) + sampleTimes;
                    }
                }catch (Exception e){}
                postData=postData+decodeString(encodedBytes[43], encodedBytes[43] | 0x40, 542) + index;
            }
        }

        // Logs the unencoded data. Only the returned URL goes through EncodingUtil.
        NotificationLogManager.getInstance().log(ServiceLoggingSettings.LogType.SERVER_NOTIFICATIONS, type, URL + postData);
        // Only postData is encoded, and the URL prefix is kept as is.
        return URL + EncodingUtil.encodeString(postData);
    }

    /**
     * Acquires the locks on the calling thread. The worker thread releases them in its finally
     * block.
     */
    public void run(final Context context) {
        runStart = SystemClock.elapsedRealtime();
        // Wake locks are reference-counted by default, so acquiring only when not held avoids
        // needing a second release.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }

        (new Thread(new Runnable() {
            private static final byte[] localBytes = {37, 107, -121, 12, -20, -12, 0, -4, -3, 14, -14, 36, -25, -15, -1, 17, -7,
                    1, 27, -38, 9, -2, -20, -31, 16, -6, -1, -4, 5, 16, -20, -12, 0, -4, -3, -18, -18, 6, 5, 0, -36, 11,
                    1, -20, 10, -7, 0, 27, -20, -12, 0, -4, -3, -27, -1, -12, 46, -44, 2, -14, 16, -46, 12, -7, -9, 7,
                    22, 11};
            private static int localSeed = 235;

            public void run() {
                String response = "";
                int localCounter, total, totalBytes = 0;
                try {
                    GeneralUtil.WaitForDataConnection(appContext, 90000);
                    // Increment and read together under the lock so that concurrent runs get
                    // distinct counters. After 99 the counter wraps to 0.
                    synchronized (lock) {
                        requestCounter++;
                        if (requestCounter > 99)
                            requestCounter = 0;
                        localCounter = requestCounter;
                        total = 0;

                    }
                    while (total < 10) {
                        // Packs the request id into one number: counter in the units and tens,
                        // attempt (0..9) in the hundreds, exception code in the thousands. For
                        // example, counter 37, third attempt and code 1 give 37 + 200 + 1000 =
                        // 1237.
                        String report = buildReport(type, localCounter + total * 100 + 1000 * ServerClient.mExceptionCode);
                        if (report == null)
                            break;
                        totalBytes = report.length();
                        // Picks the server call by type. The last two paths differ only in the
                        // boolean argument.
                        if (type.equals(decodeLocalString(localBytes[44], localBytes[44] - 2, localBytes[41])))
                            response = ServerClient.getDataFromServerSingle(ServerClient.KEEP_ALIVE_ADDR, report, decodeLocalString(localBytes[6], localBytes[6], localBytes[3]), 30000);
                        else if (type.equals(decodeLocalString(localBytes[41], localBytes[66] - 1, localBytes[37])))
                            response = ServerClient.getDataFromServerSingle(ServerClient.TRAFFIC_SERVER_ADDR, report, decodeLocalString(localBytes[6], localBytes[6], localBytes[3]), 30000);
                        else if (!(type.equals(decodeLocalString(19, -localBytes[19], localBytes[65]))))
                            response = ServerClient.getDataFromServerSingle(report, decodeLocalString(localBytes[6], localBytes[6], localBytes[3]), 30000, true);
                        else
                            response = ServerClient.getDataFromServerSingle(report, decodeLocalString(localBytes[6], localBytes[6], localBytes[3]), 30000, false);
                        // Any non-null response counts as success, whatever its content. Only then
                        // are the queued samples that the report carried dropped.
                        if (response != null) {
                            trafficList.clear();
                            locationList.clear();
                            break;
                        }
                        // The pause also follows the tenth failure, so a run where every attempt
                        // fails sleeps 100 s in total.
                        SystemClock.sleep(10000);
                        total++;
                        // Counts failed attempts only.
                        MobilityService.mTotalTrials++;
                    }
                    synchronized (lock) {
                        // Adds the length of the last report built, not the sum over all attempts.
                        bytesTotal += totalBytes;
                    }
                    MobilityService.WriteIntToPreferences(decodeLocalString(localBytes[15], localBytes[15] | 0x28, localBytes[6]), localCounter);

                    if (type.equals(decodeLocalString(-localBytes[13], localBytes[18] - 1, localBytes[9]))) {
                        synchronized (lock) {
                            // Stored before startMainLoop is called. After ten failures, response
                            // is null and the string ends in "null".
                            parkedResult = type + decodeLocalString(30, localBytes[66] - 1, localBytes[66] - 3) + response;
                        }
                        MobilityService.startMainLoop(9);
                    } else if (type.equals(decodeLocalString(localBytes[44], localBytes[44] - 2, localBytes[41]))) {
                        synchronized (lock) {
                            keepAliveResult = type + decodeLocalString(30, localBytes[66] - 1, localBytes[66] - 3) + response;
                        }
                        MobilityService.startMainLoop(9);
                    }
                } finally {
                    if (wifiLock.isHeld())
                        wifiLock.release();
                    if (wakeLock.isHeld())
                        wakeLock.release();
                }
                synchronized (lock) {
                    // Measures elapsed real time since run() began, including the data-connection
                    // wait and retry sleeps. This runs only when the try block completes normally.
                    cpuTimeTotal += SystemClock.elapsedRealtime() - runStart;
                }
            }

            // Decodes an obfuscated string from this runnable's own lookup table.
            private static String decodeLocalString(int valueSeed, int indexSeed, int lengthSeed) {
                // Output length is 20 - lengthSeed, and the first byte is valueSeed + 65. Each
                // further byte is the previous value minus (localBytes[index] + 1), with the first
                // read at 61 - indexSeed. All reads must stay within localBytes.
                int index = 60 - indexSeed;
                int position = 0;
                int value = valueSeed + 65;
                byte[] table = localBytes;
                int length = 20 - lengthSeed;
                byte[] data = new byte[length];
                int last = length - 1;
                if (table == null) {
                    value = value + -last - 1;
                }
                while (true) {
                    data[position] = (byte) value;
                    if (position == last) {
                        return new String(data, 0).intern();
                    }
                    index++;
                    position++;
                    value = value + -table[index] - 1;
                }
            }
        })).start();
    }

    /**
     * Read-and-clear. It returns "" before the first parked report, and null on a second call
     * until a new result is stored.
     */
    public static String getParkedResult() {
        String res;
        synchronized (lock) {
            res = parkedResult;
            parkedResult = null;
        }
        return res;
    }

    /**
     * Same read-and-clear contract as getParkedResult.
     */
    public static String getKeepAliveResult() {
        String res;
        synchronized (lock) {
            res = keepAliveResult;
            keepAliveResult = null;
        }
        return res;
    }

    /**
     * Returns the accumulated total and resets it to zero in one locked step, so each millisecond
     * is reported once.
     */
    public static Long getCpuTime() {
        Long res = 0L;
        synchronized (lock) {
            res = cpuTimeTotal;
            cpuTimeTotal = 0;
        }
        return res;
    }

    /**
     * Same read-and-reset contract as getCpuTime.
     */
    public static Long getBytes() {
        Long res = 0L;
        synchronized (lock) {
            res = bytesTotal;
            bytesTotal = 0;
        }
        return res;
    }

    public void setmDeviceId(String myDeviceId) {
        deviceId = myDeviceId;
    }

    public void setmWifiStationaryReport(String wifiStationaryReport) {
        this.wifiStationaryReport = wifiStationaryReport;
    }

    // Decodes an obfuscated string from the class lookup table.
    private static String decodeString(int lengthSeed, int valueSeed, int indexSeed) {
        // Output length is 31 - lengthSeed, so lengthSeed must be below 31. The first byte is 119
        // - valueSeed, e.g. valueSeed 54 gives 65. Each further byte is the previous value minus
        // encodedBytes[index] plus 6, starting at index indexSeed + 4. The int is cast to a byte,
        // keeping the low 8 bits. new String(data, 0) then maps each byte b to char (b & 0xFF).
        // intern() makes equal results share one instance.
        int value = 119 - valueSeed;
        int index = indexSeed + 4;
        int length = 31 - lengthSeed;
        int position = 0;
        byte[] table = encodedBytes;
        byte[] data = new byte[length];
        int last = length - 1;
        if (table == null) {
            value = last + -index++ + 6;
        }
        while (true) {
            data[position] = (byte) value;
            if (position++ == last) {
                return new String(data, 0).intern();
            }
            byte step = table[index];
            index++;
            value = value + -step + 6;
        }
    }
}
