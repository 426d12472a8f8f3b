/*
 * Builds and shows the app's modal dialogs and sends each choice on to the database, file export,
 * list, map and social-network helpers. Each public static method creates an AlertDialog.Builder
 * or a DatePickerDialog on the given activity and fills it with localized strings. Its real work
 * happens inside click listeners, which run on the UI thread after the method has already
 * returned. Several dialogs lead into others: the record menu opens details, rename, delete
 * confirmation or the share menu, and the filter menu opens the date picker. Database work follows
 * the pattern open, read or write, close, and each write is followed by a Fragment1 list rebuild
 * so the list shows the change.
 */
package br.com.melbero.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import br.com.melbero.rastreador.Fragment1;
import br.com.melbero.rastreador.MainActivity;
import br.com.melbero.rastreador.MapaWeb;
import br.com.melbero.rastreador.R;
import br.com.melbero.rastreador.TrackLocationActivity;

import com.lorlanix.api.SocializeSession;
import com.lorlanix.error.SocializeException;
import com.lorlanix.listener.SocializeAuthListener;
import com.lorlanix.networks.facebook.FacebookUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no state; every method takes an activity and uses it both as the dialog context and as the
 * source of resources.
 */
public class AlertUtils {
	
	
	
	/**
	 * fala para o usuario ativar o GPS do seu dispositivo
	 *
	 */
	 
	 public static void messageToEnable(final MainActivity ma){
		 Resources r = ma.getResources();
		    // setCancelable(false) means the back button and taps outside do not close the prompt,
		    // so the user must press yes or no.
		    final AlertDialog.Builder builder = new AlertDialog.Builder(ma);
		    builder.setTitle(r.getString(R.string.enable_network_and_gps));
		    builder.setMessage(r.getString(R.string.no_network_location))
		    
		           .setCancelable(false)
		           .setPositiveButton(r.getString(R.string.yes), new DialogInterface.OnClickListener() {
		               public void onClick(final DialogInterface dialog, final int id) {
		            	  // Opens the system location-source settings screen by its action string.
		            	  // The button press dismisses the dialog, and nothing here waits for the
		            	  // user to return.
		            	  Intent in = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
		            	  in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            	  ma.startActivity(in);
		           }
		         })
		           .setNegativeButton(r.getString(R.string.no), new DialogInterface.OnClickListener() {
		               public void onClick(final DialogInterface dialog, final int id) {
		                    dialog.cancel();
		               }
		           });
		    final AlertDialog alert = builder.create();
		    alert.show();
	 }
	
	/**
	 * fala para o usuario ativar o GPS do seu dispositivo
	 *
	 */
	 
