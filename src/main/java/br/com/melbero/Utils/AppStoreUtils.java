package br.com.melbero.Utils;

import android.content.Intent;
import android.net.Uri;

/**
 * 
 * Classe que verifica qual loja o aplicativo está associado
 *
 */
public class AppStoreUtils implements Values {

	/**
	 * Finds the store specific intent to open the app's link, either
	 * Google play , Samsung apps or Amazon store, specified by
	 * Values.STORE definition
	 * 
	 * @return the intent for the Amazon or Samsung store, or for Google Play otherwise
	 */
	public static Intent retornaLoja(){
		// The returned Intent is never null, because each branch assigns one.
		Intent StoreIntent = null;
		
		// The comparison is case-sensitive. Any STORE value other than "AMAZON" or "SAMSUNG" opens
		// Google Play.
		if(STORE.equals("AMAZON"))
			StoreIntent = new Intent(Intent.ACTION_VIEW, 
				  Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=br.com.melbero.rastreador"));
		else{
			if(STORE.equals("SAMSUNG"))
				StoreIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("samsungapps://ProductDetail/br.com.melbero.rastreador"));
			else
				StoreIntent = new Intent(Intent.ACTION_VIEW,
					    Uri.parse("market://details?id=br.com.melbero.rastreador"));
		}
		
		
		return  StoreIntent;
		
	}
	
	
	
	
}
