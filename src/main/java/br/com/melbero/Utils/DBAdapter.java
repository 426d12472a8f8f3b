/*
 * Wraps one SQLite table of location records. The constructor only prepares an open helper, open()
 * must run before any query or write, and close() releases the connection. Every query returns the
 * same six columns in a fixed order, so callers read them by index. Rows come back ordered by id,
 * which with AUTOINCREMENT is insertion order. Each record is stamped with the insertion moment as
 * text, and the day filter matches that text by its prefix.
 */
package br.com.melbero.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The saved records. Cursor columns: 0 id, 1 latitude, 2 longitude, 3 date and time,
 * 4 accuracy or location source, 5 place name.
 */
public class DBAdapter {

	private static final String DATABASE_NAME = "rastreador";
	private static final String TABLE = "titles";
	/**
	 * This order fixes the cursor indices documented above, so reordering it would shift every
	 * caller that reads a column by index.
	 */
	private static final String[] COLUMNS = {"_id", "latitude", "longitude", "time", "accuracy", "name"};

	private final SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public DBAdapter(Context context) {
		// Schema version 1 with an empty upgrade step, so onCreate only runs when the database
		// file does not exist yet.
		helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, latitude TEXT,"
						+ " longitude TEXT, time TEXT, accuracy TEXT, name TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public DBAdapter open() {
		// Every other method uses db, so calling one before open() throws a NullPointerException.
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		helper.close();
	}

	/**
	 * time names the stamp the caller asks for ("date", "dateandtime"); every record is stamped
	 * with the moment of insertion as yyyy/MM/dd HH:mm:ss, which getTitleByDay finds by its day.
	 */
	public long insertTitle(String latitude, String longitude, String accuracy, String time, String name) {
		ContentValues values = new ContentValues();
		values.put("latitude", latitude);
		values.put("longitude", longitude);
		// The fields are zero-padded, so the first ten characters of the stamp are exactly the
		// yyyy/MM/dd day key that getTitleByDay matches.
		values.put("time", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
		values.put("accuracy", accuracy);
		values.put("name", name);
		// Returns the new row id, or -1 when SQLite rejects the insert.
		return db.insert(TABLE, null, values);
	}

	public Cursor getAllTitles() {
		return db.query(TABLE, COLUMNS, null, null, null, null, "_id");
	}

	/** The records of one day, given as yyyy/MM/dd. */
	public Cursor getTitleByDay(String day) {
		// The trailing % turns the day into a prefix pattern, so every stamp from that day
		// matches. A day with no records gives an empty cursor.
		return db.query(TABLE, COLUMNS, "time LIKE ?", new String[] {day + "%"}, null, null, "_id");
	}

	/** The record with this id, with the cursor already on its row. */
	public Cursor getTitle(long id) {
		Cursor c = db.query(TABLE, COLUMNS, "_id = ?", new String[] {String.valueOf(id)}, null, null, null);
		// When no row has that id, the cursor is empty and has no current row after this call.
		c.moveToFirst();
		return c;
	}

	public boolean updateTitle(long id, String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		// Only the name column changes. The result is true when a row with that id existed.
		return db.update(TABLE, values, "_id = ?", new String[] {String.valueOf(id)}) > 0;
	}

	public boolean deleteTitle(long id) {
		return db.delete(TABLE, "_id = ?", new String[] {String.valueOf(id)}) > 0;
	}

	public void deleteAllTitle() {
		// Removes every row. Ids keep counting up afterwards, because AUTOINCREMENT does not reuse
		// them.
		db.delete(TABLE, null, null);
	}
}
