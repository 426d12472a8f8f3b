/*
 * Shows the stored location records as a list and opens maps for the current fix or for a chosen
 * record. All state lives in static fields, so the static methods need act or a passed activity
 * whose layout holds the list, count and coordinate views. criarListView reads DBAdapter rows
 * through a cursor, turns each row into an ItemListView with an accuracy icon, and installs a new
 * AdapterListView. verMapaItemLista and verRotaItemLista then look items up by position in that
 * adapter, so they depend on the most recent build.
 */
package br.com.melbero.rastreador;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.melbero.Utils.AppStoreUtils;
import br.com.melbero.Utils.DBAdapter;
import br.com.melbero.Utils.MsgUtils;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class Fragment1 extends SherlockFragment{

	/**
	 * Only the one-argument constructor assigns this; the empty constructor leaves whatever value
	 * was set before.
	 */
	public  static Activity act;
	public static TextView location;
	public static TextView tv_lon;
	public static TextView tv_lat;
	public static TextView tv_date_hora;
	public static TextView tv_numero_registros; 
	public static ListView listView;
	public static ArrayList<ItemListView> itens;
	public static AdapterListView adapterListView;
	public static ItemListView item1;
	public static Cursor c;
	public Fragment1(Activity mActivity){
		act=mActivity;
	}
	public Fragment1(){

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(
				R.layout.fragment1, container, false);

		AdView adView = (AdView) rootView.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		criarListView(act);

		TrackLocationActivity.alarmManagerAutoRecord(act);
		
		try{
			// The coordinate views are filled only once a shared fix exists; until then their text
			// is left as it is, and errors are only logged.
			if(TrackLocationActivity.latitude_compartilhada!=null){

				tv_lat = (TextView) act.findViewById(R.id.lat);
				tv_lon = (TextView) act.findViewById(R.id.lon);
				location = (TextView) act.findViewById(R.id.location);

				tv_lat.setText(String.valueOf(TrackLocationActivity.latitude_compartilhada));
				tv_lon.setText(String.valueOf(TrackLocationActivity.longitude_compartilhada));
				location.setText(String.valueOf(TrackLocationActivity.precisao_compartilhada));

			}
		}catch(Exception e){
			Log.d("onResume Fragment1", "onResume Fragment1 error: "+e);
		}
	}

	public static void verMapa() {

		tv_lat = (TextView) act.findViewById(R.id.lat);
		tv_lon = (TextView) act.findViewById(R.id.lon);
		location = (TextView) act.findViewById(R.id.location);

		// While the latitude view still shows the updating text there is no fix to map, so a
		// message is shown instead.
		if(tv_lat.getText().toString().contains(act.getString(R.string.atualizando))){
			MsgUtils.msgLonga(act.getString(R.string.semProvedorAcesso),act);

		}else{

			// coordinates are passed to the map in microdegrees
			int lat = (int) (Double.parseDouble(tv_lat.getText().toString())*1e6);
			// Microdegrees fit in an int, since 180 degrees is 180000000, below 2^31; for example
			// -23.55 becomes -23550000.
			int lon = (int) (Double.parseDouble(tv_lon.getText().toString())*1e6);
			int accu = Integer.parseInt(location.getText()+"");

			Intent i = new Intent(act,MapShow.class);
			i.putExtra("lat", lat);
			i.putExtra("lon", lon);
			i.putExtra("accuracy", accu);
			// "mapa" marks the current fix, while verMapaItemLista sends "banco_de_dados" for a
			// stored record.
			i.putExtra("tipo","mapa");

			act.startActivity(i);
		}

	}
	/**
	 * Fills the list with the records for the given date. Each row gets the same accuracy icon as
	 * in the full list, and no click listener is attached.
	 */
	public static void criarListView(final Activity mainactivity, String date){

		tv_numero_registros = (TextView) mainactivity.findViewById(R.id.numeroRegistros); 

		try{
			listView = (ListView) mainactivity.findViewById(R.id.tela_consulta_listView);
			itens = new ArrayList<ItemListView>();

			DBAdapter db = new DBAdapter(mainactivity);
			db.open();

			c = db.getTitleByDay(date);
			if(c.moveToFirst()){
				int numeroRegistro = c.getCount();
				tv_numero_registros.setText(String.valueOf(numeroRegistro));

				do{

					// The icon starts as unknown and stays unknown if the accuracy text is not an
					// integer, because the catch does not change it; any value above 1000 gives
					// lowest.
					int imagem = R.drawable.unknown;
					try{
						if((Integer.valueOf(c.getString(4)))<=10){
							imagem = R.drawable.accuracy_highest;
						}else if((Integer.valueOf(c.getString(4)))<=100){
							imagem = R.drawable.accuracy_highest;
						}else if(Integer.valueOf((c.getString(4)))<=500){
							imagem = R.drawable.accuracy_medium;
						}else if(Integer.valueOf((c.getString(4)))<=1000){
							imagem = R.drawable.accuracy_low;
						}else{
							imagem = R.drawable.accuracy_lowest;
						}
					}catch(Exception e){
					}


					// Column 4 is used only for the icon; columns 1, 2, 3, 0 and 5 are passed to
					// the item in that order.
					item1 = new ItemListView(c.getString(1),
							c.getString(2),
							c.getString(3),
							c.getString(0),
							c.getString(5),imagem);
					itens.add(item1);

				}while(c.moveToNext());

			}else{
				tv_numero_registros.setText("0");
			}
			c.close();
			db.close();

			adapterListView = new AdapterListView(itens,mainactivity);
			listView.setAdapter(adapterListView);
			// A cache color hint of 0 is transparent, so the list draws no solid color behind its
			// rows while scrolling.
			listView.setCacheColorHint(0);
		}catch(Exception e){Log.d("tela", "erro: "+e);}
	}
	public static void criarListView(final Activity mainactivity){

		tv_numero_registros = (TextView) mainactivity.findViewById(R.id.numeroRegistros); 

		try{
			listView = (ListView) mainactivity.findViewById(R.id.tela_consulta_listView);
			// The activity must implement AdapterView.OnItemClickListener; otherwise the cast
			// throws, the catch logs it, and the list is not rebuilt.
			listView.setOnItemClickListener((AdapterView.OnItemClickListener) mainactivity);

			itens = new ArrayList<ItemListView>();

			int imagem;

			DBAdapter db = new DBAdapter(mainactivity);
			db.open();

			c = db.getAllTitles();
			// An empty cursor sets the count to 0 and installs an adapter over an empty list.
			if(c.moveToFirst()){
				int numeroRegistro = c.getCount();
				tv_numero_registros.setText(String.valueOf(numeroRegistro));

				do{

					try{
						// Thresholds: up to 100 gives highest, up to 500 medium, up to 1000 low,
						// and above 1000 lowest. For example, "320" gives medium, and text that is
						// not an integer gives unknown through the catch.
						if((Integer.valueOf(c.getString(4)))<=10){
							imagem = R.drawable.accuracy_highest;
						}else if((Integer.valueOf(c.getString(4)))<=100){
							imagem = R.drawable.accuracy_highest;
						}else if(Integer.valueOf((c.getString(4)))<=500){
							imagem = R.drawable.accuracy_medium;
						}else if(Integer.valueOf((c.getString(4)))<=1000){
							imagem = R.drawable.accuracy_low;
						}else if((Integer.valueOf((c.getString(4)))>1000)){
							imagem = R.drawable.accuracy_lowest;
						}else{
							imagem = R.drawable.unknown;
						}
					}catch(Exception e){
						imagem = R.drawable.unknown;
					}


					item1 = new ItemListView(c.getString(1),
							c.getString(2),
							c.getString(3),
							c.getString(0),
							c.getString(5),
							imagem);
					itens.add(item1);

				}while(c.moveToNext());

			}else{
				tv_numero_registros.setText("0");
			}
			c.close();
			db.close();

			adapterListView = new AdapterListView(itens,mainactivity);
			listView.setAdapter(adapterListView);
			listView.setCacheColorHint(0);
		}catch(Exception e){Log.d("tela", "erro: "+e);}
	}
	public static void verMapaItemLista(int position, Activity act){
		// position must index the adapter built by the latest criarListView call, whether that
		// call built the full list or the list for one date.
		ItemListView item= adapterListView.getItem(position);
		Intent myIntent1 = new Intent(act,MapShow.class ); 

		int lat = (int) (Double.parseDouble(item.getLatitude())*1e6);
		int lon = (int) (Double.parseDouble(item.getLongitude())*1e6);
		// The item's db_id text must parse as a long; the row it selects supplies the accuracy.
		long db_id =Long.parseLong(item.getDb_id());
		int accu = 0 ;
		DBAdapter db = new DBAdapter(act);
		db.open();
		Cursor c = db.getTitle(db_id);
		if(c.moveToFirst()){
			do{
				// The accuracy comes from the last row read, and it is 0 when no row matches or
				// when the value is not an integer.
				accu = 0;
				try{
					accu = Integer.valueOf (c.getString(4));
				}catch(Exception e){}
			}while(c.moveToNext());
		}else 
			Log.d("LOG", "FIM do while da database");
		c.close();
		db.close();

		myIntent1.putExtra("lat", lat);
		myIntent1.putExtra("lon",lon);
		myIntent1.putExtra("tipo","banco_de_dados");
		myIntent1.putExtra("accuracy",accu);
		act.startActivity(myIntent1);
	}
	public static void verRotaItemLista(int position, Activity act){
		ItemListView item= adapterListView.getItem(position);

		long db_id =Long.parseLong(item.getDb_id());
		DBAdapter db = new DBAdapter(act);
		db.open();
		Cursor c = db.getTitle(db_id);
		if(c.moveToFirst()){
			do{
				try{
					Integer.valueOf (c.getString(4));
				}catch(Exception e){}
			}while(c.moveToNext());
		}else 
			Log.d("LOG", "FIM do while da database");
		c.close();
		db.close();

		// With no shared fix there is no start for the route, as in verMapa.
		if(TrackLocationActivity.latitude_compartilhada==null){
			MsgUtils.msgLonga(act.getString(R.string.semProvedorAcesso),act);
			return;
		}
		// The route runs from the shared fix (saddr) to the chosen record (daddr) and opens in
		// whatever app handles the view intent.
		String url = "https://maps.google.com/?f=l&saddr="+TrackLocationActivity.latitude_compartilhada+","+TrackLocationActivity.longitude_compartilhada
				+"&daddr="+item.getLatitude()+","+item.getLongitude()+"&view=map";
		Intent intent = new Intent(Intent.ACTION_VIEW, 
				Uri.parse(url));
		act.startActivity(intent);
	}
	public void rateIt() {
		// This uses the fragment's own startActivity, so the fragment must be attached to an
		// activity.
		startActivity(AppStoreUtils.retornaLoja());
	}
}
