/*
 * Fills the whole screen with a WebView that has JavaScript enabled and loads whatever url()
 * returns. Subclasses override url() to compute the address.
 */
package br.com.melbero.rastreador;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * A WebView screen that loads the address given in the "url" extra.
 */
public class MapaWeb extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links clicked in the page load in this same view.
		webView.setWebViewClient(new MyWebViewClient());
		setContentView(webView);
		webView.loadUrl(url());
	}

	protected String url() {
		return getIntent().getStringExtra("url");
	}
}
