/*
 * Turns position and speed readings into driver alerts for speed cameras. checkAlert asks
 * CamerasDataBase about nearby cameras. When a limit is exceeded at a camera not alerted in the
 * last minute, it shows a toast and plays a sound as the alerts bit mask allows, then reports the
 * position to the server. Playback uses a MediaPlayer and flag held statically, so all instances
 * share them and only one clip plays at a time. Resource names, log tags and messages come from
 * decode over STRING_TABLE.
 */
package fenronor.pd.service.camera;

import fenronor.pd.service.MobilityService;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

public class SpeedControl {
	private static final byte[] STRING_TABLE = {56, -85, 43, 106, -11, 1, 4, -1, -5, 25, 2, -6, 5, 4, 4, 3, 17, -3, 18, -12, 3, -38, 1, 5, 77, -63, 1, 5, 52, -36, -1, -12, 27, 4, -1, -5, 25, 2, -6, 5, 4, 4, 3, 17, -3, 18, -12, 3, -38, 1, 5, 77, -63, 1, 5, 52, -37, 0, 2, 2, 21, -8, 23, 19, -12, 27, -17, 6, 15, -2, 18, 0, 9, 22, 40, 4, -44, 4, -1, -5, 25, 2, -6, 5, 4, 4, 3, 17, -3, 18, -12, 3, -38, 1, 5, 77, -63, 1, 5, 52, -41, 4, 5, 0, 8, 6, 9, 10, 4, -1, -5, 25, 2, -6, 5, 4, 4, 3, 17, -3, 18, -12, 3, -38, 1, 5, 77, -63, 1, 5, 52, -41, 5, 4, 50, -8, 11, 13, -3, -18, -7, 4, 35, 17, -3, 18, -12, 23, 61, 2, -6, 5, 4, -34, 34, -6, 5, 4, -28, 49, 4, 11, 3, 2, 2, -71, 78, 10, 11, -6, -3, 24, -10, 4, -51, -7, 75, 8, 8, -2, -64, 78, 15, -78, 4, -1, -5, 25, 2, -6, 5, 4, 4, 3, 17, -3, 18, -12, 3, -38, 1, 5, 77, -63, 1, 5, 52, -33, -4, 34, -6, 5, 4, -28, 35, 17, -46, -21, 49, 26, 24, -50, 4, -1, -5, 25, 2, -6, 5, 4, 4, 3, 17, -3, 18, -12, 3, -38, 1, 5, 77, -63, 1, 5, 52, -34, -3, 2, -6, 5, 4, 0, 9, 3, 17, -3, 18, -12, 3, 7, 12, 2, 1, 8, -8, -2, 21, -12, 24, 0, 8, 4, -1, -5, 25, 2, -6, 5, 4, 4, 3, 17, -3, 18, -12, 3, -38, 1, 5, 77, -63, 1, 5, 52, -35, -2};
	private static int sequence = 15;

	public static final int NO_ALERTS = 0;
	public static final int AUDIO_ALERT_FLAG = 1;
	public static final int TTS_ALERT_FLAG = 2;
	public static final int VIBRATION_ALERT_FLAG = 4;
	public static final int VISUAL_ALERT_FLAG = 8;

	private static MediaPlayer mediaPlayer = null;
	private static boolean isPlaying = false;
	
