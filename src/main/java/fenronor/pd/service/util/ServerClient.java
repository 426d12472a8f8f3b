/*
 * Fetches text from the parking, traffic and routing servers over HTTP GET and posts form data
 * with HTTP POST, using the Apache HttpClient bundled with Android. Server addresses are held in
 * mutable static fields, and each is read at the moment a request starts. Every URL piece,
 * parameter name and log label comes from decodeString and the encoded table. The single-request
 * methods report their outcome through mExceptionCode. The retrying method instead reports through
 * the shared counters in MobilityService.
 */
package fenronor.pd.service.util;

import fenronor.pd.service.MobilityService;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ServerClient {

	/**
	 * Outcome of the last getDataFromServerSingle or getDataFromServerSingleAndroid call. 0 means
	 * success; 1–6 and 8 mark the failing step; any other value is the HTTP status of a non-200
	 * reply. It is shared by all threads.
	 */
	public static int mExceptionCode;
	
	private static final String BASE_URL = "http://www.parking-service.example/";
	private static final String YOURS_BASE_URL = "http://www.yournavigation.org/api/1.0/gosmore.php?format=kml&X-Yours-client:www.parking-service.example";
	
	/********************************************************************/
	// Encoded string constants, read by decodeString.
	private final static byte[] encoded = {113,-70,-78,4,14,2,-2,-52,-9,2,14,2,-2,-64,55,14,1,2,-7,0,19,-9,8,1,-62,72,-9,6,-6,12,8,1,66,-3,20,3,-53,-10,-9,72,-9,26,-18,15,-51,50,-10,17,0,-3,4,14,2,-2,-64,71,-2,-10,10,-4,17,-68,72,-9,6,-6,12,8,1,14,2,-2,-52,-9,2,8,1,-4,6,3,4,-5,5,1,5,-3,6,3,7,-7,39,53,-19,4,13,6,-9,8,1,-76,75,7,-76,73,0,17,2,-9,7,-5,-69,70,-1,21,-17,-63,72,14,-1,0,-75,86,-10,-1,-67,85,-12,15,6,-15,15,-66,-12,51,38,-14,15,9,-87,31,-27,53,20,15,6,-15,15,-80,51,38,-14,15,9,-87,31,-27,82,-55,14,2,-2,-52,-9,2,8,1,-4,6,2,5,-5,11,-5,0,5,8,4,-8,14,2,-2,-52,-9,2,5,3,-3,6,3,-3,6,0,11,-9,6,0,10,-7,14,2,-2,-52,-9,2,8,1,-4,6,2,5,-5,5,3,8,-8,6,0,9,-6,67,1,-4,-56,67,-13,19,-5,0,7,-5,-6,15,5,7,1,-67,68,-6,10,-47,69,14,1,2,-7,0,19,-9,8,1,-76,86,7,-7,-9,-41,-24,47,-8,16,-1,-4,-3,14,2,-2,-52,-9,2,8,1,-4,6,2,1,-1,6,0,8,-6,6,1,9,-7,14,2,-2,-52,-9,2,74,2,2,-71,53,15,-11,8,10,-6,-55,55,14,0,-60,14,2,-2,-52,-9,2,74,2,2,-71,77,-8,8,-1,-2,-11,23,-11,0,-4,21,-9,8,1,-62,67,5,-9,-54,52,17,-5,-56,4,-1,4,1,58,10,6,-4,4,5,-11,-53,68,-6,10,-47,41,11,5,-3,-10,21,-53,48,4,1,-68,52,-41,46,24,8,-1,3,-68,56,11,-1,-2,11,8,-56,63,2,2,-71,53,15,-11,8,10,-6,-55,55,14,0,66,8,5,1,-47,17,-15,20,-9,14,2,-2,-52,-9,2,4,1,9,-7,6,1,-1,5,1,7,-5,8,3,-4,35,-17,21,3,0,-81,37,46,-9,3,-67,20,15,6,-15,15,-45,43,-1,-2,11,8,39,53,-19,4,13,6,-9,8,1,-76,75,7,-76,85,-12,11,-8,7,7,-5,-69,69,17,-15,20,-9,-70,84,-11,13,1,5,4,-82,86,-3,-77,86,-10,-1,-67,85,-12,15,6,-15,15,-66,-12,51,38,-14,15,9,-87,31,-27,2,39,53,-19,4,13,6,-9,8,1,-76,31,-27,80,-6,5,1,-47,14,1,2,-7,0,19,-9,15,-11,13,7,39,53,-19,4,13,6,-9,8,1,-76,31,-27,14,2,-2,-52,-9,2,74,2,2,-71,77,-8,8,-1,-2,-11,23,-11,0,-4,21,-9,8,1,-62,67,5,-9,-54,52,17,-5,-56,4,-1,4,1,58,10,6,-4,4,5,-11,-53,68,-6,10,-47,41,11,5,-3,-10,21,-53,48,4,1,-68,52,-41,46,24,8,-1,3,-68,56,11,-1,-2,11,8,-56,63,2,2,-71,53,15,-11,8,10,-6,-55,55,14,0,-69,66,8,-9,21,-53,20,11,-8,-66,52,21,13,1,5,4,-82,69,17,-15,20,-9,-70,67,1,-4,-56,67,-13,19,-5,0,7,-5,-6,15,5,7,1,-67,68,-6,10,-47,1,-12,-12,14,2,-2,-52,-9,2,8,1,-4,12,-3,-3,8,2,-4,11,-1,-3,80,-6,-9,21,-53};
	/**
	 * Part of several key expressions below, so changing it changes every label built from it.
	 */
	private static int stringOffset = 44;
	
	// Server URLs
	public static String PARKING_SERVER_ADDR = decodeString(encoded[100], 519, encoded[19]);

	public static String TEST_SERVER_ADDR = decodeString(encoded[100], 539, encoded[19]);

	public static String KEEP_ALIVE_ADDR = decodeString(encoded[290], 434, encoded[19]);

	public static String PARKING_LOTS_SERVER = decodeString(encoded[91], 499, encoded[19]);

	public static String HYPERLOCAL_SERVER_ADDR = decodeString(encoded[100], 294, encoded[19]);
	
	public static String TRAFFIC_SERVER_ADDR = decodeString(encoded[290], 628, encoded[19]);

	public static String YOURS_SERVER_ADDR = decodeString(encoded[315], -encoded[42], encoded[19]);
	/********************************************************************/
	
	public static void setPARKING_SERVER_ADDR(String ip) {
		PARKING_SERVER_ADDR = decodeString(89, 693, encoded[19]) + ip + decodeString(95, 665, encoded[342] - 1);
	}
	
	public static void setTEST_SERVER_ADDR(String ip) {
		TEST_SERVER_ADDR = decodeString(89, 693, encoded[19]) + ip + decodeString(95, 665, encoded[342] - 1);
	}
	
	public static void setKEEP_ALIVE_ADDR(String ip) {
		KEEP_ALIVE_ADDR = decodeString(89, 693, encoded[19]) + ip + decodeString(95, 665, encoded[342] - 1);
	}
	
	public static void setPARKING_LOTS_SERVER(String ip) {
		// Uses a different suffix from the other setters.
		PARKING_LOTS_SERVER = decodeString(89, 693, encoded[19]) + ip + decodeString(encoded[290], stringOffset - 2, encoded[342] - 1);
	}
	
	public static void setHYPERLOCAL_SERVER_ADDR(String ip) {
		HYPERLOCAL_SERVER_ADDR = decodeString(89, 693, encoded[19]) + ip + decodeString(95, 665, encoded[342] - 1);
	}
	
	public static void setTRAFFIC_SERVER_ADDR(String ip) {
		TRAFFIC_SERVER_ADDR = decodeString(89, 693, encoded[19]) + ip + decodeString(95, 665, encoded[342] - 1);
	}
	
    /**
     * The parking-server request runs first and its result is not returned; only the second
     * server's answer reaches the caller.
     */
    public static String getDataFromServerBoth(String data, String class_name, int timeout_msec) {
        getDataFromServer(data, class_name, timeout_msec, true);
    	return getDataFromServer(data, class_name, timeout_msec, false);
    }    
    
    /**
     * Routes to the parking or traffic address held at call time.
     */
    public static String getDataFromServerSingle(String data, String class_name, int timeout_msec, boolean parking) {
        if (parking) {
        	return getDataFromServerSingle(PARKING_SERVER_ADDR, data, class_name, timeout_msec);
       	}
    	else {
            return getDataFromServerSingle(TRAFFIC_SERVER_ADDR, data, class_name, timeout_msec);
    	}
    }
    
	/**
	 * Sends one GET and returns the body only on status 200 with an entity; otherwise it returns
	 * null with mExceptionCode set. class_name is not used.
	 */
	public static String getDataFromServerSingle(String serverAddr, String data, String class_name, int timeout_msec) {
		HttpResponse httpResponse = null;
		InputStream is = null;
		StringBuffer sb = null;
		String ret_val = null;
		String url = serverAddr + data;
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);
		// The decoded parameter name is set to timeout_msec on this client alone.
		client.getParams().setParameter(decodeString(encoded[103], stringOffset | 0x283, encoded[19]), timeout_msec);
		
		// Cleared before each request so the code reflects only this call.
		mExceptionCode = 0;
		try {
			httpResponse = client.execute(request);
		}
		catch(ClientProtocolException e) {
			mExceptionCode = 1;
			return null;
		}
		catch(IOException e) {
			mExceptionCode = 2;
			return null;
		}
		catch(NullPointerException e) {
			mExceptionCode = 8;
			return null;
		}

		HttpEntity entity = httpResponse.getEntity();
		if(httpResponse.getStatusLine() != null && httpResponse.getStatusLine().getStatusCode() == 200){
			if(entity != null){
				boolean contentReady = false;
				try{
					is = entity.getContent();
					contentReady = true;
				}
				catch (IllegalStateException e) {
					mExceptionCode = 3;
				} catch (IOException e) {
					mExceptionCode = 4;
				}
				if(contentReady){
					sb = new StringBuffer();
					try {
						int ch;
						// Each byte becomes one char, so the body is taken byte for byte rather
						// than through a charset.
						while( ( ch = is.read() ) != -1 )
							sb.append( (char) ch );
						ret_val = sb.toString();
					} catch (IOException e) {
						mExceptionCode = 5;
					}
				}
			}
		}//HTTP.OK
		// A reply with no readable body and no earlier error is recorded by its status. For
		// example, a 404 leaves ret_val null and code 0, so mExceptionCode becomes 404.
		if(ret_val == null && mExceptionCode == 0){
			if(httpResponse.getStatusLine() != null) {
				mExceptionCode = httpResponse.getStatusLine().getStatusCode();
			}
			else {
				mExceptionCode = 6;
			}
		}
		// Also closes the response stream.
		client.getConnectionManager().shutdown();
		return ret_val;
	}

	/**
	 * Same flow and codes as getDataFromServerSingle but using AndroidHttpClient, which must be
	 * closed on every exit. Here code 1 also covers protocol errors, because the single
	 * IOException catch includes them.
	 */
	public static String getDataFromServerSingleAndroid(String serverAddr, String data, String class_name, int timeout_msec) {
		HttpResponse httpResponse = null;
		InputStream is = null;
		StringBuffer sb = null;
		String ret_val = null;
		String url = serverAddr + data;
		HttpGet request = new HttpGet(url);

		// The decoded string is passed as the client's user agent.
		AndroidHttpClient androidClient = AndroidHttpClient.newInstance(decodeString(89, 440, encoded[90]));
		
		mExceptionCode = 0;
		try {
			httpResponse = androidClient.execute(request);
		}
		catch(IOException e) {
			mExceptionCode = 1;
			androidClient.close();
			return null;
		}

		HttpEntity entity = httpResponse.getEntity();
		if(httpResponse.getStatusLine() != null && httpResponse.getStatusLine().getStatusCode() == 200){
			if(entity != null){
				boolean contentReady = false;
				try{
					is = entity.getContent();
					contentReady = true;
				}
				catch (IllegalStateException e) {
					mExceptionCode = 3;
				} catch (IOException e) {
					mExceptionCode = 4;
				}
				if(contentReady){
					sb = new StringBuffer();
					try {
						int ch;
						while( ( ch = is.read() ) != -1 )
							sb.append( (char) ch );
						ret_val = sb.toString();
					} catch (IOException e) {
						mExceptionCode = 5;
					}
				}
			}
		}//HTTP.OK
		if(ret_val == null && mExceptionCode == 0){
			if(httpResponse.getStatusLine() != null) {
				mExceptionCode = httpResponse.getStatusLine().getStatusCode();
			}
			else {
				mExceptionCode = 6;
			}
		}
		// Closed only once the entity has been read, since closing drops the connection.
		androidClient.close();
		return ret_val;
	}

    /**
     * Posts every map entry as a URL-encoded form field. Failures are logged and swallowed, and
     * the caller gets no result or status. A null map sends a POST with no body.
     */
    public static void sendDataToServer(String url, Map<String, String> data, String tag, int timeout_msec){
    	// Logs only the value stored under one decoded key, or null when there is no map.
    	Log.i(tag, decodeString(-encoded[2], encoded[342] + 1, encoded[113]) + (data != null ? data.get(decodeString(91, 298, encoded[82])) : null));
    	HttpClient client = new DefaultHttpClient();
    	client.getParams().setParameter(decodeString(encoded[315], 646, encoded[19]), timeout_msec);
    	HttpPost	post = new HttpPost(url); 
    	try{
    		if( data != null ){
    			List<NameValuePair> nvps = new ArrayList<NameValuePair>( data.size());
    			for(String key: data.keySet()){
    				nvps.add(new BasicNameValuePair(key, data.get(key) ));
    			}
    			post.setEntity(new UrlEncodedFormEntity( nvps) );
    		}
    		// The response is ignored; only an exception counts as failure.
    		client.execute(post);
    	}
    	catch(Exception e){
    		Log.e(decodeString(encoded[472], 263, encoded[113]), decodeString(encoded[41] - 1, stringOffset | 0xD0, encoded[25]) + e);
    	}
    }

 	/**
 	 * Gathers the body in 256-byte chunks and decodes it once with a named charset. It returns
 	 * null on any exception or on a non-200 reply.
 	 */
 	public static String getDataFromServer(String serverAddr, String data, String class_name, int timeout_msec){
		String url = serverAddr + data;
		HttpClient client = new DefaultHttpClient();
		String ret_val = null;
		try {
			HttpGet request = new HttpGet(url);
			client.getParams().setParameter(decodeString(encoded[315], 646, encoded[19]), timeout_msec);
			HttpResponse httpResponse = client.execute(request);
			HttpEntity entity = httpResponse.getEntity();
			if((httpResponse.getStatusLine().getStatusCode() == 200) && (entity != null)) {
				InputStream content = entity.getContent();
				// The bytes are decoded once, so a character split between two reads stays whole.
				ByteArrayOutputStream sb = new ByteArrayOutputStream();
				byte[] ch = new byte[256];
				int cnt = -1;
				while(-1 != (cnt = content.read(ch))) {
					sb.write(ch, 0, cnt);
					ch = new byte[256];
				}
				ret_val = sb.toString(decodeString(92, encoded[113], encoded[20]));
			}
		}
		catch(Exception e) {
			Log.e(class_name, decodeString(stringOffset, 607, encoded[25]) + url + decodeString(encoded[472] - 1, (encoded[472] - 1) << 1, encoded[25]) + e);
			return null;

		}
		catch(Throwable e) {
			return null;
		}
		client.getConnectionManager().shutdown();
		return ret_val;		
	}

	/**
	 * Tries the request up to 10 times and reads the body of the first response received. It
	 * returns "" when every attempt fails or the status is not 200, and null when reading the body
	 * fails.
	 */
	public static String getDataFromServer(String data, String class_name, int timeout_msec, boolean parking) {
		HttpResponse httpResponse = null;
		InputStream is = null;
		StringBuffer sb = null;
		// Starts as "" so that failed attempts and non-200 replies return an empty answer rather
		// than null.
		String ret_val = "";
		String url;

		// The non-parking URL uses the same decoded address that getServerAddress returns, not
		// TRAFFIC_SERVER_ADDR.
		if(parking)
			url = PARKING_SERVER_ADDR + data;
		else 
			url = decodeString(encoded[290], 413, encoded[19]) + data;
		
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
			Log.i(decodeString(encoded[472], 263, encoded[113]), decodeString(encoded[515], stringOffset | 0x200, encoded[25]) + url);
		}
		// A fresh client per attempt; the break leaves the loop after the first response of any
		// status.
		for(int i=0; i<10; i++){
			try {
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet(url);
				client.getParams().setParameter(decodeString(encoded[315], 646, encoded[19]), timeout_msec);
				httpResponse = client.execute(request);
				break;
			}
			catch(Exception e) {
				if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
					Log.e(class_name, decodeString(stringOffset, 607, encoded[25]) + url + decodeString(encoded[472] - 1, (encoded[472] - 1) << 1, encoded[25]) + e);
				}
				// Counts every failed attempt, so one call can add up to 10.
				MobilityService.mExceptions++;
				try {
				// Records the error with the active network's type name, left empty when there is
				// no active network. Any failure while building this note is ignored so the
				// retries go on.
				ConnectivityManager cm = (ConnectivityManager)MobilityService.myContext.getSystemService(decodeString(encoded[472], 177, encoded[82]));
				NetworkInfo ni = cm.getActiveNetworkInfo();
				String type = "";
				if (ni != null) type = ni.getTypeName();
				MobilityService.mExceptionStr = decodeString(encoded[472], 274, encoded[113]) + e + decodeString(-encoded[2], 457, encoded[25]) + type;
				}
				catch(Exception e1) {
					
				}
			}
		}
		try{
			// httpResponse stays null only when all 10 attempts threw.
			if ((httpResponse != null) && (httpResponse.getStatusLine().getStatusCode() == 200)) {
				HttpEntity entity = httpResponse.getEntity();
				if( entity != null){
					is = entity.getContent();
					sb = new StringBuffer();
					int ch;
					while( ( ch = is.read() ) != -1 )
						sb.append( (char) ch );
					ret_val = sb.toString();
				}
			}//if HTTP.OK
		}//try
		catch(Exception e) {
			// A body that could not be read whole is no answer.
			ret_val = null;
		}
		return ret_val;
	}
	
	/**
	 * The same fixed address getDataFromServer uses when parking is false. It is not affected by
	 * any setter.
	 */
	public static String getServerAddress() {
		return decodeString(encoded[290], 413, encoded[19]);
	}
	
	/**
	 * Builds the route URL from decoded pieces placed between the start and end coordinates and
	 * serverAddress. It returns the body on 200, otherwise null or, on any exception, null.
	 */
	public static String getRouteFromYOURS(String start_lat, String start_lng, String end_lat, String end_lng, String language, int timeout_msec, String serverAddress) {
		String url = decodeString(encoded[19], encoded[19] | 0x9A, encoded[19]) + start_lat + decodeString(90, stringOffset | 0x103, encoded[32]) + start_lng +
					 decodeString(90, encoded[19], encoded[32]) + end_lat + decodeString(90, 182, encoded[32]) + end_lng + 
					 decodeString(93, 541, encoded[32]) + serverAddress + decodeString(-encoded[99], 665, encoded[32]);
		HttpClient client = new DefaultHttpClient();
		String ret_val = null;
		HttpGet request = new HttpGet(url);
		
		try {
		client.getParams().setParameter(decodeString(encoded[315], 646, encoded[19]), timeout_msec);
		HttpResponse httpResponse = client.execute(request);
		HttpEntity entity = httpResponse.getEntity();
		if((httpResponse.getStatusLine().getStatusCode() == 200) && (entity != null)) {
			InputStream content = entity.getContent();
			StringBuffer sb = new StringBuffer();
			int ch;
			while( ( ch = content.read() ) != -1 )
				sb.append( (char) ch );
			ret_val = sb.toString();
		}

		}
		catch(Exception e) {
			return null;
		}
		catch(Throwable e) {
			return null;
		}
		client.getConnectionManager().shutdown();
		return ret_val;
	}
	
	/********************************************************************/
	// String deobfuscation method.
	private static String decodeString(int lengthKey, int indexKey, int seedKey)
	{
		// The parameter order differs from PredictedCluster's decodeString. l = 96 - lengthKey
		// bytes are produced, starting at k = 104 - seedKey. Each later byte adds encoded[j] - 2,
		// with j advanced before each read from 696 - indexKey. For example, lengthKey 89 and
		// indexKey 693 give 7 bytes and read encoded[4] through encoded[9].
		byte data[] = encoded;
		int j = 696 - indexKey;
		int k = 104 - seedKey;
		int l = 96 - lengthKey;
		int i = 0;
		byte result[] = new byte[l];
		if(data == null)
		{
			 k = j + k - 2;
		}
		do
		{
			j++;
			result[i++] = (byte)k;
			if(i == l)
			{
				return (new String(result, 0)).intern();
			}
			k = k + data[j] - 2;
		} while(true);
	}

}
