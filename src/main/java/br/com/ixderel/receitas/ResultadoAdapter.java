/*
 * Binds a list of recipes to ListView rows. Each row shows the title, an image through
 * ImageLoader, a rating, a comment count and a video technique, hides the parts a recipe lacks,
 * and alternates two background colors. It keeps the caller's list by reference, so in-place
 * changes followed by notifyDataSetChanged are shown.
 */
package br.com.ixderel.receitas;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import br.com.ixderel.funcoes.ImageLoader;

import java.util.ArrayList;

public class ResultadoAdapter extends BaseAdapter {
	private static final String TAG = "RESULTADOADAPTER";
	private Activity activity;
	private ArrayList<br.com.ixderel.persistencia.Receita> data;
	private LayoutInflater inflater = null;
	public ImageLoader imageLoader;
	public Bitmap bitmap;
	private int colors[];

	public ResultadoAdapter(Activity a, ArrayList<br.com.ixderel.persistencia.Receita> d) {
		activity = a;
		data = d;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity.getApplicationContext());
		// Index 0 is used for even positions and index 1 for odd ones.
		colors = new int[] { activity.getApplicationContext().getResources().getColor(R.color.lista_par), activity.getApplicationContext().getResources().getColor(R.color.lista_impar) };
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Both getItem and getItemId return the position; Resultado uses the id as an index into
		// its list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		// position -1 is an ad placeholder row, shown as a hidden empty view
		if (position != -1) {
			// A recycled view with no tag is the hidden placeholder row, so a new row is inflated
			// instead of reusing it.
			if (convertView == null || convertView.getTag() == null) {
				vi = inflater.inflate(R.layout.lista_resultado, null);
				holder = new ViewHolder();
				holder.titulo = (TextView) vi.findViewById(R.id.lista_resultado_txtTitulo);
				holder.imagem = (ImageView) vi.findViewById(R.id.lista_resultado_imgReceita);
				holder.rating = (RatingBar) vi.findViewById(R.id.lista_resultado_ratingBar);
				holder.comentario = (TextView) vi.findViewById(R.id.lista_resultado_txtComentario);
				holder.imgcomentario = (ImageView) vi.findViewById(R.id.lista_resultado_imgComentario);
				holder.vt = (TextView) vi.findViewById(R.id.lista_resultado_txtVT);
				holder.imgvt = (ImageView) vi.findViewById(R.id.lista_resultado_imgVT);
				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}

			br.com.ixderel.persistencia.Receita rec = data.get(position);
			holder.titulo.setText(rec.titulo);
			imageLoader.DisplayImage(rec.imagemf3, holder.imagem);
			holder.rating.setRating(rec.rating);
			holder.comentario.setText(String.valueOf(rec.total_comentarios));

			// Visibility is set in both branches because a recycled row keeps the state of the
			// recipe it showed before.
			if (rec.video_tecnica != null && rec.video_tecnica.length() > 0) {
				holder.vt.setText(rec.video_tecnica);
				holder.imgvt.setVisibility(View.VISIBLE);
				holder.vt.setVisibility(View.VISIBLE);
			} else {
				holder.imgvt.setVisibility(View.GONE);
				holder.vt.setVisibility(View.GONE);
			}
			// With no comments, the rating, count and comment icon are all hidden together.
			if (rec.total_comentarios == 0) {
				holder.rating.setVisibility(View.GONE);
				holder.comentario.setVisibility(View.GONE);
				holder.imgcomentario.setVisibility(View.GONE);
			} else {
				holder.rating.setVisibility(View.VISIBLE);
				holder.comentario.setVisibility(View.VISIBLE);
				holder.imgcomentario.setVisibility(View.VISIBLE);
			}

			// For example, position 3 gives 3 % 2 = 1, the lista_impar color.
			vi.setBackgroundColor(colors[position % colors.length]);
		} else {
			vi = inflater.inflate(R.layout.lista_vazia, null);
			vi.setVisibility(View.GONE);
		}

		return vi;
	}
	
	public void log(String texto) {
		Log.i("ixderel", texto);
	}

	private class ViewHolder {
		ImageView imagem;
		TextView titulo;
		RatingBar rating;
		TextView comentario;
		ImageView imgcomentario;
		TextView vt;
		ImageView imgvt;
	}
}
