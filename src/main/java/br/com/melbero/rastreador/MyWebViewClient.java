/*
 * Loads every requested address in the same WebView, then returns true to tell the platform the
 * navigation has been handled.
 */
package br.com.melbero.rastreador;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps page navigation inside the WebView instead of handing it to a browser.
 */
public class MyWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}
