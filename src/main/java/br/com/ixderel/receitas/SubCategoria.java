/*
 * Shows the subcategories of the category passed in the fragment arguments as a ListView filled by
 * SubCategoriaAdapter. onCreateView picks the data source. The "patrocinada" category is read from
 * SharedPreferences inside update(), and any other category is fetched by the baixa_json task from
 * categoria.php or its cache. An empty category swaps in the Categoria fragment instead. Both data
 * paths end in update(), which turns arr_subcategoria into rows and sends item clicks to a
 * Resultado fragment; the progress dialog opened by the task is closed by update() or onPause.
 */
package br.com.ixderel.receitas;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.ixderel.funcoes.Busca;
import br.com.ixderel.funcoes.Json;
import br.com.ixderel.funcoes.VerificaInternet;
import br.com.ixderel.persistencia.CacheBusca;
import br.com.ixderel.persistencia.CacheBuscaDao;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//==================================== SubCategoria ==========================================
public class SubCategoria extends BaseFragment {

	private static String TAG = "SUBCATEGORIA";
	/**
	 * Written by baixa_json on its background thread or by update() for "patrocinada", and read by
	 * update(); stays null when every source fails, which leaves the list empty.
	 */
	private JSONArray arr_subcategoria;
	SubCategoriaAdapter adapter;
	View v;
	Button btVoltar;
	CookProgressDialog progress;
	String texto_categoria;
	String categoria;
	VerificaInternet vnet;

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
		vnet = new VerificaInternet(getActivity());
		v = inflater.inflate(R.layout.sub_categoria, container, false);
		progress = new CookProgressDialog(getActivity());

