/*
 * Immutable holder for one list row. It keeps the record's coordinates, time stamp and name as
 * text, its database id as a string, and a drawable resource id for the row's icon.
 */
package br.com.melbero.rastreador;

/**
 * One saved record as a row of the list.
 */
public class ItemListView {
	private final String latitude;
	private final String longitude;
	private final String tempo;
	/**
	 * Kept as text. The main screen parses it with Long.parseLong before using it as a row id.
	 */
	private final String db_id;
	private final String name;
	private final int iconeRid;

	public ItemListView(String latitude, String longitude, String tempo, String db_id, String name, int iconeRid) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.tempo = tempo;
		this.db_id = db_id;
		this.name = name;
		this.iconeRid = iconeRid;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getTempo() {
		return tempo;
	}

	public String getDb_id() {
		return db_id;
	}

	public String getName() {
		return name;
	}

	public int getIconeRid() {
		return iconeRid;
	}
}
