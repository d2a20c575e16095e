/*
 * Shows recipe search results as a horizontally scrolling gallery and loads them page by page.
 * onCreateView reads the search, any already-loaded recipes, the start position and the total from
 * the arguments, wires the buttons, then starts baixa_json. baixa_json fetches the next page off
 * the UI thread and hands it to update on the UI thread. update parses the page's JSON into
 * Receita objects, appends them to listaRec, which the adapter shares, and either creates the
 * adapter or refreshes it. Selecting an item near the end starts another baixa_json, guarded by
 * the loading flag; while visible, the fragment turns off CustomViewPager scrolling and turns it
 * back on when it pauses or navigates away.
 */
package br.com.ixderel.receitas;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;

import br.com.ixderel.funcoes.Busca;
import br.com.ixderel.funcoes.PegaUrlImagem;
import br.com.ixderel.helpers.CustomViewPager;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultadoGaleria extends BaseFragment {
	private static String TAG = "RESULTADOGALERIA";
	Gallery galeria;
	View rootView;

	ResultadoGaleriaAdapter adapter;
	ArrayList<br.com.ixderel.persistencia.Receita> listaRec;
	Busca busca;

	ImageView bt_anterior, bt_proximo, bt_muda_visualizacao;
	Button btVoltar;
	CookProgressDialog progress;
	/**
	 * Set when onItemSelected starts a prefetch and cleared only when update refreshes an existing
	 * adapter, so selection does not start another page load while one is pending.
	 */
	boolean loading = false;

	/**
	 * Index the gallery selects when its adapter is first set; zero or less keeps the default
	 * selection.
	 */
	private int posicao_inicio;
	/**
	 * Total result count; update adds parsed recipes only while it is positive, and doInBackground
	 * replaces it with the server's "t" value after each fetched page.
	 */
	private int total_receita;
	/**
	 * Recipes of the last fetched page, written on the background thread and read by update on the
	 * UI thread; null means no page was fetched.
	 */
	JSONArray arr_receitas;

	Gson gson;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rootView = inflater.inflate(R.layout.resultado_galeria, container,
				false);

		final Bundle args = getArguments();
		if (args != null) {
			gson = new Gson();
			if (args.getString("busca") != null)
				busca = gson.fromJson(args.getString("busca"), Busca.class);

			if (args.get("listaRec") != null) {
				listaRec = (ArrayList<br.com.ixderel.persistencia.Receita>) args
						.getSerializable("listaRec");
			}

			// Start position and total arrive as strings, so a non-numeric value makes parseInt
			// throw here.
			if (args.getString("posicao_inicio") != null) {
				posicao_inicio = Integer.parseInt(args
						.getString("posicao_inicio"));
			}

			if (args.getString("total_receita") != null) {
				total_receita = Integer.parseInt(args
						.getString("total_receita"));
			}

		}

		progress = new CookProgressDialog(getActivity());

		if (busca == null) {

			busca = new Busca(getString(R.string.url_api));

		}

		// Each fetch asks for 30 recipes per page.
		busca.setPor_pagina(30);

		setaIxdeRel(R.id.topo_ixderel, rootView);

		btVoltar = (Button) rootView.findViewById(R.id.topo_btVoltar);
		// Scrolling is re-enabled before going back because onResume turned it off.
		btVoltar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				CustomViewPager.permitirScroll = true;
				getActivity().onBackPressed();
			}
		});

		bt_muda_visualizacao = (ImageView) rootView
				.findViewById(R.id.topo_btMudaVisu);
		bt_muda_visualizacao
				.setImageResource(R.drawable.ico_resultado_modolista);

		bt_muda_visualizacao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CustomViewPager.permitirScroll = true;
				getActivity().onBackPressed();
			}
		});

		bt_anterior = (ImageView) rootView
				.findViewById(R.id.resultado_galeria_btEsquerda);
		bt_proximo = (ImageView) rootView
				.findViewById(R.id.resultado_galeria_btDireita);

		// The arrow buttons move the gallery one item by faking a D-pad key press, which fires
		// onItemSelected and so refreshes the arrow icons.
		bt_anterior.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				galeria.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
			}
		});

		bt_proximo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				galeria.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
			}
		});

		// First page load; galeria and its adapter are only set up once this task finishes.
		new baixa_json().execute();

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		progress.fechar();
		CustomViewPager.permitirScroll = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		CustomViewPager.permitirScroll = false;
	}

	/**
	 * Opens the recipe with the given code in place of the gallery layout, passing the search type
	 * and image; this transaction is not added to the back stack.
	 */
	public void abreReceita(int id) {

		Bundle bundleRec = new Bundle();
		bundleRec.putInt("id", id);

		if (busca != null)
			bundleRec.putChar("tipo", busca.getTipo());
		else
			bundleRec.putChar("tipo", 'A');

		bundleRec.putString("img", busca.getImg().toString());

		CustomViewPager.permitirScroll = true;

		Fragment fragment = new Receita();
		fragment.setArguments(bundleRec);

		FragmentTransaction fragmentTransaction = getFragmentManager()
				.beginTransaction();
		fragmentTransaction.replace(R.id.resultado_galeria_RelativeLayout,
				fragment, "tab0RECEITA");
		fragmentTransaction.commit();
	}

	private void update() {

		try {

			// The task may finish after the fragment detached; then nothing is built and only
			// finally closes the dialog.
			if (getActivity() == null)
				return;

			// The gallery lookup and its listeners are set up once, on the first completed load.
			if (galeria == null) {

				galeria = (Gallery) rootView
						.findViewById(R.id.resultado_galeria_galeria);

				galeria.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					private int limite_visivel = 5;

					@Override
					public void onItemSelected(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {

						// getItem returns the position itself, so this turns the selected index
						// into a 1-based number; index 0 gives 1 and greys out the left arrow.
						int posicao = Integer.parseInt(galeria
								.getSelectedItem().toString()) + 1;

						if (posicao == 1)
							bt_anterior
									.setImageResource(R.drawable.ico_resultado_galeria_seta_esquerda_off);
						else
							bt_anterior
									.setImageResource(R.drawable.ico_resultado_galeria_seta_esquerda);

						// carrega a próxima página quando faltam poucos itens para o fim
						if (galeria.getCount() > 0
								&& busca.getPagina() < busca.getUltima_pagina()
								&& ((posicao + limite_visivel) >= galeria
										.getCount()) && !loading) {
							// Example: with 30 loaded items and limite_visivel 5, selecting index
							// 24 gives posicao 25, and 25 + 5 >= 30 starts the next page if more
							// pages remain.
							loading = true;
							new baixa_json().execute();
						}

						// The right arrow goes grey on the last item, e.g. index 29 of 30 gives
						// posicao 30.
						if (posicao == galeria.getCount())
							bt_proximo
									.setImageResource(R.drawable.ico_resultado_galeria_seta_direita_off);
						else if (galeria.getCount() > 0)
							bt_proximo
									.setImageResource(R.drawable.ico_resultado_galeria_seta_direita);

					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

				galeria.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long id) {

						// The id is the position from getItemId, so it indexes straight into
						// listaRec.
						Log.i(TAG, "[RES]: ARG: " + String.valueOf(id)
								+ "// id: "
								+ listaRec.get((int) id).codigo + " / Tipo: "
								+ busca.getTipo());

						abreReceita(listaRec.get((int) id).codigo);
					}

				});

			}

			// listaRec stays the same list the adapter holds, so recipes appended below appear
			// after notifyDataSetChanged.
			if (listaRec == null)
				listaRec = new ArrayList<br.com.ixderel.persistencia.Receita>();

			if (total_receita > 0) {

				for (int i = 0; (arr_receitas != null)
						&& (i < arr_receitas.length()); i++) {
					JSONObject obj = arr_receitas.getJSONObject(i);

					br.com.ixderel.persistencia.Receita dados = new br.com.ixderel.persistencia.Receita();

					dados.titulo = obj.getString("n");
					dados.urlImagem = obj.getString("img");
					// Image URLs for the f3 and f4 sizes are derived only when "i" is not "N";
					// otherwise they stay unset.
					if (!obj.getString("i").equals("N")) {
						dados.imagemf3 = PegaUrlImagem.Pega(dados.urlImagem,
								busca.getTipo(), "f3", getActivity());

						dados.imagemf4 = PegaUrlImagem.Pega(dados.urlImagem,
								busca.getTipo(), "f4", getActivity());
					}

					// A null rating, comment count or code becomes 0.
					dados.rating = obj.isNull("e") ? 0 : (float) obj
							.getDouble("e");
					dados.total_comentarios = obj.isNull("c") ? 0 : obj
							.getInt("c");
					dados.codigo = obj.isNull("r") ? 0 : obj.getInt("r");

					// A "t" of "0" is treated as no video or technique text, leaving the field
					// unset so the adapter hides that part.
					if (!obj.getString("t").equals("0")) {
						dados.video_tecnica_txt = obj.isNull("t") ? "" : obj
								.getString("t");
					}

					listaRec.add(dados);
				}

				if (adapter == null) {
					adapter = new ResultadoGaleriaAdapter(getActivity(),
							listaRec, getFragmentManager(), busca.getTipo());
					galeria.setAdapter(adapter);

					// The start position is applied only with the first adapter, so later pages do
					// not move the selection.
					if (posicao_inicio > 0)
						galeria.setSelection(posicao_inicio);

				} else {
					adapter.notifyDataSetChanged();
					// loading is cleared only here, so a prefetch stays blocked until a page
					// arrives for an existing adapter.
					loading = false;
				}

			} else {
				log("não achou nada!!");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			progress.fechar();
		}
	}

	/**
	 * Fetches the next page: shows the dialog, runs the network call off the UI thread, then calls
	 * update on the UI thread.
	 */
	private class baixa_json extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

			if (getActivity() == null)
				return;
			progress.mostra();

		}

		@Override
		protected Void doInBackground(Void... arg0) {

			log("busca: " + busca.getPagina() + " de "
					+ busca.getUltima_pagina());

			// The results are stored only if the next page was fetched; otherwise arr_receitas
			// stays empty and update() appends nothing.
			arr_receitas = null;
			if (busca.proxima_pagina(getActivity()))
				try {
					// The page's recipes are under "r" and the total count under "t" in the result
					// object.
					arr_receitas = busca.getArr_resultado().getJSONArray("r");

					total_receita = Integer.parseInt(busca.getArr_resultado()
							.getString("t"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

			return null;

		}

		@Override
		protected void onPostExecute(Void resp) {

			update();

		}
	}

}
