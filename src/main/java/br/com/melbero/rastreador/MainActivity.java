/*
 * Shows a first-run consent notice before moving on to NoticeActivity. Agreeing stores the consent
 * and continues; refusing closes this screen.
 */
package br.com.melbero.rastreador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class MainActivity extends Activity {

	public static final String TERMS_OF_USE = "This app runs in the background in order to detect where you parked your car. This information is sent to Fenronor servers so you can use it at any time to locate your parked car.\n\nYou can always disable this functionality using the opt-out option in the app Settings.";
	public static final String PREF_BOOL_FIRST_RUN  = "PrefBoolFirstRun";
	public static final String NOTICE_FIRST_RUN  = "NoticeFirstRun";
	private SharedPreferences mPreferences;
	public static final String COLLECT_AGREE  = "CollectAgree"; 
	public Intent startIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		


		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Once PREF_BOOL_FIRST_RUN is present the notice is skipped entirely; otherwise
		// NOTICE_FIRST_RUN, which defaults to true, decides whether it appears.
		if (!mPreferences.contains(PREF_BOOL_FIRST_RUN)) {
			boolean firstRun = mPreferences.getBoolean(NOTICE_FIRST_RUN, true);
			if (firstRun) {
				AlertDialog alertDialog = new AlertDialog.Builder(this).create(); 
				alertDialog.setTitle("Important Notice!"); 
				alertDialog.setMessage(TERMS_OF_USE);

				alertDialog.setButton("Agree", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Storing NOTICE_FIRST_RUN as false makes later launches go straight to
						// proceed.
						mPreferences.edit().putBoolean(COLLECT_AGREE, true).commit();
						mPreferences.edit().putBoolean(NOTICE_FIRST_RUN, false).commit();
						proceed();
					}
				});

				alertDialog.setButton2("Do not agree", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Keeping the flag true means the notice appears again on the next launch.
						mPreferences.edit().putBoolean(NOTICE_FIRST_RUN, true).commit();
						finish();
					}
				});

				alertDialog.show();
			} else {
				proceed();
			}
		}else{
			proceed();
		}
	}

	private void proceed(){		

		startIntent = new Intent(this, NoticeActivity.class);
		// REORDER_TO_FRONT brings an existing NoticeActivity forward instead of creating another
		// one.
		startIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(startIntent);

		// Finishing removes this screen from the back stack, so pressing Back does not return to
		// the notice.
		finish();
	}
}
