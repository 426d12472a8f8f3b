/*
 * Turns park and depart broadcasts into a status-bar notification. On a parking event, when the
 * "parking_notification" flag in the "PARKING_DATA" preferences is true or unset, it copies the
 * reported coordinates into TrackLocationActivity's static fields and posts a notification that
 * opens MainActivity. A depart event removes that notification by the same ID.
 * seconds2HoursMinutes is a standalone formatter.
 */
package br.com.melbero.rastreador;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class ParkingEventReceiver extends BroadcastReceiver {
	
	String FENRONOR_PARKING = "fenronor.pd.service.intent.PARKING_EVENT";
	String FENRONOR_DEPART = "fenronor.pd.service.intent.DEPART_EVENT";
	/**
	 * The notification posted under this ID in the parking branch is the one the depart branch
	 * cancels.
	 */
	final int PARK_NOTIFICATION_ID = 6547;

	@Override
	public void onReceive(Context context, Intent intent) {

		if (FENRONOR_PARKING.equals(intent.getAction())) {
			try {
				SharedPreferences prefs = context.getSharedPreferences("PARKING_DATA", 0);
				boolean showNotification = prefs.getBoolean("parking_notification", true);

				if (showNotification) {
					Bundle extras = intent.getExtras();
	
					// Without extras nothing is posted, and the stored car position is left as it
					// was.
					if (extras != null) {
						double lat, lon;
						float accuracy;
						long duration;
	
						lat = extras.getDouble("Lat");
						lon = extras.getDouble("Long");
						accuracy = extras.getFloat("Accuracy");
						duration = extras.getLong("Duration");
						// The main screen's Maps tab shows the walking path to this spot.
						TrackLocationActivity.carLat = lat;
						TrackLocationActivity.carLong = lon;
						TrackLocationActivity.showCarPath = true;
						
						NotificationManager mNotificationManager = (NotificationManager)
								context.getSystemService(Context.NOTIFICATION_SERVICE);
		
						Intent notificationIntent = new Intent(Intent.ACTION_ATTACH_DATA);
						notificationIntent.setClassName("br.com.melbero.rastreador","br.com.melbero.rastreador.MainActivity");
					
						// The PendingIntent to launch our activity if the user selects this notification
						PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
								notificationIntent, 0);
	
						// Set the info for the views that show in the notification panel.
						
						CharSequence contentTitle = context.getResources().getString(R.string.park_event_title);
						
						CharSequence contentText = context.getResources().getString(R.string.park_event);

			            // Auto-cancel removes the notification once the user taps it.
			            NotificationCompat.Builder mBuilder =
			                    new NotificationCompat.Builder(context)
			                    .setSmallIcon(R.drawable.ic_launcher)
			                    .setContentTitle(contentTitle)
			                    .setContentText(contentText)
			                    .setAutoCancel(true);
						
							mBuilder.setContentIntent(contentIntent);
				            
							mNotificationManager.notify(PARK_NOTIFICATION_ID, mBuilder.build());
	
					}
				}
			}catch (Exception e) {
				// Any failure while reading preferences or extras, or while building the
				// notification, is only logged, and the broadcast is otherwise dropped.
				Log.e("ParkingEventReceiver", "parking notification not posted", e);
			}
		}

		if (FENRONOR_DEPART.equals(intent.getAction())) {
			NotificationManager mNotificationManager = (NotificationManager)
					context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(PARK_NOTIFICATION_ID);
		}

	}

	/**
	 * Formats a duration as HH:MM and drops leftover seconds. For example, 3725 gives 1 hour, then
	 * (3725 - 3600) / 60 = 2 minutes, so "01:02". Values under 10 get a leading zero, and 100
	 * hours or more print three hour digits.
	 */
	public static String seconds2HoursMinutes(long seconds)
	{
		int parkHours = (int) (seconds / 3600);
		int parkMinutes = (int) ((seconds - parkHours * 3600) / 60);
		String ParkingTime;
		
		if (parkHours < 10)
			ParkingTime = "0" + Integer.toString(parkHours);
		else
			ParkingTime = Integer.toString(parkHours);
		
		
		if (parkMinutes < 10)
			ParkingTime += ":0" + Integer.toString(parkMinutes);
		else
			ParkingTime += ":" + Integer.toString(parkMinutes);
		
		return(ParkingTime);
	}
}
