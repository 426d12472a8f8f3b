/*
 * Initializes the Parse library with its application id and client key when the process starts.
 */
package br.com.melbero.rastreador;

import android.app.Application;

import com.parse.Parse;

public class MainApp extends Application {

	@Override
	public void onCreate() {
		Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
	}

}
