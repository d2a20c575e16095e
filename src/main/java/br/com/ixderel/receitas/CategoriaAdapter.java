/*
 * Adapts the row maps built by Categoria.update() to a ListView. The text comes from
 * Categoria.KEY_CATEGORIA. Only the row whose "chave" is "patrocinada" can show an ad, and only
 * while the "mostrarPublicidadeLoading" preference is true. getItem and getItemId return the
 * position itself, so callers index their own copy of the list, as Categoria's click listener
 * does.
 */
package br.com.ixderel.receitas;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.ixderel.funcoes.Ads;
import br.com.ixderel.persistencia.AdUnit;
import br.com.ixderel.persistencia.AdUnitList;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoriaAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	private LayoutInflater inflater = null;

	public CategoriaAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
		activity = a;
		data = d;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int p) {
		// Returns the position, not the row map.
		return p;
	}

	public long getItemId(int p) {
		return p;
	}

	/**
	 * Views are reused, so adView is hidden again on every row that does not show the ad.
	 */
	public View getView(int p, View v, ViewGroup vg) {
		SharedPreferences prefs = activity.getSharedPreferences("ixderel",Context.MODE_PRIVATE);
		View vi = v;
		HashMap<String, String> item = data.get(p);
		// A recycled view is reused as is; only a missing one is inflated from lista_categoria.
		if(v == null){
			vi = inflater.inflate(R.layout.lista_categoria, null);
		}

		TextView txt_categoria = (TextView) vi.findViewById(R.id.lista_categoria_texto);
		LinearLayout adView = (LinearLayout) vi.findViewById(R.id.lista_categoria_adView);
		// A null map leaves a recycled view with its previous text and ad visibility.
		if (item != null){
			txt_categoria.setText(item.get(Categoria.KEY_CATEGORIA));

			if(item.get("chave").equals("patrocinada")
					&& prefs.getBoolean("mostrarPublicidadeLoading", false)){
				adView.setVisibility(View.VISIBLE);
				// The ad is the "logomenu" unit of category 0 in Menu.adUnits, set on every bind
				// of that row.
				Ads.setAd( AdUnit.getAdUnit(AdUnitList.getAdUnitByCategoria(Menu.adUnits, 0), "logomenu"), adView, activity);
			}else{
				adView.setVisibility(View.GONE);
			}
		}
		return vi;
	}

}