	 public static void messageToEnableNetwork(final MainActivity ma){
		 
		 // Shows the same non-cancelable prompt, with the same title, message and buttons, as
		 // messageToEnable.
		 Resources r = ma.getResources();
		      Settings.Secure.getString(ma.getContentResolver(),  Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		         final AlertDialog.Builder builder = new AlertDialog.Builder(ma);
		          builder.setTitle(r.getString(R.string.enable_network_and_gps));
		         builder.setMessage(r.getString(R.string.no_network_location))
		                .setCancelable(false)
		                .setPositiveButton(r.getString(R.string.yes), new DialogInterface.OnClickListener() {
		                    public void onClick(final DialogInterface dialog, final int id) {
		                   Intent in = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
			            	  in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            	  ma.startActivity(in);
		                    }
		                })
		                .setNegativeButton(r.getString(R.string.no), new DialogInterface.OnClickListener() {
		                    public void onClick(final DialogInterface dialog, final int id) {
		                         dialog.cancel();
		                    }
		                });
		         final AlertDialog alert = builder.create();
		         alert.show();
	 }
			 
	 
		/**
		 * Lets the user pick an export format; the chosen FileUtils method does all of the saving.
		 */
		public static void exportarArquivo(final TrackLocationActivity main){
			Resources r = main.getResources();
		    // The labels are fixed, untranslated text. Their order sets the index the click
		    // listener receives, so 0 is CSV and 1 is KML.
		    final CharSequence[] items = {"CSV (EXCEL)", "KML (Google Maps/Earth)"};

		    final AlertDialog.Builder builder = new AlertDialog.Builder(main);
		    builder.setTitle(r.getString(R.string.export_choose));
		    builder.setItems(items, new DialogInterface.OnClickListener() {
		    	
		        public void onClick(final DialogInterface dialog, final int item) {
		            // Tapping an item dismisses the dialog and passes the item's position in
		            // items.
		            switch (item) {
		            case 0:
		            	FileUtils.saveFileCsvFormat(main);
		            	break;
		            case 1:
		            	
		            	FileUtils.saveFileKmlFormat(main);
		            	break;
			           
			       
		            }
		        }
		    });
		    final AlertDialog alert = builder.create();
		    alert.show();
		}
		

		/**
		 * Filtra a lista - por dia
		 * 
		 */
		public static void filtraLista(final TrackLocationActivity main){
			Resources r = main.getResources();
		    // Index 0 asks for a single day through the date picker. Index 1 lists every record
		    // with no date filter.
		    final String[] items = {r.getString(R.string.single_day), r.getString(R.string.all_day)};

		    final AlertDialog.Builder builder = new AlertDialog.Builder(main);
		    builder.setTitle(r.getString(R.string.filter_saved));
		    builder.setItems(items, new DialogInterface.OnClickListener() {
		    	
		        public void onClick(final DialogInterface dialog, final int item) {
		            switch (item) {
		            case 0:
		            
		            	// Returns at once; the filtered list is built later by the picker's own
		            	// listener.
		            	showDayDialog(main);
		            	
		            	break;
		            case 1:
		            	Fragment1.criarListView(main);
		            	break;
			           
			       
		            }
		        }
		    });
		    final AlertDialog alert = builder.create();
		    alert.show();
		
		}

		/**
		 * Opens a date picker preset to today. Once a date is set, the list is rebuilt, filtered
		 * to that day. Cancelling the picker leaves the list as it was.
		 */
		public static void showDayDialog(final TrackLocationActivity main){
		
				Resources r = main.getResources();
		
				Calendar cal = Calendar.getInstance();
			    // MONTH is zero-based, as the picker expects, so the picker opens on today's date.
			    int iDay = cal.get(Calendar.DAY_OF_MONTH);
			    int iMonth = cal.get(Calendar.MONTH);
			    int iYear = cal.get(Calendar.YEAR);	    		 
			    DatePickerDialog dateDlg = new DatePickerDialog(main, 
			    new DatePickerDialog.OnDateSetListener() { 
			        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) { 
			        	 Time chosenDate = new Time();
			        	    // Time.set takes day, month and year in that order, with a zero-based
			        	    // month just like the picker's. toMillis(true) ignores the
			        	    // daylight-saving flag when it converts.
			        	    chosenDate.set(dayOfMonth, monthOfYear, year);
			        	    long dtDob = chosenDate.toMillis(true);

			        	    // The filter key is the date as zero-padded year/month/day text. For
			        	    // example, month index 2 and day 5 give a string ending in /03/05,
			        	    // which Fragment1 receives as a String.
			        	    CharSequence strDate = DateFormat.format ("yyyy/MM/dd", dtDob);
			        		Fragment1.criarListView(main,strDate.toString());
			              
			        } 
			    }, iYear, iMonth, iDay); 
			    dateDlg.setTitle(r.getString(R.string.select_the_time));
			    dateDlg.show();
    
  }

	/**
	 * Offers the same two formats, under the same title, as exportarArquivo and calls the same
	 * FileUtils save methods, here passing the MainActivity.
	 */
	public static void importarArquivo(final MainActivity main) {
		
		Resources r = main.getResources();
	    final CharSequence[] items = {"CSV (EXCEL)", "KML (Google Maps/Earth)"};

	    final AlertDialog.Builder builder = new AlertDialog.Builder(main);
	    builder.setTitle(r.getString(R.string.export_choose));
	    builder.setItems(items, new DialogInterface.OnClickListener() {
	    	
	        public void onClick(final DialogInterface dialog, final int item) {
	            switch (item) {
	            case 0:
	            	FileUtils.saveFileCsvFormat(main);
	            	break;
	            case 1:
	            	
	            	FileUtils.saveFileKmlFormat(main);
	            	break;
		           
		       
	            }
	        }
	    });
	    final AlertDialog alert = builder.create();
	    alert.show();
		
	}
	
	
	
