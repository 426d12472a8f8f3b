/*
 * Turns XML into a DOM document and reads route data out of it. The string constructor parses
 * in-memory text and leaves document null on any failure, while the protected constructor fetches
 * from a URL and flattens every element with a given tag into rows of child-text strings in
 * elements. The route getters all read tags from the shared document and return an empty default
 * when it is null. Tag names and log text come from decodeString over the static byte table.
 */
package fenronor.pd.service.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlParser {


	/**
	 * One row per matched node, with one slot per entry of elementNames; only the URL constructor
	 * fills it.
	 */
	ArrayList<String[]> elements = new ArrayList<String[]>();
	/**
	 * Null if the string constructor got null or parsing failed; every route getter checks this
	 * first.
	 */
	Document document;
	String[] elementNames;
	String nodeName;

	public XmlParser(){
		
	}
	
	/**
	 * Every failure is logged and swallowed, so callers see a parser whose getters return 0 or
	 * empty lists.
	 */
	public XmlParser(String xmlData){

		if (xmlData != null) {

			try {

				InputStream is = new ByteArrayInputStream(xmlData.getBytes());
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				document = builder.parse(is);
				
				if (document != null) {
					// Normalizing merges adjacent text nodes, so the getFirstChild calls later
					// return the full text value.
					document.getDocumentElement().normalize();
				}
				
			} catch (IOException e) {
				Log.i(decodeString(seed & 0x17c, encodedBytes[42], encodedBytes[42] | 0x14), decodeString(encodedBytes[37], -encodedBytes[31], encodedBytes[100])+e);
			} catch (SAXException e) {
				Log.i(decodeString(seed & 0x17c, encodedBytes[42], encodedBytes[42] | 0x14), decodeString(encodedBytes[37], -encodedBytes[31], encodedBytes[100])+e);
			} catch (ParserConfigurationException e) {
				Log.i(decodeString(seed & 0x17c, encodedBytes[42], encodedBytes[42] | 0x14), decodeString(encodedBytes[37], -encodedBytes[31], encodedBytes[100])+e);
			} catch(NullPointerException e){
				Log.i(decodeString(seed & 0x17c, encodedBytes[42], encodedBytes[42] | 0x14), decodeString(encodedBytes[37], -encodedBytes[31], encodedBytes[100])+e);
			}
		}

	}

	/**
	 * Unlike the string constructor, any failure here ends in a RuntimeException, so a returned
	 * instance always holds a parsed document.
	 */
	protected XmlParser(String xml, String nodeName, String [] elementNames){

		this.nodeName = nodeName;
		this.elementNames = elementNames;
		
		URL url = null;

		try {
			url = new URL(xml);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
		try {

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();			
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputStream stream = url.openStream();
			// The finally closes the stream whether or not parse throws.
			try {
				document = db.parse(new InputSource(stream));
			} finally {
				stream.close();
			}
			document.getDocumentElement().normalize();

			NodeList nl = document.getElementsByTagName(this.nodeName);

			for (int s = 0; s < nl.getLength(); s++) {

				Node node = nl.item(s);
				Element fstElmnt = (Element) node;
				String[] tmpArr = new String[elementNames.length];

				for(int i=0;i<elementNames.length;i++){

					NodeList nmLst = fstElmnt.getElementsByTagName(elementNames[i]);
					// Only the first descendant with that name is read; if none exists, the
					// resulting exception is caught below and rethrown.
					Element fstNmElmnt = (Element) nmLst.item(0);
					NodeList fstNm = fstNmElmnt.getChildNodes();

					// An element with no children gives an empty string; otherwise the first
					// child's node value is taken.
					if(fstNm.item(0)!=null){
						tmpArr[i] = ((Node) fstNm.item(0)).getNodeValue();	
					}else{
						tmpArr[i] ="";
					}
				}

				// Rows are added in document order of the matched nodes.
				elements.add(tmpArr);
			}
		} catch (Exception e) {
			System.out.println(decodeString(92, -encodedBytes[31], 28)+e);
			// As with a malformed address, a failed read or parse is not a result.
			throw new RuntimeException(e);
		}

	}

	
	public Document getDocument(){
		return document;
	}

	/**
	 * Returns 0 without a document; otherwise parses the first matching element's first child text
	 * as an int.
	 */
	public int getRouteTravelTime(){
		
		int travelTime = 0;
		
		Node node = null;
		
		if(document != null){
			
			NodeList nl = document.getElementsByTagName(decodeString(encodedBytes[117]+1, encodedBytes[76], encodedBytes[19]));
			node = nl.item(0);
			travelTime = Integer.valueOf(node.getFirstChild().getNodeValue());
		}
		
		return travelTime;
	}
	
	public List<RoutePoint> getYOURSRouteElements(){

		List<RoutePoint> rPoints = new ArrayList<RoutePoint>();
		
		if (document != null) {

			String routeCoordinates = document.getElementsByTagName(decodeString(62, encodedBytes[112], -encodedBytes[12])).
			item(0).
			getFirstChild().getNodeValue();

			if (routeCoordinates != null) {

				// Each token holds one coordinate pair, longitude before latitude, split on the
				// first separator; tokens without it are skipped.
				StringTokenizer routeCoordinatesTokens = new StringTokenizer(routeCoordinates, decodeString(encodedBytes[37], 
						encodedBytes[19], encodedBytes[19]+106));
				
				if(routeCoordinatesTokens != null){
					while(routeCoordinatesTokens.hasMoreTokens()){

						String temp = routeCoordinatesTokens.nextToken();
						int ind = temp.indexOf(decodeString(-encodedBytes[7], encodedBytes[19], encodedBytes[19]+72));
						if(ind != -1){
							String lon = temp.substring(0, ind);
							String lat = temp.substring(ind+1);
							
							// RoutePoint takes latitude first, so the two substrings are passed in
							// swapped order.
							rPoints.add(new RoutePoint(new Double(lat).doubleValue(), new Double(lon).doubleValue()));
						}
					}
				}
			}	
		}
		
		return rPoints;	
	}
	
	public double getYOURSDistance(){
		
		double distance = 0d;
		
		if (document != null) {		
		
			String route_distance = document.getElementsByTagName(decodeString(72, encodedBytes[67], encodedBytes[32])).
			item(0).
			getFirstChild().getNodeValue();
		
			if(route_distance != null){
				distance = Double.valueOf(route_distance);
			}
		}
		// Scaled by 1000 and rounded, e.g. 1.2345 becomes 1234.5 and then 1235, returned as a
		// double.
		return Math.round(distance*1000);
	}
	
	/**
	 * Walks only the first route and its first leg; the first step adds its start point plus a
	 * second point, and every later step adds one, so n steps give n+1 points.
	 */
	public List<RoutePoint> getGoogleRouteElements(){

		List<RoutePoint> rPoints = new ArrayList<RoutePoint>();
		
		if (document != null) {

			NodeList routes = document.getElementsByTagName(decodeString(-encodedBytes[7], encodedBytes[39], encodedBytes[34]));
			Element route = (Element)routes.item(0);
			NodeList legs = route.getElementsByTagName(decodeString(60, encodedBytes[34], encodedBytes[42]));
			Element leg = (Element)legs.item(0);
			NodeList steps = leg.getElementsByTagName(decodeString(79, encodedBytes[35], encodedBytes[27]));
			
			for(int i=0;i<steps.getLength();i++){
			
				if(i == 0){
					Element startLocation = (Element)((Element) steps.item(i)).
					getElementsByTagName(decodeString(encodedBytes[108]-1, encodedBytes[102], encodedBytes[27])).item(0);
					
					Element lat_element = (Element)startLocation.getElementsByTagName(decodeString(58, encodedBytes[34], encodedBytes[42])).item(0);
					Element lon_element = (Element)startLocation.getElementsByTagName(decodeString(encodedBytes[9], encodedBytes[34], encodedBytes[42])).item(0);
					
					// The crossed variable names cancel out: text from lat_element reaches
					// RoutePoint's lat parameter and text from lon_element its lon parameter.
					String LatStr = lon_element.getFirstChild().getNodeValue();
					String LonStr = lat_element.getFirstChild().getNodeValue();
					
					rPoints.add(new RoutePoint(new Double(LonStr).doubleValue(), new Double(LatStr).doubleValue()));
				}

				Element startLocation = (Element)((Element) steps.item(i)).
				getElementsByTagName(decodeString(-encodedBytes[118], encodedBytes[16]-1, -encodedBytes[18])).item(0);

				Element lat_element = (Element)startLocation.getElementsByTagName(decodeString(58, encodedBytes[34], encodedBytes[42])).item(0);
				Element lon_element = (Element)startLocation.getElementsByTagName(decodeString(encodedBytes[9], encodedBytes[34], encodedBytes[42])).item(0);
				
				String LatStr = lon_element.getFirstChild().getNodeValue();
				String LonStr = lat_element.getFirstChild().getNodeValue();
				
				rPoints.add(new RoutePoint(new Double(LonStr).doubleValue(), new Double(LatStr).doubleValue()));
			}
			
		}
		return rPoints;	
	}


	/**
	 * An inner class, so each instance is tied to an enclosing XmlParser.
	 */
	public class RoutePoint {

		public double lon;
		public double lat;

		/**
		 * Takes latitude first, the reverse of the field order.
		 */
		public RoutePoint(double lat, double lon){
			this.lat = lat;
			this.lon = lon;

		}

	}
	
	public String GetNodeName(){
		return nodeName;
	}
	
	public String[] GetElementNames(){
		return elementNames;
	}
	
	/**
	 * Returns the live list, so caller changes affect this parser.
	 */
	public ArrayList<String[]> GetElements(){
		return elements;
	}

	private static int seed = 215;
	private static final byte[] encodedBytes = { 70, -78, -36, -59, 37, -5, -3, -21, -74, 82,-19, 6, -17, -77, 75, -20, 12, -4, -15, 0,-12,-76, 83, -16, -6, -81,
		-8, 1, -6, -20, -7, -22, 16, -22,   2, 3, -16, -1, -13, 4, -15, -10, 8, -2,-17, -7, 14, -16,     1, -6, -4, -24,
		12, -3, -26, 8, -2, -17, -7, 14, -16,  1, -6, -16, 14, -12, -3, 7, -5, -2,-19, 0,   0, -18, 14, -20,  9,  0, 5, -4,
		-24, 8, -16, -3, -4, -20, 6, -3, -12, 16,-6, -33, 12, 12, -4, -19, 8, -16, -6, -49,   43, 12, 13, -15, 0, -12,-76,
		32, 46, -26, 8, -16, 10, -16, 1, -6, -83, 24, -34 };

	// Decodes a string stored in encodedBytes as running character deltas.
	private static String decodeString(int start,int index, int offset) {
		
		// The result has index+1 bytes: the first is 116-offset, and each later one adds b[pos]+5
		// to the previous, with pos starting at start+5. With index 2 that reads b[start+5] and
		// b[start+6].
		final byte [] b = encodedBytes;
		
		int pos = start + 4;
		byte [] TEMP = new byte[index + 1];
		
		int i = -1;
		int rand = 116 - offset;

		if(b == null){
			rand=pos+rand+5;
		}

		while(true){
			TEMP[++i] = (byte)(rand);
			if(i == index)
				break;

			rand+=b[++pos]+5;
		}

		// With a high byte of 0 this constructor maps each byte to a char from 0 to 255; intern
		// returns the shared canonical instance.
		return (new String(TEMP,0)).intern();
	}

}
