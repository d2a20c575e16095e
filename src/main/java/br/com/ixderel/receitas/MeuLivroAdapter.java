/*
 * Turns the recipe list it shares with MeuLivro into rows showing a title, an image and a rating.
 * It keeps the caller's list reference rather than a copy, so edits made there appear after
 * notifyDataSetChanged. Rows are reused through a ViewHolder kept in the view's tag, and images
 * are loaded by URL through ImageLoader.
 */
package br.com.ixderel.receitas;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import br.com.ixderel.funcoes.ImageLoader;

import java.util.ArrayList;

public class MeuLivroAdapter extends BaseAdapter {

	private ArrayList<br.com.ixderel.persistencia.Receita> data;
	private LayoutInflater inflater = null;
	public ImageLoader imageLoader;
	private Context context;
	private int colors[];
	public Bitmap bitmap;

	// construtor da classe
	public MeuLivroAdapter(final Activity a, ArrayList<br.com.ixderel.persistencia.Receita> d) {
		data = d;
		inflater = (LayoutInflater) a
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(a.getApplicationContext());
		colors = new int[] { Color.parseColor("#FFFFFF"),
				Color.parseColor("#F0F0F0") };
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Both getItem and getItemId return the position itself. MeuLivro uses the id as an index into
	 * its recipe list.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A position of -1 inflates the empty-list layout and hides it with GONE instead of
		// building a recipe row.
		if (pos != -1)
		{
			// verifica se esta vazio
			if (convertView == null || convertView.getTag() == null) {
				// se tiver vazio define a inicialização
				convertView = inflater.inflate(R.layout.lista_meu_livro, null);

				holder = new ViewHolder();

				holder.titulo = (TextView) convertView
						.findViewById(R.id.lista_meu_livro_txtTitulo);
				holder.imagem = (ImageView) convertView
						.findViewById(R.id.lista_meu_livro_imgReceita);
				holder.rating = (RatingBar) convertView
						.findViewById(R.id.lista_meu_livro_ratingBar);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final br.com.ixderel.persistencia.Receita item = data.get(pos);
			// Each bind sets the title, image and rating and then the background, so a reused view
			// never keeps the previous row's color. Row 0 gets #FFFFFF, row 1 gets #F0F0F0, and
			// row 2 is white again.
			holder.titulo.setText(item.titulo);
			imageLoader.DisplayImage(item.urlImagem, holder.imagem);
			holder.rating.setRating(item.rating);
			// cores alternadas por linha
			convertView.setBackgroundColor(colors[pos % colors.length]);

		} else {
			// define a inicialização do evento da lista vazia, para aparecer ou
			// nao
			convertView = inflater.inflate(R.layout.lista_vazia, null);
			convertView.setVisibility(View.GONE);
		}
		return convertView;
	}

	private class ViewHolder {

		// campos da lista
		TextView titulo;
		RatingBar rating;
		ImageView imagem;

	}
}
