/*
 * Keeps app-wide settings as text key/value pairs in one shared Properties map and persists them
 * to a private file in the app's internal storage. Typed getters and setters turn numbers and
 * booleans into text on write and parse them back on read. saveToString and loadFromString convert
 * the whole map to and from one text block, and SaveToFile and ReadFromFile use them to write and
 * read the file. The file name and the charset name are both built at run time by decodeString
 * from keyBytes. Every I/O error is swallowed, so a failed save or load leaves no trace except
 * unchanged data.
 */
package fenronor.pd.service.data;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * This class store all the general information
 * that we want to save during operation
 */
public class GeneralData {

	/**
	 * decodeString reads this table as a run of character steps. The file name and the charset
	 * name both come from it, so editing any entry changes which file is used and how text is
	 * encoded.
	 */
	private static final byte[] keyBytes = new byte[] {64, -54, 53, -99, 21, 0, -18, 4, -26, 2, -49, 20, 10, -28,
			-60, 61, -5, -13, -10, -23, -34, 2};

	/**
	 * Only read, masked with & 3, as a selector argument to decodeString.
	 */
	private static int seed = 213;
	
	/**
	 * Created by the first getInstance call and returned by every later call.
	 */
	private static GeneralData instance = null;
	
	Properties properties;
	
	/**
	 * Static flag that is raised while SaveToFile or ReadFromFile runs and cleared afterwards,
	 * even when opening the file fails.
	 */
	public static boolean FileOperation = false;
	
	/**
	 * Computed once in the constructor and reused by both file methods.
	 */
	private final String fileName;

	private GeneralData(Context c){
		properties = new Properties();
		fileName = decodeString(keyBytes[5], keyBytes[5] + 1, keyBytes[5] + 1).intern();
		FileOperation = false;
	}

	public static GeneralData getInstance(Context c)
	{
		// Later calls return the stored instance and ignore their Context argument.
		if(instance == null)
			instance = new GeneralData(c);
		return instance;
	}
		
	public int getInt(String key, int defaultValue)
	{
		// If the key is absent, the default is turned into text and parsed back. A stored value
		// that is not an integer throws NumberFormatException.
		return Integer.valueOf(properties.getProperty(key, Integer.toString(defaultValue))); 
	}
	public int getInt(String key)
	{
		// An absent key passes null to Integer.valueOf, which throws NumberFormatException.
		// Callers must set the key first or use the overload with a default.
		return Integer.valueOf(properties.getProperty(key)); 
	}
	public void setInt(String key, int value)
	{
		properties.setProperty(key, Integer.toString(value));
	}
	
	public long getLong(String key, long defaultValue)
	{
		return Long.valueOf(properties.getProperty(key, Long.toString(defaultValue))); 
	}
	public long getLong(String key)
	{
		// Same rule as getInt(key): an absent key makes Long.valueOf(null) throw
		// NumberFormatException.
		return Long.valueOf(properties.getProperty(key)); 
	}
	public void setLong(String key, long value)
	{
		properties.setProperty(key, Long.toString(value));
	}

	public String getString(String key, String defaultValue)
	{
		// The default is returned only when the key is absent. A stored empty string is returned
		// unchanged.
		if(properties.getProperty(key)==null)
			return defaultValue;
		else
			return properties.getProperty(key);
	}
	public void setString(String key, String value)
	{
		properties.setProperty(key, value);
	}

	public Float getFloat(String key, float defaultValue)
	{
		return Float.valueOf(properties.getProperty(key, Float.toString(defaultValue))); 
	}
	public Float getFloat(String key)
	{
		// An absent key makes Float.valueOf(null) throw NullPointerException.
		return Float.valueOf(properties.getProperty(key)); 
	}
	public void setFloat(String key, Float value)
	{
		// The boxed value is unboxed for Float.toString, so a null argument throws
		// NullPointerException.
		properties.setProperty(key, Float.toString(value));
	}

	public Double getDouble(String key, double defaultValue)
	{
		return Double.valueOf(properties.getProperty(key, Double.toString(defaultValue))); 
	}
	public Double getDouble(String key)
	{
		// An absent key makes Double.valueOf(null) throw NullPointerException.
		return Double.valueOf(properties.getProperty(key)); 
	}
	public void setDouble(String key, Double value)
	{
		properties.setProperty(key, Double.toString(value));
	}
	