	/**
	 * Shows a free-text prompt. On OK, it opens MapaWeb on a map search for whatever was typed.
	 */
	public static void findByAddress(final Activity act){
		
		
		final EditText et = new EditText(act);
		final AlertDialog.Builder  alert =  new AlertDialog.Builder(act);
		   
		     //define o titulo
		     alert.setTitle(act.getResources().getString(R.string.manual_insertion));
		     final LinearLayout ll = new LinearLayout(act);
		     ll.setOrientation(LinearLayout.VERTICAL);
		     
		     alert.setView(et);
		     
		     //define um botão como positivo
		     alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		     // Uri.encode escapes the typed text for use in a query; for example, Rua A 10 becomes
		     // Rua%20A%2010. An empty entry still opens MapaWeb, with an empty q value.
		     public void onClick(DialogInterface dialog, int which) {
		         // The typed text, encoded, becomes the q parameter of the maps address. MapaWeb
		         // receives that address under the "url" extra.
		         String url = "https://maps.google.com/?q="+Uri.encode(et.getText().toString());
		         
		         Intent i = new Intent(act.getBaseContext(),MapaWeb.class);
		         i.putExtra("url", url);
		         act.startActivity(i);
		  }
		});
		     
		     //define um botão como negativo.
		     alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
		      dialog.dismiss();
		  }
		});
		     
		     //exibe
		     alert.show();
		
	}
	
	/**
	 * Builds a vertical form with latitude, longitude and place-name fields and saves a new record
	 * from them on OK. If the input cannot be parsed, an error message is shown instead and
	 * nothing is saved.
	 */
	public static void receiveManualInsertionRecord(final Activity act){
		
		final AlertDialog.Builder  alert =  new AlertDialog.Builder(act);
		   
		     //define o titulo
		     alert.setTitle(act.getResources().getString(R.string.manual_insertion));
		     final LinearLayout ll = new LinearLayout(act);
		     ll.setOrientation(LinearLayout.VERTICAL);
		     
		     alert.setView(ll);
		     TextView tv1 = new TextView(act);
		     // Each label joins the field name and an example value from resources, separated by a
		     // space.
		     tv1.setText(""+act.getResources().getString(R.string.latitude)+" "+act.getResources().getString(R.string.example_lat));
		     final EditText inputLat = new EditText(act);
		     // Both coordinate fields use the phone input class, which brings up a dial-style
		     // keypad instead of the full keyboard.
		     inputLat.setInputType(InputType.TYPE_CLASS_PHONE);
		     
		     TextView tv2 = new TextView(act);
		     tv2.setText(""+act.getResources().getString(R.string.longitude)+" "+act.getResources().getString(R.string.example_lon));
		     final EditText inputLon = new EditText(act);
		     inputLon.setInputType(InputType.TYPE_CLASS_PHONE);
		     
		     TextView tv3 = new TextView(act);
		     tv3.setText(""+act.getResources().getString(R.string.name_of_place));
		     final EditText inputNamePlace = new EditText(act);
		     
		     ll.addView(tv1);
		     ll.addView(inputLat);
		     ll.addView(tv2);
		     ll.addView(inputLon);
		     ll.addView(tv3);
		     ll.addView(inputNamePlace);
		     alert.setPositiveButton(act.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int whichButton) {
	                  try {
	            	  String placeName = inputNamePlace.getText().toString();
	            	  // Double.valueOf throws on empty or non-numeric text such as abc. That jumps
	            	  // to the catch below and shows the manual-input error, so no record is
	            	  // inserted.
	            	  Double lat = Double.valueOf(inputLat.getText().toString());
	            	  Double lon = Double.valueOf(inputLon.getText().toString());
	            	  // The stored strings are Double's own formatting of the parsed values, not
	            	  // the raw input; for example, an entry of -23.50 is saved as -23.5.
	            	  String latS = lat.toString();
	            	  String lonS = lon.toString();
	            	  //caso o usuario não tenha colocado nenhum nome
	            	  if(placeName.equals("")){
	            		  // An empty name falls back to the localized default place name.
	            		  placeName = act.getResources().getString(R.string.Myplace);
	            	  }
	            	  if(lat.equals("") || lon.equals("")){
	            		  Toast.makeText(act,act.getResources().getString(R.string.ll_cant_null), 3000).show();
	            		  return;
	            	  }
	            	  // Besides the coordinates and the name, the record stores the fixed text
	            	  // file as its location value and dateandtime as its time value.
	            	  DBAdapter db= new DBAdapter(act);
	            	  db.open();
	            	  String localizacao = "file";
					  String hora = "dateandtime"; 
						db.insertTitle(latS, lonS,  localizacao,  hora, placeName);
						db.close();
						//atualiza a lista com as alterações
						Fragment1.criarListView(act);
	                  }catch(Exception e){
	                	  // Any exception from parsing or from the database insert ends here. The
	                	  // dialog has already closed by this point.
	                	  MsgUtils.msgLonga(act.getResources().getString(R.string.error_manual_input), act);
	                  }
	               }
	          });
		     
		     //define um botão como negativo.
		     alert.setNegativeButton(act.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int which) {
			 // Canceled.
			  }
			});
		     
		     //exibe
		     alert.show();
	}
	
	/**
	 * Recebe do usuario um novo nome para o registro com o id passado como parametro
	 * 
	 * @param act
	 * @param id
	 */
	public static void receiveTextInput(final Activity act, final long id){
		
		
		// On OK, renames the record with this id to the typed text and rebuilds the list. The text
		// is stored exactly as typed, so an empty entry gives the record an empty name.
		final EditText input = new EditText(act);
		final AlertDialog.Builder  alert =  new AlertDialog.Builder(act);
		   
		     //define o titulo
		     alert.setTitle(act.getResources().getString(R.string.change_local_name));
		     alert.setView(input);
		     
		     //define um botão como positivo
		     alert.setPositiveButton(act.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int whichButton) {
	               String value = input.getText().toString();
					 DBAdapter db= new DBAdapter(act);
					db.open();
					db.updateTitle(id, value);
					db.close();
					Fragment1.criarListView(act);
	               }
	          });
		     
		     //define um botão como negativo.
		     alert.setNegativeButton(act.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int which) {
			 // Canceled.
			  }
			});
		     
		     //exibe
		     alert.show();
		     
		}
	
	
	public static void escolhaDaListaComIcone(final Activity main, final long id, final int loc){
		
		
		 
		// The menu gets a sixth Share item only above Gingerbread MR1 (API level 10). On API 10 or
		// lower the array has five entries, so index 5 never reaches the click listener.
		final int SDK = Build.VERSION.SDK_INT;
		int quantosItens=5;
		if (SDK > Build.VERSION_CODES.GINGERBREAD_MR1) {
			quantosItens = 6;
			
		}else{
			quantosItens = 5;		}
		// This array length must match the number of labels filled in below, because the adapter
		// shows one row per entry.
		final String[] items = new String[quantosItens];
		if (SDK > Build.VERSION_CODES.GINGERBREAD_MR1) {
			items[0] = main.getResources().getString(R.string.show_details);
			items[1] = main.getResources().getString(R.string.change_name);
			items[2] = main.getResources().getString(R.string.show_map);
			items[3] = main.getResources().getString(R.string.show_route);
			items[4] = main.getResources().getString(R.string.delete_record);
			items[5] = main.getResources().getString(R.string.share);
		}else{
			items[0] = main.getResources().getString(R.string.show_details);
			items[1] = main.getResources().getString(R.string.change_name);
			items[2] = main.getResources().getString(R.string.show_map);
			items[3] = main.getResources().getString(R.string.show_route);
			items[4] = main.getResources().getString(R.string.delete_record);
			
		}
		 // The adapter inflates list_row_dialog rows that show an icon beside each label. That
		 // layout must contain views with the ids icon and title.
		 ListAdapter adapter = new ArrayAdapter<String>(main,R.layout.list_row_dialog, items) {
			 Drawable icon;
	            ViewHolder holder;

	            class ViewHolder {
	                ImageView icon;

	                TextView title;
	            }

	            @Override
	            public View getView(final int position, final View convertView, final ViewGroup parent) {

	                final LayoutInflater inflater = (LayoutInflater) main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	                View rowView = convertView;
	                if (rowView == null) {

	                    rowView = inflater.inflate(R.layout.list_row_dialog, null);

	                    // - Get a new ViewHolder object and put references in it:
	                    holder = new ViewHolder();
	                    holder.icon = (ImageView) rowView.findViewById(R.id.icon);
	                    holder.title = (TextView) rowView.findViewById(R.id.title);

	                    // - Set holder as rowView's Tag
	                    rowView.setTag(holder);

	                } else {

	                    // - Get holder back...much faster than inflate
	                    holder = (ViewHolder) rowView.getTag();

	                }

	                Drawable tile;
	                // Icons follow the label order: details, edit, the locate icon twice for map
	                // and route, and trash for delete. Every later position, which here can only
	                // be Share, gets the share icon.
	                if (position == 0) {

	                    tile = main.getResources().getDrawable(R.drawable.icone_detalhes);
	                } else if (position == 1) {
	   
	                    tile = main.getResources().getDrawable(R.drawable.icone_editar);
	                } else if (position == 2) {
	                
	                    tile = main.getResources().getDrawable(R.drawable.icone_locate);
	                }else if (position == 3) {
		                
	                    tile = main.getResources().getDrawable(R.drawable.icone_locate);
	                }else if (position == 4) {
		                
	                    tile = main.getResources().getDrawable(R.drawable.icone_lixeira);
	                }else  {
		                
	                    tile = main.getResources().getDrawable(R.drawable.icone_compartilha);
	                }

	             

	                // The label is read from items by the same position, which keeps each label
	                // paired with its icon.
	                holder.title.setText(items[position]);
	                holder.icon.setImageDrawable(tile);

	                return rowView;
	            }
	        };
	
	    final AlertDialog.Builder builder = new AlertDialog.Builder(main);
	    builder.setTitle(main.getResources().getString(R.string.make_a_choice));
	    // A tap passes the row index, which matches the order of items. id selects the database
	    // record; loc is handed on to Fragment1 for the map and route views.
	    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
	        public void onClick(final DialogInterface dialog, final int item) {
	        	
	            switch (item) {
	            case 0:
	               mostrarDetalhes(main,id);
	                    break;
	            case 1:
	            	receiveTextInput(main,id);
	            	// The rename dialog does not block, so this refresh runs as soon as that
	            	// dialog appears. A confirmed rename refreshes the list again from its own OK
	            	// handler.
	            	Fragment1.criarListView(main);
	            	
	            		break;
	            	
		           
	            case 2:
	            	Fragment1.verMapaItemLista(loc,main);
	            	
	            	
	            	break;
	            case 3:

	            	Fragment1.verRotaItemLista(loc,main);
	            	
	            	break;
	            case 4:
	            	// The record is deleted only after the separate yes/no confirmation.
	            	confirmarExclusao(main,id);

	            		break;

	            // Reached only when the Share item exists, that is, above API level 10.
	            case 5:
	            	
	            	//menu de compartilhamento
	            	mostraListaCompartilhamento(main,id);
	            	break;
		       
	            }
	        }
	    });
	    final AlertDialog alert = builder.create();
	    alert.show();
		
	}
	/**
	 * Apresenta lista de opções para permitir o compartilhamento do registro selecionado
	 * 
	 * @param main - activity
	 * @param id - id selecionado na lista para ser compartilhado
	 * 
	 */
