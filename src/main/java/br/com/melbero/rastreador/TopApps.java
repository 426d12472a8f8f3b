/*
 * Opens a page of listed apps in a JavaScript-enabled WebView, picking the address from the Market
 * constant inherited from Values. "AMAZON" and "SAMSUNG" each get their own page, and any other
 * value falls back to the third. onStart and onStop only call their superclass.
 */
package br.com.melbero.rastreador;

import android.os.Bundle;
import android.webkit.WebView;

import br.com.melbero.Utils.Values;

import com.actionbarsherlock.app.SherlockActivity;

public class TopApps extends SherlockActivity implements Values{
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topapps);
		
		WebView wb = (WebView) findViewById(R.id.wb);
		wb.getSettings().setJavaScriptEnabled(true);
		if (Market.equals("AMAZON")) {
			wb.loadUrl("http://apps-catalog.example/games/allandriodapps/amazon.php");
		}
		else if (Market.equals("SAMSUNG")) {
			wb.loadUrl("http://apps-catalog.example/games/allandriodapps/samsung.php");
		}
		else {
			wb.loadUrl("http://apps-catalog.example/games/allandriodapps/google.php");
		}
	
	}
	
	@Override
	public void onStart() {
		super.onStart();


    }

	@Override
	public void onStop() {
		super.onStop();


    }
	 
}
