package br.com.melbero.rastreador;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.melbero.Utils.MsgUtils;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Has no view of its own: creating it opens a maps link in another app and returns a null view.
 */
public class Fragment2 extends SherlockFragment{


	Activity act;

	public Fragment2(Activity mActivity){

		act=mActivity;
	}
	public Fragment2(){
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A fragment that the system re-creates gets no activity through the constructor.
		act=getActivity();
		String uri=null;

		if(TrackLocationActivity.latitude_compartilhada==null){
			MsgUtils.msgLonga(act.getString(R.string.semProvedorAcesso),act);
			uri = "http://maps.google.com.br";
		}else{
			uri = "https://maps.google.com/maps?q=loc:"+TrackLocationActivity.latitude_compartilhada+","+TrackLocationActivity.longitude_compartilhada;
		}

		// When set and a shared fix is known, directions from it to the car replace the plain
		// location link. onDestroy clears the flag, so it applies to a single opening.
		if(TrackLocationActivity.showCarPath && TrackLocationActivity.latitude_compartilhada!=null){
			uri = "https://maps.google.com/maps?saddr="+TrackLocationActivity.latitude_compartilhada+","+TrackLocationActivity.longitude_compartilhada+"&daddr="+(TrackLocationActivity.carLat)+","+(TrackLocationActivity.carLong)+"&directionsmode=walking";
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		startActivity(intent);

		return null;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		TrackLocationActivity.showCarPath=false;
	}

}
