/*
 * Shows one video received as the serialized "video" argument, with its title, rating, comment
 * count and thumbnail, and pages in its comments. DownloadJsonComentarios fetches the next page
 * through one Comentario kept in the fragment. updateUiComentario then appends only the comments
 * not yet shown to a LinearLayout inside the scroll view. onScrollChanged requests further pages
 * until the last one is reached. The thumbnail fires an ACTION_VIEW intent for the video, and the
 * comment button opens VideoComentar.
 */
package br.com.ixderel.receitas;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.ixderel.funcoes.Comentario;
import br.com.ixderel.funcoes.ImageLoader;
import br.com.ixderel.funcoes.VerificaInternet;
import br.com.ixderel.helpers.IxdeRelScrollView;
import br.com.ixderel.helpers.ScrollViewListener;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Video extends BaseFragment implements ScrollViewListener {

	private static final String TAG = "VIDEO";
	private br.com.ixderel.persistencia.Video video;
	private ImageButton btMudaVisu;
	private Button btnVoltar, btnComentar;
	private TextView txtTitulo, txtComentario, textCarregarMais;

	private VerificaInternet vnet;
	private RatingBar ratingBar;
	private ImageView imgVideo;
	private ImageView imageViewBaixoEsquerda;
	private ImageView imageViewBaixoDireita;
	private CookProgressDialog progress;
	private View v;

	private RelativeLayout blocoComentarios;
	private JSONArray arrComentarios;
	private ComentarioAdapter adapter_comentario;
	/**
	 * Number of comments already added to the layout; being static, it is shared by every instance
	 * of this fragment.
	 */
	private static int idxComentario;
	/**
	 * Starts at the video's totalComentada and is replaced by the "t" total of each downloaded
	 * page; zero makes updateUiComentario hide the comments block.
	 */
	private int totalComentario;
	/**
	 * Built once and reused so each proxima_pagina call continues after the previous page; null
	 * means no page has been requested yet.
	 */
	private Comentario comentarios;

	private ProgressBar progressBar;
	private ArrayList<br.com.ixderel.persistencia.Comentario> lista_comentario;
	private IxdeRelScrollView scroll;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void onStart() {
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Bundle args = getArguments();
		ImageLoader imageLoader = new ImageLoader(getActivity());

		v = inflater.inflate(R.layout.video_exibe, container, false);
		setaIxdeRel(R.id.topo_ixderel, v);

		vnet = new VerificaInternet(getActivity());

		progress = new CookProgressDialog(getActivity());
		imgVideo = (ImageView) v.findViewById(R.id.video_thumb);
		imageViewBaixoEsquerda = (ImageView) v
				.findViewById(R.id.imageViewBaixoEsquerda);
		imageViewBaixoDireita = (ImageView) v
				.findViewById(R.id.imageViewBaixoDireita);
		textCarregarMais = (TextView) v
				.findViewById(R.id.video_textCarregarMais);
		txtTitulo = (TextView) v.findViewById(R.id.video_txtTitulo);
		txtComentario = (TextView) v.findViewById(R.id.video_txtComentario);
		ratingBar = (RatingBar) v.findViewById(R.id.video_ratingBar);
		blocoComentarios = (RelativeLayout) v
				.findViewById(R.id.video_blocoComentarios);
		progressBar = (ProgressBar) v.findViewById(R.id.video_progress_bar);
		btnComentar = (Button) v.findViewById(R.id.video_btComentar);
		btnVoltar = (Button) v.findViewById(R.id.topo_btVoltar);
		btMudaVisu = (ImageButton) v.findViewById(R.id.topo_btMudaVisu);
		scroll = (IxdeRelScrollView) v.findViewById(R.id.video_scroll);
		scroll.setScrollViewListener(this);

		btMudaVisu.setVisibility(View.GONE);

		// Reset so the newly inflated layout receives rows from the first stored comment onward.
		idxComentario = 0;

		if (args.size() < 1) {
			Log.e(TAG,
					"Erro ao abrir Fragment do vídeo. Parâmetros insuficientes");
		} else {
			video = (br.com.ixderel.persistencia.Video) args
					.getSerializable("video");

			txtTitulo.setText(video.titulo);
			txtComentario.setText(String.valueOf(video.totalComentada));
			ratingBar.setRating(video.rating);

			imageLoader.DisplayImage(video.imagem, imgVideo, 0, 200);

			totalComentario = video.totalComentada;
		}

		imgVideo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Keeps the text after the last slash up to the first '&': for "a/b/xyz&t=1" the
				// greedy .* stops at the last '/', "xyz" is captured and "&t=1" dropped, so the id
				// is "xyz".
				String id = video.urlYoutube.replaceAll(
						".*/([^&]+)(&.*)?", "$1");
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://m.youtube.com/watch?v=" + id));
                startActivityForResult(intent, 1);
			}

		});

		btnVoltar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}

		});

		btnComentar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent comentar = new Intent(getActivity(),
						VideoComentar.class);

				comentar.putExtra("tituloVideo", video.titulo);
				comentar.putExtra("codVideo", video.codigo);

				startActivity(comentar);
			}

		});

		if (vnet.estaConectado()) {
			new DownloadJsonComentarios().execute();
		}

		return v;
	}

	/** Baixa a próxima página de comentários do vídeo */
	protected class DownloadJsonComentarios extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (isAdded()) {
				// Built here rather than in onCreateView because the first page may be requested
				// later from onScrollChanged.
				if (comentarios == null) {
					comentarios = new Comentario(getString(R.string.url_api),
							String.valueOf(video.codigo), 'V');
				}

				// Cleared first so a page that fails or is not returned adds nothing left over
				// from the previous page.
				arrComentarios = null;
				if (comentarios.proxima_pagina(getActivity())) {
					try {
						arrComentarios = comentarios.getArr_resultado()
								.getJSONArray("c");
						totalComentario = Integer.parseInt(comentarios
								.getArr_resultado().getString("t"));
					} catch (JSONException e) {
						Log.e(TAG,
								"Erro: " + Arrays.toString(e.getStackTrace()));
					}
				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			try {
				if (isAdded()) {
					updateUiComentario();
				}
			} catch (JSONException e) {
				Log.e(TAG, "Erro: " + Arrays.toString(e.getStackTrace()));
			}
		}
	}

	// Método para atualizar a tela
	private void updateUiComentario() throws JSONException {
		try {
			LinearLayout laySubLayout = (LinearLayout) v
					.findViewById(R.id.video_layoutComentarios);

			// Kept across pages because the adapter is built once on this list; later pages only
			// call notifyDataSetChanged.
			if (lista_comentario == null) {
				lista_comentario = new ArrayList<br.com.ixderel.persistencia.Comentario>();
			}

			if (totalComentario > 0) {
				// Pega os elementos do jSON
				for (int i = 0; ((arrComentarios != null) && (i < arrComentarios
						.length())); i++) {
					JSONObject c = arrComentarios.getJSONObject(i);
					br.com.ixderel.persistencia.Comentario comentario = new br.com.ixderel.persistencia.Comentario();
					// Each field arrives as a string where the literal text "null" means no value:
					// the rating falls back to 0, the texts to empty, and the date becomes "em <d>
					// " only when present.
					comentario.nota = Float
							.parseFloat(!"null".equals(c.getString("e")) ? c
									.getString("e") : "0");
					comentario.titulo = !"null".equals(c.getString("t")) ? c
							.getString("t") : "";
					comentario.comentario = !"null".equals(c.getString("c")) ? c
							.getString("c") : "";
					comentario.data = ((!"null".equals(c.getString("d")) ? "em "
							+ c.getString("d") + " " : "") + "");
					comentario.assinatura = !"null".equals(c.getString("n")) ? c
							.getString("n") : "";

					lista_comentario.add(comentario);
				}

				if (lista_comentario instanceof ArrayList
						&& lista_comentario.size() > 0) {
					if (adapter_comentario == null) {
						adapter_comentario = new ComentarioAdapter(
								getActivity(), lista_comentario);
					} else {
						adapter_comentario.notifyDataSetChanged();
					}

					// Appends only the new rows: with 10 comments shown idxComentario is 10, and a
					// second page of 10 grows the list to 20, so rows 10 to 19 are built by
					// getView without a recycled view and added.
					while (idxComentario < lista_comentario.size()) {
						laySubLayout.addView(adapter_comentario.getView(
								idxComentario, null, null));

						idxComentario++;
					}

					blocoComentarios.setVisibility(View.VISIBLE);
				} else {
					blocoComentarios.setVisibility(View.INVISIBLE);
				}
			} else {
				blocoComentarios.setVisibility(View.INVISIBLE);
				textCarregarMais.setVisibility(View.GONE);
				imageViewBaixoEsquerda.setVisibility(View.GONE);
				imageViewBaixoDireita.setVisibility(View.GONE);
				log("não achou nada!!");
			}

			// Hides the spinner that onScrollChanged shows, after each update that parses without
			// error, including the empty case.
			progressBar.setVisibility(View.GONE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onScrollChanged(final IxdeRelScrollView scrollView, int x,
			int y, final int oldX, final int oldY) {
		// Acts only on callbacks whose vertical offset equals oldY, and never while offline.
		if (vnet.estaConectado() && (oldY == y)) {
			// carrega mais comentários enquanto houver páginas (a primeira, se a tela abriu sem rede)
			if (comentarios == null || comentarios.getPagina() < comentarios.getUltima_pagina()) {
				progressBar.setVisibility(View.VISIBLE);

				new DownloadJsonComentarios().execute();
			} else {
				textCarregarMais.setVisibility(View.GONE);
				imageViewBaixoEsquerda.setVisibility(View.GONE);
				imageViewBaixoDireita.setVisibility(View.GONE);
			}
		}
	}
	
	
}
