/*
 * Keeps a singleton that turns parking events into location clusters, each holding a weekly visit
 * histogram, and answers destination-prediction queries. When the persisted store is empty,
 * loadHistory fetches the device's event log from the server, parseHistory feeds each parking
 * record to addPoint to build an in-memory list, and saveHistograms writes that list out. Live
 * events go through addParkingEvent, which clusters against the persisted spots rather than the
 * in-memory list. Both prediction methods reload history if the store is empty, then delegate to
 * DestinationPrediction.
 */
package fenronor.pd.service.destination;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.persistency.DestinationPersistency;
import fenronor.pd.service.util.EncodingUtil;
import fenronor.pd.service.util.GeneralUtil;
import fenronor.pd.service.util.Point;
import fenronor.pd.service.util.PointAndOrig;
import fenronor.pd.service.util.PredictedCluster;
import fenronor.pd.service.util.ServerClient;

import android.content.Context;
import android.util.Log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Main entry point for destination prediction module. Provides predictions and updates to the histograms DB.
 */
public class DestinationCalc {
	////////////////////////////// Const parameters /////////////////////////
	public final int CLUSTER_LEVEL = 1000;
    /**
     * Share of the old center kept when a new point joins a cluster: with 0.9, each merged point
     * pulls the center 10% of the way toward itself.
     */
    private final double decayFactor = 0.9;
	//////////////////////////////////////////////////////////

	private static DestinationCalc instance = null;
	private String userId = null;
	/**
	 * Only assigned inside loadHistory, so this list exists only after a history load; entry j
	 * lines up with entry j of getHistogramPoints().
	 */
	private List<DestinationHistogram> histograms; //in-memory copy of all histograms

	/**
	 * History is fetched only when the persisted store is empty, so a start with stored data makes
	 * no server call here.
	 */
	private DestinationCalc(String deviceId, Context context)
	{
		userId = deviceId;
        if(DestinationPersistency.getInstance(context).isEmpty())
            loadHistory(deviceId,context);
	}

	/**
	 * The first call fixes userId and the initial load; deviceId and context passed on later calls
	 * are ignored.
	 */
	public static DestinationCalc getInstance(String deviceId, Context context)
	{
		if(instance == null)
			instance = new DestinationCalc(deviceId, context);
		return instance;
	}

	/***
	 * Upon init, try to get the history from the server and calculate histograms for it
	 * @param deviceId
	 * @param context
	 */
	private void loadHistory(String deviceId, Context context)
	{
		// A fresh list per load keeps saveHistograms from writing histograms left over from an
		// earlier load.
		histograms = new ArrayList<DestinationHistogram>();

		String historyData = getParkingHistory(deviceId);
		// A null response is treated as "no history": nothing is parsed or saved, and the store
		// stays empty, so later prediction calls try to load again.
		if(historyData != null)
		{
			parseHistory(historyData);
			saveHistograms(context);
		}
		else
		{
			if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
				Log.i(decodeString(stringTable[37], 22, stringTable[128]), decodeString(stringTable[15] + 1, decodeSeed & 0x2f, decodeSeed & 0x2f));
		}
	}

	/***
	 * Fetches the client's parking event log from the server.
	 * @param deviceId
	 * @return Event log
	 */
	public String getParkingHistory(String deviceId)
	{
		if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
			Log.i(decodeString(stringTable[37], 22, stringTable[128]), decodeString(-stringTable[79], 164, stringTable[171] - 1));

		String urlString = decodeString(stringTable[7], decodeSeed & 0x140, stringTable[71]);

		// The device id gets a fixed prefix and is trimmed before encoding, so stray surrounding
		// spaces do not reach the URL.
		deviceId = (decodeString(stringTable[161] - 1, stringTable[54], stringTable[54]) + deviceId).trim();
		urlString += EncodingUtil.encodeString(deviceId);

		// Runs after encoding, so any space left in the finished URL, from the base or the
		// encoder, becomes an underscore.
		urlString = urlString.replace(' ', '_');
		
		String response = ServerClient.getDataFromServer(urlString, decodeString(stringTable[23], stringTable[23] | 0x81, stringTable[128]), 45000, true);
		
		return response;
	}

