/*
 * Turns the list of maps built by SubCategoria into rows showing the "subcategoria" text and an
 * icon loaded by ImageLoader from the row's "imagem" value. getView reuses row views by keeping
 * their two child views in a ViewHolder stored as the view tag.
 */
package br.com.ixderel.receitas;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.ixderel.funcoes.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

//======================================= SubCategoriaAdapter ===========================================
public class SubCategoriaAdapter extends BaseAdapter {

	private ArrayList<HashMap<String, String>> data;
	private LayoutInflater inflater = null;
	public ImageLoader imageLoader;
	public Bitmap bitmap;

	private class ViewHolder {
		ImageView imagem;
		TextView categoria;
	}

	public SubCategoriaAdapter(Activity a,
			ArrayList<HashMap<String, String>> d) {
		data = d;
		inflater = (LayoutInflater) a
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageLoader = new ImageLoader(a.getApplicationContext());
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the position itself, not the row's map; callers needing the data read the list they
	 * passed in, as SubCategoria does on click.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		// A recycled view without a tag is inflated afresh, so only views built here, each
		// carrying a ViewHolder, are reused.
		if ((convertView == null) || (convertView.getTag() == null)) {
			convertView = inflater.inflate(R.layout.lista_subcategoria, null);
			viewHolder = new ViewHolder();

			viewHolder.categoria = (TextView) convertView
					.findViewById(R.id.lista_subcategoria_txtSubCategoria);
			viewHolder.imagem = (ImageView) convertView
					.findViewById(R.id.lista_subcategoria_imgIcone);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		HashMap<String, String> subcategoria = data.get(position);

		viewHolder.categoria.setText(subcategoria.get("subcategoria"));
		imageLoader.DisplayImage(subcategoria.get("imagem"), viewHolder.imagem);

		return convertView;
	}
}