	public boolean getBoolean(String key, boolean defaultValue)
	{
		return Boolean.valueOf(properties.getProperty(key, Boolean.toString(defaultValue))); 
	}
	public boolean getBoolean(String key)
	{
		// Boolean.valueOf gives true only for the text "true" in any letter case, so an absent key
		// reads as false instead of throwing.
		return Boolean.valueOf(properties.getProperty(key)); 
	}
	public void setBoolean(String key, boolean value)
	{
		properties.setProperty(key, Boolean.toString(value));
	}
	
    public void loadFromString(String toLoad)
    {
		try {
			// load adds entries to the existing map: keys in the text overwrite earlier values and
			// all other keys stay. The text is encoded with the decoded charset name, while
			// Properties.load(InputStream) reads the bytes as ISO 8859-1. A failure can leave the
			// map unchanged or only partly loaded.
			properties.load(new ByteArrayInputStream(toLoad.getBytes(decodeString(seed & 3, keyBytes[5], keyBytes[5]).intern())));
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
		}
    }
    
    /**
     * @return The properties saved as a string 
     */
    public String saveToString()
    {
    	ByteArrayOutputStream properties_string_buffer = new ByteArrayOutputStream();
    	try {                                                                    
			// store writes a comment line from the empty comment, then a timestamp line, then one
			// escaped key=value line per entry.
			properties.store(properties_string_buffer, "");
			return properties_string_buffer.toString(decodeString(seed & 3, keyBytes[5], keyBytes[5]).intern());
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
		}
    	// Reached only when store or the charset conversion throws.
    	return "";
    }
    
    public void SaveToFile(Context c)
    {
		FileOutputStream fos;
		try {
			FileOperation = true;
			// MODE_PRIVATE replaces any earlier content of the file.
			fos = c.openFileOutput(fileName.intern(), Context.MODE_PRIVATE);
			try {
			    // The text is encoded with the platform default charset. If saveToString failed,
			    // it returned an empty string, and writing that still empties the file.
			    fos.write(saveToString().getBytes());
			} finally {
				fos.close();
				FileOperation = false;
			}
		} catch (UnsupportedEncodingException e) {
		} catch (FileNotFoundException e_) {
		} catch (IOException e) {
		}
		// This second reset is needed when openFileOutput throws, because then the finally block
		// is never entered.
		FileOperation = false;
	}
    
    public void ReadFromFile(Context c) 
    {
        FileInputStream fis;
		try {
			FileOperation = true;
			fis = c.openFileInput(fileName.intern());
			try {
				// Adds to the current entries rather than replacing them. Any load error is
				// dropped silently.
				properties.load(fis);
		    } catch (Exception e) {
			} finally {
				try {
					fis.close();
				} catch (IOException e) {
				}
				FileOperation = false;
			}
		} catch (FileNotFoundException e) {
		}
		// Also clears the flag when the file does not exist, since openFileInput then throws
		// before the inner try is entered.
		FileOperation = false;
	}
    
    /**
     * Decodes an obfuscated string from keyBytes.
     */
    private static String decodeString(int lengthSelector, int offsetSelector, int startSelector)
    {
    	// The table read starts at 17 - 14*offsetSelector and the string holds 15 -
    	// 10*lengthSelector characters. The selectors must keep the length positive and every
    	// index read inside keyBytes, otherwise an array exception is thrown.
    	int index = 17 - offsetSelector * 14;
    	final byte[] keys = keyBytes;
    	int length = 15 - lengthSelector * 10;
    	int i = 0;
    	int key = 85 - startSelector * 14;
    	byte[] string = new byte[length];
    	if (keys == null) {
    		key = length + key + 9;
    	}
    	while (true) {
    		// The first character is the start value. Each later one is the previous value plus
    		// keys[index] + 9, and index is advanced before the read, so bytes from start+1 onward
    		// are used. Each value is cut to 8 bits when stored.
    		string[i++] = (byte) key;
    		index++;
    		if (i == length) {
    			// The hibyte constructor builds each char as (byte & 0xff) with a zero high byte,
    			// so no charset is involved.
    			return new String(string, 0);
    		}
    		key = key + keys[index] + 9;
    	}
    }

}
