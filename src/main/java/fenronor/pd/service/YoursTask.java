/*
 * Fetches a route between two coordinates on a background thread and broadcasts its travel time.
 * run returns at once; the worker asks ServerClient.getRouteFromYOURS for a route, reads the
 * travel time with XmlParser, logs request and result, and sends the time under the
 * MobilityService.FENRONOR_WALKING_TIME action.
 */
package fenronor.pd.service;

import fenronor.pd.service.util.ServerClient;
import fenronor.pd.service.util.XmlParser;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class YoursTask {

	public void run(final Context context, 
					double fromLatitude, 
					double fromLongitude, 
					double toLatitude, 
					double toLongitude) {		
		
		
		// Network and parsing run off the calling thread, so callers get the result only through
		// the broadcast.
		new Thread(new Runnable() {
			private static final byte[] encodedStrings = {45, 12, 25, 21, -5, -14, -9, -16, 1, -3, -22, -36, -3, -15, -16, -9, -21,
					10, -25, -25, -10, -22, -2, -17, -16, -47, 7, 5, -69, -16, -31, 7, -31, -7, -38, 7, -10, -22, 70,
					-19, -49, 7, 5, -69, 56, -2, -17, -16, -47, 21, -15, -63, 70, -19, -49, 21, -15, -63, 70, -25, -10,
					-22, -54, 4, -1, -10, -27, -20, -12};
			private static int seed = 70;
			
			@Override
            public void run() {
				// Stays 0 when the server returns null, and that 0 is still broadcast.
				int travelTime = 0;
				
		        String fromLatAsString = Double.toString(fromLatitude);
		        String fromLonAsString = Double.toString(fromLongitude);
		        String toLatAsString = Double.toString(toLatitude);
		        String toLonAsString = Double.toString(toLongitude);

		        // 8000 is passed as-is to ServerClient; the two string arguments are built by
		        // decode.
		        String routeString =  ServerClient.getRouteFromYOURS(fromLatAsString, fromLonAsString, toLatAsString, toLonAsString,
		        		decode(encodedStrings[8] - 1, (encodedStrings[8] - 1) | 0x33, -encodedStrings[9]), 8000, decode(59, seed, encodedStrings[8] - 1));
		
		        if (routeString != null) {
		        	XmlParser myParser = new XmlParser(routeString);		        	
		            travelTime = myParser.getRouteTravelTime();
		        }
		        
		        Log.i(decode(encodedStrings[44], 39, encodedStrings[1]), decode(41, seed, encodedStrings[63]) + fromLatitude + decode(-encodedStrings[39], encodedStrings[8] - 1, encodedStrings[27])  + 
		        		fromLongitude + decode(encodedStrings[2], encodedStrings[8] - 1, -encodedStrings[9]) + toLatitude + decode(encodedStrings[1] - 1, encodedStrings[8] - 1, -encodedStrings[9]) + 
		        		toLongitude + decode(encodedStrings[27], encodedStrings[27] - 5, -encodedStrings[22]) + travelTime);
				
		        Intent i = new Intent(MobilityService.FENRONOR_WALKING_TIME);
		        if (i != null) {
		        	i.putExtra(decode(34, 84, seed & 0x1f), travelTime);
					// The context captured from run's argument is used here on the worker thread.
					context.sendBroadcast(i);
		        }
		        
		    }
			
			// Builds a string from running differences stored in encodedStrings.
			private static String decode(int state, int seed, int seedInc) {
			    // Output length is seedInc + 4 bytes; the first byte is seed + 32 and each later
			    // one adds the table byte read from index 63 - state onward plus 14.
			    int y = seedInc + 4;
			    int x = seed + 32;
			    int ringInd = 0;
			    int currState = 63 - state;

			    byte[] strVer = encodedStrings;
			    byte[] ret = new byte[y];
			    int last = y - 1;

			    if (strVer == null) {
			    	int prev = currState;
			    	currState++;
			    	x = prev + last + 14;
			    }
			    
			    while (true) {  	
			    	ret[ringInd] = (byte) x;
			    	if (ringInd == last) {
			    		return new String(ret, 0).intern();
			    	}

			    	byte nextState = strVer[currState];
			    	++ringInd;
			    	++currState;
			    	x = x + nextState + 14;
			    }
			}
			
		}).start();
	}
}
