/*
 * Turns the integer microdegree extras into decimal degrees and builds the maps query from them,
 * for MapaWeb to load.
 */
package br.com.melbero.rastreador;

/**
 * Shows the point of the lat and lon extras, in microdegrees, on a maps page.
 */
public class MapShow extends MapaWeb {

	@Override
	protected String url() {
		// A missing extra reads as 0. For example, -19900000 becomes -19.9.
		double lat = getIntent().getIntExtra("lat", 0) / 1e6;
		double lon = getIntent().getIntExtra("lon", 0) / 1e6;
		return "https://maps.google.com/maps?q=loc:" + lat + "," + lon;
	}
}
