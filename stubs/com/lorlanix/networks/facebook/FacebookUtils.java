/*
 * Stand-in for the social sign-in SDK's Facebook link: sign-in is not rebuilt here. It links on
 * request, reports success, and a post goes to the log instead of a network.
 */
package com.lorlanix.networks.facebook;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.lorlanix.api.SocializeSession;
import com.lorlanix.listener.SocializeAuthListener;

import java.util.Map;

public class FacebookUtils {

	private static boolean linkedForRead;
	private static boolean linkedForWrite;

	public static boolean isLinkedForRead(Context context) {
		return linkedForRead;
	}

	public static boolean isLinkedForWrite(Context context) {
		return linkedForWrite;
	}

	public static void linkForRead(Activity activity, SocializeAuthListener listener) {
		linkedForRead = true;
		listener.onAuthSuccess(new SocializeSession() {});
	}

	public static void linkForWrite(Activity activity, SocializeAuthListener listener) {
		linkedForWrite = true;
		listener.onAuthSuccess(new SocializeSession() {});
	}

	public static void post(Activity activity, Map<String, Object> postData) {
		Log.i("FacebookUtils", "post " + postData);
	}
}