	/**
	 * Bit mask of the *_ALERT_FLAG values; checkAlert acts only on the visual and audio bits.
	 */
	private int alerts = NO_ALERTS;
	private Context context;
	private CamerasDataBase dataBase;
	/**
	 * These are elapsed-realtime stamps in milliseconds; lastAlertId -1 means no camera is being
	 * suppressed.
	 */
	private long lastToastTime = 0;
	private int lastAlertId = -1;
	private long lastAlertTime = 0;
	/**
	 * This is the suffix appended to the audio resource name in the one-argument audioAlert;
	 * setCameraName replaces it.
	 */
	private String cameraName = decode(STRING_TABLE[9], 54, 45);

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Context
	 *
	 */
	public SpeedControl(Context context, String userToken) {
		this.context = context;
		// The database is built once here with the user token, so update, checkCamerasDistance and
		// checkCamerasForAlert all go through this one instance.
		dataBase = new CamerasDataBase(this.context, userToken);
		if( (MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
			Log.i(decode(sequence + 1, 130, STRING_TABLE[67]), decode(STRING_TABLE[57], STRING_TABLE[57] | 0x96, STRING_TABLE[171]) + userToken);
		}
	}

	/**
	 * 	Sets audio alert voice file name.
	 * @param filename
	 *            Audio alert voice file name.
	 */
	public void setCameraName(String filename)
	{
		cameraName = filename;
	}

	/**
	 * Updates the speed cameras data.
	 */
	public void update ()
	{
		dataBase.update();
	}
	
	/**
	 * 	Alerts mask of AUDIO_ALERT_FLAG, TTS_ALERT_FLAG, VIBRATION_ALERT_FLAG and VISUAL_ALERT_FLAG.
	 */

	public int getAlerts() {
		return alerts;
	}

	public void setAlerts(int alerts) {
		this.alerts = alerts;
	}

	/**
	 * Checks if there are speed cameras near from given location.
	 * 
	 * @param aLat
	 *            Latitude
	 * @param aLon
	 *            Longitude
	 * @return True or False
	 */
	public boolean checkIfCameraNear (double aLat, double aLon,double bearing)
	{
		// Delegates entirely to the database, passing bearing through unchanged.
		return dataBase.checkCamerasDistance(aLat, aLon,bearing);
	}

	private void cleanup() {
	}

	/**
	 * Checks speed alerts.
	 * 
	 * @param speed
	 *            User speed.
	 */
	public boolean checkAlert(Context context, double lat, double lon, int speed, int bearing, boolean useDirection) {
		CamerasDataBase.Alert alert = dataBase.checkCamerasForAlert(lat, lon, speed, bearing, useDirection);

		// After 60 seconds the last camera is forgotten so it may alert again: with an alert at
		// 100000 ms, a call at 150000 ms keeps it suppressed (160000 is not below 150000), while a
		// call at 170000 ms clears it.
		if( lastAlertTime + 60000 < SystemClock.elapsedRealtime()) {
			lastAlertId = -1;
		}

		// An alert fires only when the limit is exceeded and the camera differs from the one last
		// alerted, so repeated calls near one camera give at most one alert per minute.
		if( alert.exceeded && (alert.cameraIndex != lastAlertId)) {

			//
			// Show alert, when the alerts mask asks for it
			//
			if ((alerts & VISUAL_ALERT_FLAG) != 0)
				showSpeedToast(context, 200, alert.speedLimit);

			//
			// Play alert, when the alerts mask asks for it
			//
			if ((alerts & AUDIO_ALERT_FLAG) != 0)
				audioAlert(context);

			// These are recorded whether or not the mask allowed the toast or the sound, so
			// suppression also applies when the mask is NO_ALERTS.
			lastAlertId = alert.cameraIndex;
			lastAlertTime = SystemClock.elapsedRealtime();


			// Longitude, latitude and speed are reported only when an alert is due, whatever the
			// alerts mask shows or plays.
			MobilityService.SendLogToServer(decode(STRING_TABLE[16], 205, STRING_TABLE[171]) + lon + decode(STRING_TABLE[219], 69, STRING_TABLE[57]) + lat + decode(STRING_TABLE[171], 144, STRING_TABLE[57]) + speed);
		}

		// The result follows the database alone, so callers get true on every exceeded call, even
		// when the alert itself was suppressed.
		return alert.exceeded;


	}
	
	private void showSpeedToast( Context context, int duration, double speedLimit) {
		// Toasts are spaced at least 4000 ms apart; a call inside that window returns without
		// showing anything and without moving lastToastTime.
		if( lastToastTime + 4000 > SystemClock.elapsedRealtime()) {
			return;
		}

		lastToastTime = SystemClock.elapsedRealtime();
		
	    Toast toast = new Toast(context);
	    LinearLayout lin = new LinearLayout(context);
	    
	    lin.setOrientation(LinearLayout.VERTICAL);
	    ImageView imageView = new ImageView(context);

		// Exact limits from 50 to 110 in steps of 10 each have their own image, found by name in
		// the app package; any other value, such as 65 or 0, gets the fallback image.
		if (speedLimit == 50) {
			imageView.setImageResource(MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(), decode(STRING_TABLE[62], 59, -STRING_TABLE[100]), decode(STRING_TABLE[12], STRING_TABLE[12] | 0x18, STRING_TABLE[28] + 1)));
		} else if (speedLimit == 60) {
			imageView.setImageResource(MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(), decode(STRING_TABLE[62], 59, -STRING_TABLE[100]), decode(STRING_TABLE[12], STRING_TABLE[10], STRING_TABLE[28] + 1)));
		} else if (speedLimit == 70) {
			imageView.setImageResource(MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(), decode(STRING_TABLE[62], 59, -STRING_TABLE[100]), decode(STRING_TABLE[12], 267, STRING_TABLE[28] + 1)));
		} else if (speedLimit == 80) {
			imageView.setImageResource(MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(), decode(STRING_TABLE[62], 59, -STRING_TABLE[100]), decode(STRING_TABLE[12], 218, STRING_TABLE[28] + 1)));
		} else if (speedLimit == 90) {
			imageView.setImageResource(MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(), decode(STRING_TABLE[62], 59, -STRING_TABLE[100]), decode(STRING_TABLE[12], 180, STRING_TABLE[28] + 1)));
		} else if (speedLimit == 100) {
			imageView.setImageResource(MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(), decode(STRING_TABLE[62], 59, -STRING_TABLE[100]), decode(STRING_TABLE[6], 73, STRING_TABLE[28] + 1)));
		} else if (speedLimit == 110) {
			imageView.setImageResource(MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(), decode(STRING_TABLE[62], 59, -STRING_TABLE[100]), decode(STRING_TABLE[6], 104, STRING_TABLE[28] + 1)));
		} else {
			imageView.setImageResource(MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(), decode(STRING_TABLE[62], 59, -STRING_TABLE[100]), decode(STRING_TABLE[137], 243, STRING_TABLE[0])));
		}
		
			// The animation resource is also looked up by name and attached to the image before
			// the view goes into the toast.
			Animation animation = AnimationUtils.loadAnimation(context, MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(), decode(STRING_TABLE[32], 66, -STRING_TABLE[21]), decode(STRING_TABLE[9], 99, STRING_TABLE[2])));

	        imageView.setAnimation(animation);

		lin.addView(imageView);
		toast.setView(lin);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * Produces audio alert.
	 * 
	 * @param context
	 *            Context
	 */
	public void audioAlert(Context context) {
			// A new clip starts only when no player exists or the previous one has finished or
			// been stopped; while a clip plays, further calls do nothing.
			if (mediaPlayer == null || isPlaying == false) {
				try {
					// MediaPlayer.create returns null when the resource cannot be prepared, and
					// then nothing plays and isPlaying stays false; a thrown exception is
					// swallowed with the same outcome.
					mediaPlayer = MediaPlayer.create(context, MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(),
							decode(-STRING_TABLE[158], STRING_TABLE[32], STRING_TABLE[0] - 1),
							decode(-STRING_TABLE[158], STRING_TABLE[57], STRING_TABLE[0]) + cameraName));
			
					if (mediaPlayer != null) {
						mediaPlayer.setScreenOnWhilePlaying(true);
						isPlaying = true;
						// The listener clears the flag and releases the player once the clip ends,
						// which lets the next alert start a new clip.
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer arg0) {
							    isPlaying = false;
								mediaPlayer.release();
							}

						});
						mediaPlayer.start();
						
					}

				} catch (Exception ex) {

				}
			}

	}
	
	/**
	 * Produces audio alert.
	 * 
	 * @param context
	 *            Context
	 */
	public void audioAlert(Context context, String filename) {
			if (mediaPlayer == null || isPlaying == false) {
				try {
					// Works the same as the one-argument form, except that the caller's filename
					// replaces cameraName as the resource name suffix.
					mediaPlayer = MediaPlayer.create(context, MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(),
							decode(-STRING_TABLE[158], STRING_TABLE[32], STRING_TABLE[0] - 1),
							decode(-STRING_TABLE[158], STRING_TABLE[57], STRING_TABLE[0]) + filename));
			
					if (mediaPlayer != null) {
						mediaPlayer.setScreenOnWhilePlaying(true);
						isPlaying = true;
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer arg0) {
							    isPlaying = false;
								mediaPlayer.release();
							}

						});
						mediaPlayer.start();
						
					}

				} catch (Exception ex) {

				}
			}

	}
	
	public void audioAlertStop(Context context) {
			// Only a playing clip is released; the field keeps the released player, and the next
			// audioAlert creates a fresh one because isPlaying is now false.
			if (mediaPlayer != null && isPlaying == true) {
				isPlaying = false;
				mediaPlayer.release();
			}
	}
		
	private void vibrate2(Context context, long interval) {
		// The service name comes from decode, and the cast relies on that service being a
		// Vibrator.
		Vibrator v = (Vibrator) context.getSystemService(decode(STRING_TABLE[62], 260, 59));
		v.vibrate(interval);
	}
	
	// Decodes a string from the delta-encoded STRING_TABLE.
	private static String decode(int lengthKey, int offset, int start) {
		// The output has 31 - lengthKey bytes; the first is start + 59, and each next one adds
		// STRING_TABLE[i] - 5 to the previous, with i starting at offset + 4. Bytes become chars 0
		// to 255, and the string is interned.
		final int length = 31 - lengthKey;
		int k = 0;
		int n = start + 59;
		final byte[] bytes = STRING_TABLE;
		int i = offset + 4;
		final byte[] data = new byte[length];
		final int e = length - 1;
		if (bytes == null) {
			n = e + i - 5;
			i++;
		}
		while (true) {
			data[k] = (byte) n;
			if (k++ == e) {
				return new String(data, 0).intern();
			}
			n = n + bytes[i] - 5;
			i++;
		}
	}
}
