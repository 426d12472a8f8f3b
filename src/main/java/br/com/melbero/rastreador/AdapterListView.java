/*
 * Adapts a list of ItemListView rows for a ListView, binding each item's coordinates, time, name,
 * database id and icon into the item_listview layout.
 */
package br.com.melbero.rastreador;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterListView extends BaseAdapter{
	private LayoutInflater mInflater;
	private ArrayList<ItemListView> itens;
	private Activity ma;

	public AdapterListView(ArrayList<ItemListView> itens,Activity ma){
		// The list is held by reference, not copied, so getCount and getView read its current
		// contents.
		this.itens = itens;
		mInflater = LayoutInflater.from(ma);
		this.ma=ma;
	}
	@Override
	public int getCount() {
		return itens.size();
	}
	@Override
	public ItemListView getItem(int position) {
		return itens.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The id is the row position, not the database id; the database id is shown as text in
		// db_id.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ItemListView item = itens.get(position);

		// Each call inflates a new row and ignores convertView, so a recycled view never carries
		// old values.
		convertView = mInflater.inflate(R.layout.item_listview, null);

		((TextView) convertView.findViewById(R.id.latitude)).setText(item.getLatitude());
		((TextView) convertView.findViewById(R.id.longitude)).setText(item.getLongitude());
		((TextView) convertView.findViewById(R.id.tempo)).setText(item.getTempo());
		((TextView) convertView.findViewById(R.id.name)).setText(item.getName());
		((TextView) convertView.findViewById(R.id.db_id)).setText(item.getDb_id());
		((ImageView) convertView.findViewById(R.id.imagemview)).setImageResource(item.getIconeRid());

		return convertView;
	}
}
