/*
 * Binds each Receita in a shared list to a gallery item showing its title, f4 image, rating,
 * comment count and optional video or technique text. The list is the same one ResultadoGaleria
 * appends to, so getCount follows it after notifyDataSetChanged. getItem and getItemId both return
 * the position, which ResultadoGaleria uses to index the list. Each item's button opens a Receita
 * fragment for that recipe in place of the gallery layout and puts it on the back stack.
 */
package br.com.ixderel.receitas;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import br.com.ixderel.funcoes.ImageLoader;

import java.util.ArrayList;

public class ResultadoGaleriaAdapter extends BaseAdapter {
	private static String TAG = "RESULTADOGALERIAADAPTER";
	public ImageLoader imageLoader;
	public Bitmap bitmap;

	private ArrayList<br.com.ixderel.persistencia.Receita> data;
	private LayoutInflater inflater = null;
	/**
	 * Scratch reference overwritten by each getView and each button click; it holds no lasting
	 * per-row state.
	 */
	private br.com.ixderel.persistencia.Receita dados;

	private FragmentManager fragmentManager;
	private char tipo;

	public ResultadoGaleriaAdapter(Activity act,
			ArrayList<br.com.ixderel.persistencia.Receita> resultadoReceitas,

			FragmentManager fragmentManager, char tipo) {
		data = resultadoReceitas;
		this.tipo = tipo;

		inflater = (LayoutInflater) act
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// ImageLoader is built on the application context rather than the activity.
		this.imageLoader = new ImageLoader(act.getApplicationContext());

		this.fragmentManager = fragmentManager;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Returning the position lets ResultadoGaleria parse the selected item back into an index.
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int posicao, View convertView, ViewGroup parent) {

		View vi = convertView;
		ViewHolder holder;

		// Views are reused only when they carry a ViewHolder tag; otherwise a new item is inflated
		// and its child views looked up once.
		if (convertView == null || convertView.getTag() == null) {

			vi = inflater.inflate(R.layout.lista_resultado_galeria, null);

			holder = new ViewHolder();
			holder.titulo = (TextView) vi
					.findViewById(R.id.lista_resultado_galeria_titulo);
			holder.imagem = (ImageView) vi
					.findViewById(R.id.lista_resultado_galeria_imagem);
			holder.rating = (RatingBar) vi
					.findViewById(R.id.lista_resultado_galeria_ratingBar);
			holder.comentario = (TextView) vi
					.findViewById(R.id.lista_resultado_galeria_txtComentario);
			holder.imgcomentario = (ImageView) vi
					.findViewById(R.id.lista_resultado_galeria_imgComentario);
			holder.vt = (TextView) vi
					.findViewById(R.id.lista_resultado_galeria_txtVT);
			holder.imgvt = (ImageView) vi
					.findViewById(R.id.lista_resultado_galeria_imgVT);
			holder.btVerReceita = (Button) vi
					.findViewById(R.id.lista_resultado_galeria_btVerReceita);

			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();

		}

		dados = data.get(posicao);

		holder.titulo.setText(dados.titulo);

		// Only the f4 image size is shown in the gallery.
		imageLoader.DisplayImage(dados.imagemf4, holder.imagem);

		holder.rating.setRating(dados.rating);

		holder.comentario.setText(String.valueOf(dados.total_comentarios));

		// A recycled view may have been hidden by an earlier row, so this branch makes it visible
		// again.
		if (dados.video_tecnica_txt != null
				&& dados.video_tecnica_txt.length() > 0) {
			holder.vt.setText(dados.video_tecnica_txt);
			holder.imgvt.setVisibility(View.VISIBLE);
			holder.vt.setVisibility(View.VISIBLE);
		} else {
			holder.imgvt.setVisibility(View.GONE);
			holder.vt.setVisibility(View.GONE);
		}

		// A new listener is set on every bind, so a reused view's button opens the row it
		// currently shows; the item is read again at click time.
		holder.btVerReceita.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				dados = data.get(posicao);

				if (dados != null) {

					Bundle bundleRec = new Bundle();
					bundleRec.putInt("id", dados.codigo);
					bundleRec.putChar("tipo", tipo);
					bundleRec.putString("img", dados.urlImagem);

					Fragment fragment = new Receita();
					fragment.setArguments(bundleRec);

					FragmentTransaction fragmentTransaction = fragmentManager
							.beginTransaction();
					fragmentTransaction.replace(
							R.id.resultado_galeria_RelativeLayout, fragment);
					// Unlike ResultadoGaleria.abreReceita, this transaction goes on the back
					// stack, so Back returns to the gallery.
					fragmentTransaction.addToBackStack("tab0RECEITA");

					fragmentTransaction.commit();

				}

			}
		});

		return vi;
	}

	private class ViewHolder { // Objetos existentes dentro do conector para a
								// lista

		TextView titulo, comentario, vt;
		ImageView imagem, imgcomentario, imgvt;
		Button btVerReceita;
		RatingBar rating;

	}

}
