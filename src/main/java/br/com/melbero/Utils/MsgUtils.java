/*
 * Two shortcuts that show a text as a toast, one with the long display time and one with the
 * short.
 */
package br.com.melbero.Utils;

import android.content.Context;
import android.widget.Toast;

public class MsgUtils {

	public static void msgLonga(String msg, Context context) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public static void msgCurta(String msg, Context context) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
