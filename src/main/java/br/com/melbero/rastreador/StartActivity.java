/*
 * Shows a one-time terms-of-use dialog before MainActivity. onCreate reads the first-run flag from
 * the default shared preferences. While the flag is true, Accept stores false and opens
 * MainActivity, and Decline stores true and closes, so the terms come back on the next start. With
 * the flag false, onCreate forwards to MainActivity at once and finishes without any UI.
 * NoticeActivity reads and writes this same key in the same preferences, so accepting in either
 * skips the dialog in both.
 */
package br.com.melbero.rastreador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class StartActivity extends Activity {
	
	/**
	 * Set only when MainActivity is about to be launched.
	 */
	public Intent startIntent;
	private SharedPreferences mPreferences;
	
	/**
	 * Same string as NoticeActivity's key; getBoolean returns true when it was never written.
	 */
	public static final String PREF_BOOL_FIRST_RUN = "PrefBoolFirstRun";
	public static final String TERMS_OF_USE = "By clicking on \"Accept\" you confirm that: \n" +
			"\n" +
			"1.	You have read and agreed to Our terms of use further detailed at www.fenronor.com (\"Terms of Use\"), privacy policy further detailed at www.fenronor.com (\"Privacy Policy\"), and copyright policy further detailed at www. fenronor.com (\"Copyright Policy\"). The use of this application - Track Location & Car (\"Application\")- is subject to Your agreement to the terms of the aforementioned Terms of Use, Privacy Policy, and Copyright Policy (collectively, the \"Agreements\"), and indicates Your consent to such terms. This summary does not replace any of the Agreements, and is intended for Your convenience only.\n" +
			"\n" +
			"2.	Your use of the Application is at Your sole risk. Location and other data may not be accurate. \n" +
			"\n" +
			"3.	You agree to use the Application solely in accordance with any applicable law, including all laws and regulations governing transportation. \n" +
			"\n" +
			"4.	We have neither control over nor responsibility for the online connection required to use the Application in any way nor control over or responsibility for any disruption, failure or breakdown of such online connection. \n" +
			"\n" +
			"5.	The Application is distributed without any warranty, and only in the hope it will be useful. For more details see the Terms of Use. \n" +
			"\n" +
			"6.	You hereby confirm that You own all exclusive rights to any data and/or information and/or content which you provide to Us through the Application (collectively, the \"Content\"), and may license such rights to Us. You keep all title and rights to the Content, but You grant Us a worldwide, free, non-exclusive, irrevocable, transferrable and perpetual license to use, copy, distribute, create derivate works of, publicly display, publicly perform, sub-license and exploit in any other manner the Content. Subject to the aforementioned, We and Our licensors keep all title and rights to the Application's database, which You may use for non-commercial and private purposes only. \n" +
			"\n" +
			"7.	Neither We nor any of Our shareholders, directors, employees, advisors, service providers (including anyone on behalf of any of them) shall be liable to You and/or to any third party for any reason whatsoever, as a result of usage of the Application. You hereby irrevocably release all of the above from any liability of any kind, for any consequences arising out of any use of the Application, including without limitation for any loss of profit, damage to reputation, fee, expense, and any kind of damage (whether direct or indirect and/or financial or non-financial).\n";

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	    boolean firstRun = mPreferences.getBoolean(PREF_BOOL_FIRST_RUN, true);
	    if (firstRun) {
	    	// No content view is set, so the dialog alone covers this activity until a button is
	    	// pressed.
	    	AlertDialog  alertDialog = new AlertDialog.Builder(this).create();
	    	alertDialog.setTitle("Terms of use");
	    	alertDialog.setMessage(TERMS_OF_USE);
	    	alertDialog.setButton("Accept", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
		    		// commit() saves synchronously, so the accepted state is stored before
		    		// finish() tears the activity down.
		    		mPreferences.edit().putBoolean(PREF_BOOL_FIRST_RUN, false).commit();
					startIntent = new Intent(StartActivity.this,
							MainActivity.class);
					// If a MainActivity is already in the task, it is moved to the front rather
					// than created again.
					startIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					
					startActivity(startIntent);
					// Without finish(), this blank gate would stay in the back stack behind
					// MainActivity.
					finish();
				}
			});
	    	alertDialog.setButton2("Decline", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
		    		// Declining keeps the flag true, so the terms are shown again the next time
		    		// this activity starts.
		    		mPreferences.edit().putBoolean(PREF_BOOL_FIRST_RUN, true).commit();
	    	    	finish();
				}
			});
	    	alertDialog.show();
	    }
	    else{
	    		    						
			startIntent = new Intent(StartActivity.this,
					MainActivity.class);
			
			startIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
			startActivity(startIntent);
			// This returning-user path makes the same launch as Accept but leaves the preferences
			// untouched.
			finish();
	    }
	    
	}

}
