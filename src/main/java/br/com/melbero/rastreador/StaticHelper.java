/*
 * Holds one app-wide WebView reference, null until something assigns it.
 */
package br.com.melbero.rastreador;

import android.webkit.WebView;

public class StaticHelper {
	public static WebView staticWebView = null;

}