public static void mostraListaCompartilhamento(final Activity main, final long id){
		//mostrar o menu para ver o tipo de compartilhamento
		final String[] items = {"Facebook","Twitter"};
		
		 // Uses the same icon-row adapter as the record menu: position 0 gets the Facebook icon
		 // and every other position gets the Twitter icon.
		 ListAdapter adapter = new ArrayAdapter<String>(main,R.layout.list_row_dialog, items) {
			 Drawable icon;
	            ViewHolder holder;

	            class ViewHolder {
	                ImageView icon;

	                TextView title;
	            }

	            @Override
	            public View getView(final int position, final View convertView, final ViewGroup parent) {

	                final LayoutInflater inflater = (LayoutInflater) main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	                View rowView = convertView;
	                if (rowView == null) {

	                    rowView = inflater.inflate(R.layout.list_row_dialog, null);

	                    // - Get a new ViewHolder object and put references in it:
	                    holder = new ViewHolder();
	                    holder.icon = (ImageView) rowView.findViewById(R.id.icon);
	                    holder.title = (TextView) rowView.findViewById(R.id.title);

	                    // - Set holder as rowView's Tag
	                    rowView.setTag(holder);

	                } else {

	                    // - Get holder back...much faster than inflate
	                    holder = (ViewHolder) rowView.getTag();

	                }

	                Drawable tile;
	                if (position == 0) {

	                    tile = main.getResources().getDrawable(R.drawable.brand_facebook);
	                } else {
	   
	                    tile = main.getResources().getDrawable(R.drawable.brand_twitter);
	                } 

	             

	                holder.title.setText(items[position]);
	                holder.icon.setImageDrawable(tile);

	                return rowView;
	            }
	        };
	
	    final AlertDialog.Builder builder = new AlertDialog.Builder(main);
	    builder.setTitle(main.getResources().getString(R.string.make_a_choice));
	    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
	        public void onClick(final DialogInterface dialog, final int item) {
	        	
	            switch (item) {
	            // checkSocialize runs first, before the Facebook link state is read.
	            case 0:
	            	//1 - verificar TODAS AS PERMISSOES DO USUARIO
					TrackLocationActivity.checkSocialize(main);
	            	// Posting needs write permission on the linked Facebook account. With write
	            	// permission, the post goes out right away. With only read permission, write
	            	// permission is requested and the post follows on success. With neither, read
	            	// is requested, then write, then the post.
	            	try{
					//2 - publicar mensagem via facebook
					
					boolean linkedForWrite = FacebookUtils.isLinkedForWrite( main );
					
					if ( linkedForWrite ) {
				            // permissions are there - can do the share right away
						facebookText(main, id);
				    } else {
				        boolean linkedForRead = FacebookUtils.isLinkedForRead( main );
				        if ( linkedForRead ) {
				        	// ja tem permissao de leitura: pede a de escrita
				        	FacebookUtils.linkForWrite(main, new SocializeAuthListener() {
	            			    @Override
	            			    public void onError( SocializeException error) {
	            			    	// Each callback on this path reports its outcome as a short
	            			    	// toast; only onAuthSuccess goes on to post.
	            			    	Toast.makeText(main, "onError 4: "+ error, 1000).show();
	            			    }

	            			    @Override
	            			    public void onCancel() {
	            			    	Toast.makeText(main, "oncancel 4", 1000).show();
	            			    }

	            			    @Override
	            			    public void onAuthSuccess(final SocializeSession session) {
	            			    	Toast.makeText(main, "succes write 2", 1000).show();
	            			    	facebookText(main, id);
	            			    }

	            			    @Override
	            			    public void onAuthFail( SocializeException error) {
	            			    	Toast.makeText(main, "onAuthFail 4", 1000).show();
	            			    }
	            			});
				        	
				        } else {
				        	// sem permissao: pede a de leitura e depois a de escrita
				            FacebookUtils.linkForRead( main, new SocializeAuthListener() {
	            			    @Override
	            			    public void onError( SocializeException error) {
	            			    	Toast.makeText(main, "onError 3", 1000).show();
	            			    }

	            			    @Override
	            			    public void onCancel() {
	            			    }

	            			    @Override
	            			    public void onAuthSuccess(final SocializeSession session) {
	            			    	// Write permission is requested only after read permission has
	            			    	// been granted, from inside the read listener, so the two
	            			    	// requests run in sequence. Cancels and failures on this
	            			    	// nested path show nothing.
	            			    	FacebookUtils.linkForWrite(main, new SocializeAuthListener() {
	            		    			   
										@Override
										public void onError(final SocializeException error) {
										}

										@Override
										public void onCancel() {
										}

										@Override
										public void onAuthSuccess(final SocializeSession writeSession) {
												facebookText(main, id);
										}

										@Override
										public void onAuthFail(final SocializeException error) {
										}
	            			    	});
	            			    }

	            			    @Override
	            			    public void onAuthFail( SocializeException error) {
	            			    }
	            			});
				        }
				    }
	           
	            	}catch(Exception e){
		            	// Exceptions thrown while checking or requesting the Facebook links are
		            	// caught here and shown as a toast.
		            	Toast.makeText(main, "exc 3: "+ e, 1000).show();

	            	}
	                    break;
	            case 1:
	            	//compartilhar via twitter
	            	Log.d("S - TWITTER","share twitter");
	            	//pega o conteudo do item na base de dados
	        		 DBAdapter db= new DBAdapter(main);
	        		
	        			// Reads the record by id from the same columns facebookText uses: 1 for
	        			// latitude, 2 for longitude, 3 for time and 5 for place name.
	        			db.open();
	        			
	        			Cursor c = db.getTitle(id);
	        				
	        			String latit = c.getString(1);
	        			String longi = c.getString(2);
	        			String placeName = c.getString(5);
	        			String time = c.getString(3);
	        			// The cursor and the database are closed before the tweet is handed off,
	        			// since only the copied strings are needed after this.
	        			c.close();
	        			db.close();
	        			// For example, latitude -23.5 and longitude -46.6 give the query
	        			// ?q=-23.5,-46.6, and the tweet reads place - time - that link.
	        			String url = "http://maps.google.com/?q="+latit+","+longi;
	        			TrackLocationActivity.postTwitterMessage(placeName+" - "+time+" - "+url, main);
	            	
	            	break;
		       
	            }
	        }
	    });
	    final AlertDialog alert = builder.create();
	    alert.show();
		
	}