	/***
	 * Parses the event log and adds the points to histograms DB(in memory)
	 * @param parkingDataString
	 */
	private void parseHistory(String parkingDataString)
	{
		if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
			Log.i(decodeString(stringTable[37], 22, stringTable[128]), decodeString(-stringTable[79], stringTable[2] - 1, 37));

		//split response to strings, each containing details of a point in parking events log (lat, lon, parking flag)
		String[] parkingData = parkingDataString.split(decodeString(-stringTable[86], 37, 26));
		// Starts at 1, so the first segment of the response is never read as a record.
		for(int i=1; i < parkingData.length; i++)
		{
			String[] parkingItem = parkingData[i].split(decodeString(-stringTable[86], stringTable[20], stringTable[20] | 0x18));
			// Coordinates arrive as integers scaled by 1E6; a non-numeric field throws
			// NumberFormatException and stops the whole parse.
			int lat =Integer.parseInt(parkingItem[0]);
			int lon = Integer.parseInt(parkingItem[1]);
			String status = parkingItem[2];
			// With only three fields the record is stamped with the current time, so its hour
			// bucket reflects when the load ran.
			Timestamp ts = new Timestamp(System.currentTimeMillis()); //default
			if(parkingItem.length >= 4)
				ts = Timestamp.valueOf(parkingItem[3]);
			// Records with any other status are skipped and add nothing.
			if(status.equals(decodeString(28, 169, 37)))
				addPoint(lat, lon, ts);
		}
	}

	/***
	 * Adds data from one point to the histograms database in memory
	 * @param lat
	 * @param lon
	 * @param time
	 */
	private void addPoint(int lat, int lon, Timestamp time)
	{
		// Compared against whatever distance GeneralUtil.getAbsDistance returns for two points.
		double clusteringRadiusInKm = CLUSTER_LEVEL;

		// Example: lat 32085300 becomes 32.0853.
		double lat_d = lat/(1E6);
		double lon_d = lon/(1E6);
		Point p = new Point(lat_d,lon_d);
		List<Point> centroids = getHistogramPoints();

		//find the closest hist
		double mindist = Double.MAX_VALUE;
		int index=-1;
		for(int j=0; j<centroids.size(); j++)
		{
			double dist = GeneralUtil.getAbsDistance(p,centroids.get(j));
			if(dist<mindist)
			{
				index=j;
				mindist=dist;
			}
		}
		
		// With no histograms yet, mindist stays Double.MAX_VALUE, so the first point always starts
		// a new cluster and index -1 is never used.
		if(mindist>clusteringRadiusInKm) //new histogram
		{
			DestinationHistogram tmp = new DestinationHistogram(lat/(1E6),lon/(1E6),time);
			histograms.add(tmp);
		}
		else //update hist
		{
			DestinationHistogram hist = histograms.get(index);
			hist.update(time);

            // Example: old center 32.0 and new point 32.1 give 32.0*0.9 + 32.1*0.1 = 32.01.
            double olat = hist.getLat()*decayFactor+(lat*(1-decayFactor)/(1E6));
            double olon = hist.getLon()*decayFactor+(lon*(1-decayFactor)/(1E6));
			hist.setLat(olat);
			hist.setLon(olon);
			
			histograms.set(index, hist); //replace
		}
	}


