/*
 * Builds an export of all stored records in memory, as CSV or KML, then closes the database. It
 * then writes the text as UTF-8 to a fixed file name in the external storage root, replacing any
 * earlier export. Either way the user gets a long toast that names the full path and says whether
 * the write worked.
 */
package br.com.melbero.Utils;

import android.app.Activity;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;

import br.com.melbero.rastreador.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Exports every saved record to a file on external storage and tells the user where it went.
 */
public class FileUtils {

	public static void saveFileCsvFormat(Activity act) {
		// The columns follow cursor indices 1 to 5. Only the name is quoted, with inner quotes
		// doubled, so a comma or quote inside it stays within one field.
		StringBuilder text = new StringBuilder("latitude,longitude,date,accuracy,name\n");
		DBAdapter db = new DBAdapter(act).open();
		Cursor c = db.getAllTitles();
		while (c.moveToNext()) {
			// String.valueOf turns a null name into the text null instead of failing.
			text.append(c.getString(1)).append(',').append(c.getString(2)).append(',').append(c.getString(3))
					.append(',').append(c.getString(4)).append(",\"")
					.append(String.valueOf(c.getString(5)).replace("\"", "\"\"")).append("\"\n");
		}
		db.close();
		save(act, "rastreador.csv", text.toString());
	}

	public static void saveFileKmlFormat(Activity act) {
		StringBuilder text = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n");
		DBAdapter db = new DBAdapter(act).open();
		Cursor c = db.getAllTitles();
		while (c.moveToNext()) {
			// KML coordinates put longitude before latitude, so index 2 is written first. The name
			// is HTML-escaped, and the stamp goes into the description.
			text.append("<Placemark><name>").append(TextUtils.htmlEncode(String.valueOf(c.getString(5))))
					.append("</name><description>").append(c.getString(3))
					.append("</description><Point><coordinates>").append(c.getString(2)).append(',')
					.append(c.getString(1)).append("</coordinates></Point></Placemark>\n");
		}
		db.close();
		save(act, "rastreador.kml", text.append("</Document></kml>\n").toString());
	}

	private static void save(Activity act, String fileName, String text) {
		File file = new File(Environment.getExternalStorageDirectory(), fileName);
		try {
			// An IOException from opening, writing or closing goes to the failure toast with the
			// same path.
			Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			out.write(text);
			out.close();
			MsgUtils.msgLonga(act.getString(R.string.file_saved, file.getAbsolutePath()), act);
		} catch (IOException e) {
			MsgUtils.msgLonga(act.getString(R.string.file_not_saved, file.getAbsolutePath()), act);
		}
	}
}