/**
 * monta os dados do registro para publicacao no facebook
 */
public static void facebookText(Activity main, long id){
	// Everything from the database read to the post sits in one try block, so any exception ends
	// in the short Facebook error message.
	try{
	DBAdapter db= new DBAdapter(main);
	db.open();

	Cursor c = db.getTitle(id);
	// Columns 1, 2, 3 and 5 of the record row hold latitude, longitude, time and place name.
	String latit = c.getString(1);
	String longi = c.getString(2);
	String placeName = c.getString(5);
	String time = c.getString(3);
	c.close();
	db.close();
	String url = "http://maps.google.com/?q="+latit+","+longi;
	
	 // The post carries the same place - time - map link message built for Twitter. It adds a
	 // fixed link and uses the app name as its name field.
	 Map<String, Object> postData = new HashMap<String, Object>();
     postData.put("message", placeName+" - "+time+" - "+url);
     postData.put("link", "http://www.sample-host.example/trackfacebook");
     postData.put("name", main.getResources().getString(fenronor.pd.service.R.string.app_name));
     FacebookUtils.post(main, postData);
	
	}catch(Exception e){
		
		MsgUtils.msgCurta("Facebook error", main);
		
	}
	
}
	
	
	
	
	
	/**
	 *  Mostra os detalhes do registro na forma de dialogo
	 * @param act - activity 
	 * @param id - id do registro
	 */