    /***
     * Updates the histograms DB with a new parking event
     * @param lat
     * @param lon
     * @param ts
     * @param context
     */
    public void addParkingEvent(int lat, int lon, Timestamp ts, Context context){
        if((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            Log.i(decodeString(stringTable[37], 22, stringTable[128]), decodeString(stringTable[54], stringTable[54] | 0x78, stringTable[15] + 1));

        // A missing time means "now"; a given time is copied so later changes to the caller's
        // object cannot alter the stored event.
        if(ts == null)
            ts = new Timestamp(System.currentTimeMillis());
        else
            ts = new Timestamp(ts.getTime());

        double clusteringRadiusInKm = CLUSTER_LEVEL;
        Point p = new Point(lat/(1E6),lon/(1E6));

        DestinationPersistency destinationDB = DestinationPersistency.getInstance(context);
        // Searches the persisted spots, so the in-memory histograms list is neither read nor
        // changed by this method.
        List<Point> centroids = destinationDB.getParkingSpots();

        //find the closest hist
        double mindist = Double.MAX_VALUE;
        int index=-1;
        for(int j=0; j<centroids.size(); j++)
        {
            double dist = GeneralUtil.getAbsDistance(p,centroids.get(j));
            if(dist<mindist)
            {
                index=j;
                mindist=dist;
            }
        }

        // An empty store also lands here, because mindist stays Double.MAX_VALUE.
        if(mindist>clusteringRadiusInKm) //new histogram
        {
            // A temporary histogram is built only to get a 168-slot array already counting this
            // event's hour.
            DestinationHistogram temp = new DestinationHistogram(lat/(1E6),lon/(1E6),ts);
            destinationDB.addDestinationHistogram(lat / (1E6), lon / (1E6), temp.getParkingHistogram(),ts);
        }
        else //update hist
        {
            Point closestHist = centroids.get(index);
            DestinationHistogram hist = destinationDB.getDestinationHistogramFor(closestHist.getLat(), closestHist.getLon());
            // If no stored histogram matches the nearest spot, the event is dropped without being
            // recorded.
            if(hist == null)
                return;
            hist.update(ts);
            // The update is passed the event's own coordinates and the refreshed counts; unlike
            // addPoint, no center blending happens here.
            destinationDB.updateDestinationHistogram(lat / (1E6), lon / (1E6), hist.getParkingHistogram(),ts);
        }
    }

    /***
     * Returns all the 'centers' of the histograms
     * @return List of all histogram centroids
     */
    private List<Point> getHistogramPoints()
	{
		// Builds new Point objects in list order, so a result index maps directly back into
		// histograms.
		List<Point> points = new ArrayList<Point>();
		for(DestinationHistogram hist:histograms)
		{
			Point p = new Point(hist.getLat(),hist.getLon());
			points.add(p);
		}
		return points;
	}

    /***
     * Persists the in-memory histograms
     * @param context
     */
    private void saveHistograms(Context context)
	{
		DestinationPersistency destinationDB = DestinationPersistency.getInstance(context);
		// Each histogram is added as a new entry; this runs only right after a fresh parse, while
		// the store was found empty.
		for(DestinationHistogram hist:histograms)
			destinationDB.addDestinationHistogram(hist.getLat(), hist.getLon(), hist.getParkingHistogram(), hist.getRecentParkingEvent());
	}

    /***
     * Returns predicted destination at specific timestamp
     * @param ts The time in which the user wants to know predicted destination
     * @return List of points (and original timestamps) with predicted destination at the ts
     */
    public List<PointAndOrig> getPredictedDestination (Timestamp ts, Context context) {

        // Reloads lazily, so a failed first load is retried on every query until history arrives.
        if (DestinationPersistency.getInstance(context).isEmpty())
             loadHistory(userId,context);

        List<PointAndOrig> result = DestinationPrediction.getClosePredictedDestination(ts, context);

        return result;
    }

    /***
     * Return clusters of predicted destinations at specific time.
     * @param ts The timestamp predictions are made
     * @return Clusters of predictions
     */
    public List<PredictedCluster> getAllPredictedDestinations (Timestamp ts, Context context) {
        if (DestinationPersistency.getInstance(context).isEmpty())
             loadHistory(userId,context);

        List<PredictedCluster> results = DestinationPrediction.getAllPredictedDestinations(ts, context);

        return results;
    }

    /***
     * Updates parked address in the DB.
     * @param destination
     * @param address
     * @param context
     */
    public void updateDestinationHistogramAddress(Point destination, String address, Context context){

        DestinationPersistency destinationDB = DestinationPersistency.getInstance(context);
        destinationDB.updateDestinationHistogramAddress(destination.getLat(), destination.getLon(), address);
    }

    private static int  decodeSeed = 243;
    /**
     * Builds a string of 34 - lengthOffset bytes: the first is 117 - seedOffset, and each next
     * byte subtracts the next table entry, starting at index 173 - tableOffset.
     */
    private static String decodeString(int lengthOffset, int tableOffset, int seedOffset) 
    {
    	int len = 34 - lengthOffset;
    	int value = 117 - seedOffset;
    	int i = 0; 
    	byte[] tempArr = stringTable; 
    	int j = 173 - tableOffset; 
    	byte[] decodedBytes = new byte[len]; 
    	if (tempArr == null) { 
    		value = len + -value; 
    		j++; 
    	} 
    	while (true) { 
    		decodedBytes[i++] = (byte) value; 
    		if (i == len) {
    			// The hibyte constructor sets each char's high byte to 0, so each byte becomes one
    			// char; intern() returns a shared instance for repeated calls.
    			return new String(decodedBytes, 0).intern(); 
    		} 
    		value += -tempArr[j]; 
    		j++; 
    	}
    }

    private static final byte[] stringTable 	=  				  { 
    			117, 	
    			4, 	
    			88, 	
    			67, 	
    			-17, 	
    			-17, 	
    			7, 	
    			6, 	
    			1, 	
    			-30, 	
    			-15, 	
    			84, 	
    			-68, 	
    			3, 	
    			-19, 	
    			19, 	
    			65, 	
    			-70, 	
    			-12, 	
    			3, 	
    			2, 	
    			77, 	
    			-84, 	
    			12, 	
    			3, 	
    			69, 	
    			-83, 	
    			14, 	
    			-13, 	
    			-4, 	
    			17, 	
    			-13, 	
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
    			-48, 	
    			-34, 	
    			13, 	
    			1, 	
    			-5, 	
    			6, 	
    			-17, 	
    			11, 	
    			-6, 	
    			1, 	
    			-3, 	
    			0, 	
    			68, 	
    			-80, 	
    			15, 	
    			-17, 	
    			7, 	
    			2, 	
    			-5, 	
    			7, 	
    			71, 	
    			-69, 	
    			-17, 	
    			17, 	
    			-9, 	
    			-6, 	
    			84, 	
    			-84, 	
    			5, 	
    			79, 	
    			-84, 	
    			12, 	
    			3, 	
    			69, 	
    			-72, 	
    			-1, 	
    			-10, 	
    			-1, 	
    			5, 	
    			8, 	
    			-11, 	
    			17, 	
    			-12, 	
    			-31, 	
    			-1, 	
    			-5, 	
    			9, 	
    			11, 	
    			-19, 	
    			15, 	
    			69, 	
    			-80, 	
    			15, 	
    			-17, 	
    			7, 	
    			2, 	
    			-5, 	
    			7, 	
    			71, 	
    			-72, 	
    			-1, 	
    			-10, 	
    			-1, 	
    			5, 	
    			-3,
    			-7, 	
    			8, 	
    			-8, 	
    			65, 	
    			-68, 	
    			14, 	
    			-13, 	
    			-4, 	
    			13, 	
    			6, 	
    			-2, 	
    			-14, 	
    			68, 	
    			-53, 	
    			5, 	
    			-17, 	
    			66, 	
    			-66, 	
    			8, 	
    			-8, 	
    			49, 	
    			-49, 	
    			15, 	
    			-17, 	
    			17, 	
    			-12, 	
    			-6, 	
    			54, 	
    			53, 	
    			-55, 	
    			-19, 	
    			-14, 	
    			-2, 	
    			9, 	
    			-8, 	
    			84, 	
    			-73, 	
    			-10, 	
    			83, 	
    			-78, 	
    			-7, 	
    			9, 	
    			0, 	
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
    			30, 	
    			-34, 	
    			13, 	
    			1, 	
    			-5,  	
    			6, 	
    			-17, 	
    			11, 	
    			-6, 	
    			1, 	
    			47, 	
    			-49, 	
    			2, 	
    			14, 	
    			-13, 
    			53 
			};
}