		// evita que um evento não identificado propague e provoque execução de
		// código inadequadamente
		((RelativeLayout) v.findViewById(R.id.subcategoria_topo_categoria))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// não faz nada
					}
				});

		// recebe argumentos
		Bundle args = getArguments();

		if (args != null) {
			this.categoria = args.getString("categoria");
			this.texto_categoria = args.getString("texto_categoria");
		}

		log("categoria: " + this.categoria);

		// Null and empty categories both take the else branch, so a fragment opened without
		// arguments shows Categoria in place of this list.
		if (this.categoria != null && this.categoria.length() != 0) {
			((TextView) v.findViewById(R.id.subcategoria_txtCategoria))
					.setText(texto_categoria);

			setaIxdeRel(R.id.subcategoria_ixderel, v);

			if ((getActivity() != null)
					&& (!(this.categoria.equals("patrocinada")))) {
				new baixa_json().execute();
			} else if (this.categoria.equals("patrocinada")) {
				update();
			}
		} else {
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			Fragment categoria = new Categoria();
			transaction.replace(R.id.subcategoria_RelativeLayout, categoria);
			transaction.commit();
		}

		btVoltar = (Button) v.findViewById(R.id.subcategoria_btVoltar);
		btVoltar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					getActivity().onBackPressed();
				} catch (Exception e) {
					Log.e(TAG,
							"Erro ao retornar para a tela anterior: "
									+ e.getMessage());
				}
			}

		});

		return v;
	}

	/**
	 * Fetches the subcategories in the background, using the network only for a URL with no cache
	 * row yet and the cached response otherwise.
	 */
	private class baixa_json extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

			if (getActivity() != null)
				progress.mostra();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// getString and getActivity need the fragment attached; when detached, all work is
			// skipped and arr_subcategoria is left as it was.
			if (isAdded()) {
				Json json = new Json(getActivity());
				CacheBuscaDao dao = new CacheBuscaDao(getActivity());

				CacheBusca cacheBusca = new CacheBusca();
				// Stays true unless a fresh download succeeds, so being offline, an existing cache
				// row or a download error all lead to the cache read below.
				boolean pegarJson = true;
				// The categoria.php response holds every category under its own key, so one cache
				// row for this URL serves all categories and only the array named by categoria is
				// picked out.
				String url = getString(R.string.url_api) + "categoria.php";

				if (vnet.estaConectado()) {
					// Once this URL has a cache row, later openings read the cache even while
					// online.
					if (!dao.verificaCadastrado(url)) {
						try {
							json.pegarJson(url);
							arr_subcategoria = json
									.retornaJsonArray(categoria);

							cacheBusca.busca = json.retornaJsonObject()
									.toString();
							cacheBusca.url = url;

							if (!dao.salva(cacheBusca)) {
								Log.e(TAG,
										"*** Erro ao salvar a busca de subcategoria em cache");
							}
							pegarJson = false;
							Log.i(TAG, "[url: " + url + "] - Obtida da internet");
						} catch (Exception e) {
							Log.e(TAG,
									"Erro ao baixar sub-categorias: "
											+ e.getMessage());
						}
					}
				}

				if (pegarJson) {
					try {
						JSONObject jsonObject = new JSONObject(
								dao.pegarResultado(url));
						arr_subcategoria = jsonObject.getJSONArray(categoria);
						Log.i(TAG, "[url: " + url + "] - Obtida do cache");
					} catch (JSONException e) {
						e.printStackTrace();
						Log.e(TAG, "Erro ao obter a subcategoria do banco.");
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "Erro ao obter a subcategoria do banco.");
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isAdded())
				update();
		}

	}

	private void update() {
		ListView lv;

		try {
			if ((getActivity() != null) && (this.categoria != null)
					&& (this.categoria.equals("patrocinada"))) {

				// For "patrocinada" the array sits under the fixed key "categoria" of the
				// "jsonPatrocinioCategoria" preference; a missing preference or bad JSON is
				// swallowed, leaving arr_subcategoria unchanged.
				SharedPreferences settings = getActivity()
						.getSharedPreferences("ixderel",
								Context.MODE_PRIVATE);
				try {
					arr_subcategoria = new Json(
							getActivity(),
							settings.getString("jsonPatrocinioCategoria", null))
							.retornaJsonObject().getJSONArray("categoria");
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (getActivity() != null) {
				if (arr_subcategoria != null) {
					final ArrayList<HashMap<String, String>> listaRec = new ArrayList<HashMap<String, String>>();

					for (int i = 0; i < arr_subcategoria.length(); i++) {
						JSONObject c = arr_subcategoria.getJSONObject(i);

						HashMap<String, String> map = new HashMap<String, String>();
						// "subcategoria" and "imagem" are the keys SubCategoriaAdapter reads, and
						// "busca" is read back on click; an element missing any of the three
						// source fields throws JSONException, which aborts the whole list before
						// the adapter is set.
						map.put("busca", c.getString("busca"));
						map.put("subcategoria", c.getString("descricao"));
						map.put("imagem", c.getString("imagem"));

						listaRec.add(map);
					}

					lv = (ListView) v.findViewById(R.id.subcategoria_list);

					adapter = new SubCategoriaAdapter(getActivity(), listaRec);

					lv.setAdapter(adapter);
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							Bundle args = new Bundle();

							Busca busca = new Busca(
									getString(R.string.url_api));
							// The row's "busca" value goes into a Busca built on the API base URL,
							// which Resultado receives as a Gson string under "busca".
							busca.seta_url(listaRec.get(position).get("busca"));
							Gson gson = new Gson();
							log("vai gson: "
									+ gson.toJson(busca, Busca.class));
							args.putString("busca",
									gson.toJson(busca, Busca.class));
							Fragment resultado = new Resultado();

							resultado.setArguments(args);

							FragmentTransaction transaction = getFragmentManager()
									.beginTransaction();
							transaction
									.replace(
											R.id.subcategoria_RelativeLayout,
											resultado);
							// Lets the back button return from Resultado to this list.
							transaction.addToBackStack(null);
							transaction.commit();
						}

					});

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on JSONException, so the dialog opened by baixa_json is closed
			// after either outcome of update().
			progress.fechar();
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		// Closes the dialog if the screen is left while the task may still be running.
		progress.fechar();
	}

}
