/*
 * Stand-in for Google Play services' AdRequest: the ad service is not rebuilt here, so a request
 * carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