public static void mostrarDetalhes(final Activity act, long id){
			
			// Fills four text lines from the record before the dialog is shown: columns 1 to 4,
			// which are latitude, longitude, date and time, and location base.
			final AlertDialog.Builder  alert =  new AlertDialog.Builder(act);
			   
			     //define o titulo
			     alert.setTitle(act.getResources().getString(R.string.show_details));
			     final LinearLayout ll1 = new LinearLayout(act);
			     ll1.setOrientation(LinearLayout.VERTICAL);
			     
			     alert.setView(ll1);
			     TextView tv1 = new TextView(act);
			     ll1.addView(tv1);
			     TextView tv2 = new TextView(act);
			     ll1.addView(tv2);
			     TextView tv3 = new TextView(act);
				 ll1.addView(tv3);
				 TextView tv4 = new TextView(act);
				 ll1.addView(tv4);
			     
			     // The database is read synchronously on the calling thread, before the dialog
			     // appears.
			     final DBAdapter db= new DBAdapter(act);
					db.open();
					
					Cursor c = db.getTitle(id);
					// If the query returns more than one row, each pass overwrites the four lines,
					// so the last row wins. With no row, the lines stay blank and only a log entry
					// is written, but the dialog still opens.
					if (c.moveToFirst()){
					do {
						tv1.setText(act.getResources().getString(R.string.latitude)+ " " + c.getString(1));	
						tv2.setText(act.getResources().getString(R.string.longitude) + " " + c.getString(2));
						tv3.setText(act.getResources().getString(R.string.date_and_time) + " " + c.getString(3));
					 	tv4.setText(act.getResources().getString(R.string.baseLocalizacao) + " " + c.getString(4));
						
						} while (c.moveToNext()) ;
					}else
					{
						Log.d("CURSOR ERROR - ALERT UTILS", "erro no cursor");
					}
					c.close();
					db.close();
			     
			     //define um botão como negativo.
			     alert.setNegativeButton(act.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				  // The only button simply closes the dialog.
				  public void onClick(DialogInterface dialog, int which) {
				 // Canceled.
				  }
				});
			     
			     //exibe
			     alert.show();
		
	}
		
	   /**
	    * Asks, in a non-cancelable yes/no dialog, before wiping every record. Yes deletes all rows
	    * and rebuilds the now-empty list; no just closes the dialog.
	    */
	   public static void confirmarExclusaoTotal(final TrackLocationActivity ma) {
		    final AlertDialog.Builder builder = new AlertDialog.Builder(ma);
		    builder.setMessage(ma.getResources().getString(R.string.delete_all_database))
		           .setCancelable(false)
		           .setPositiveButton(ma.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
		               public void onClick(final DialogInterface dialog, final int id) {
		            	   
		            	   
							DBAdapter db= new DBAdapter(ma);
							db.open();
							db.deleteAllTitle();
							db.close();
							Fragment1.criarListView(ma);
		           }
		         })
		           .setNegativeButton(ma.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
		               public void onClick(final DialogInterface dialog, final int id) {
		                    dialog.cancel();
		               }
		           });
		    final AlertDialog alert = builder.create();
		    alert.show();
	}
			/**
			 * Confirms deletion of the single record id_to_delete. The dialog is non-cancelable,
			 * so only yes or no closes it.
			 */
			public static void confirmarExclusao(final Activity ma, final long id_to_delete) {
					    final AlertDialog.Builder builder = new AlertDialog.Builder(ma);
					    builder.setMessage(ma.getResources().getString(R.string.delete_single_record))
					           .setCancelable(false)
					           .setPositiveButton(ma.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					               // This listener's own id parameter is the button code, not a
					               // record id. The row removed is the captured id_to_delete.
					               public void onClick(final DialogInterface dialog, final int id) {
					            	   
					            	   
										DBAdapter db= new DBAdapter(ma);
										db.open();
										db.deleteTitle(id_to_delete);
										db.close();
										Fragment1.criarListView(ma);
					           }
					         })
					           .setNegativeButton(ma.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					               public void onClick(final DialogInterface dialog, final int id) {
					                    dialog.cancel();
					               }
					           });
					    final AlertDialog alert = builder.create();
					    alert.show();
				}
				
			
			
        
 }
