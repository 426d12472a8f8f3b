/*
 * Embeds the web device-manager page in a WebView and shows a dialog explaining remote location
 * every time the view is created.
 */
package br.com.melbero.rastreador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import br.com.melbero.Utils.MsgUtils;

import com.actionbarsherlock.app.SherlockFragment;

public class Fragment5 extends SherlockFragment{

	Activity act;

	public Fragment5(Activity mActivity){

		act=mActivity;
	}
	public Fragment5(){
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A fragment that the system re-creates gets no activity through the constructor.
		act=getActivity();
		String url="https://www.google.com/android/devicemanager";

		View rootView = inflater.inflate(R.layout.fragment5, container, false);

		try{

			// The WebView is published through StaticHelper.staticWebView, so code outside this
			// fragment can reach the current instance.
			StaticHelper.staticWebView = (WebView)rootView.findViewById(R.id.webview_fragment5);
			StaticHelper.staticWebView.getSettings().setJavaScriptEnabled(true); 
			StaticHelper.staticWebView.getSettings().setDomStorageEnabled(true);

			StaticHelper.staticWebView.loadUrl(url);

			StaticHelper.staticWebView.getSettings().setUserAgentString("Android");

			// With a WebViewClient set, links followed in the page load inside this WebView
			// instead of going to a browser app.
			StaticHelper.staticWebView.setWebViewClient(new MyWebViewClient());

		}catch(Exception e){
			// Any failure while setting up the WebView is reported with the exception text, and
			// the dialog and view are still shown.
			MsgUtils.msgLonga("e: "+e,act);
		}

		AlertDialog alertDialog = new AlertDialog.Builder(act).create(); 
		alertDialog.setTitle(R.string.how_work_remote_location); 
		alertDialog.setMessage(getString(R.string.explain_remote_location));

		// The OK listener does nothing; pressing the button only dismisses the dialog.
		alertDialog.setButton(act.getString(R.string.ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		alertDialog.show();


		return rootView;
	}


}
