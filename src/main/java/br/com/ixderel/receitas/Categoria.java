/*
 * Shows recipe categories read from a raw JSON resource as a list and moves to other fragments by
 * replacing the container R.id.categoria_RelativeLayout. onCreateView wires the ad, the search bar
 * and the Home button, parses the resource into arr_categoria, then calls update(), which needs
 * that array to build the rows. update() may insert a sponsored row taken from SharedPreferences
 * and gives every row a click path by its "vai" value: SubCategoria, Resultado or the sponsored
 * lookup. Searches go through the inner AsyncTask, which builds a Busca and opens Resultado. The
 * static abriuReceita and abriuPatrocinada let update() open a recipe or the sponsored category
 * from the arguments only once across instances.
 */
package br.com.ixderel.receitas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.ixderel.funcoes.Ads;
import br.com.ixderel.funcoes.Busca;
import br.com.ixderel.funcoes.ImageLoader;
import br.com.ixderel.funcoes.Json;
import br.com.ixderel.persistencia.AdUnit;
import br.com.ixderel.persistencia.AdUnitList;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Categoria extends BaseFragment {

	/**
	 * Arguments captured in onCreateView; update() reads "idReceita" and "abreCatPatrocinada" from
	 * them to decide on an automatic transition.
	 */
	private Bundle parametros;

	protected static final String TAG = "CATEGORIA";
	private static final int PID = 16257;
	private Context context;
	private ProgressBar loadView;
	private SharedPreferences prefs;
	private CookProgressDialog progress;
	private TextView txt_busca;
	private ImageLoader imageLoader;
	private JSONArray arr_categoria;
	private JSONArray arr_patrocinada;
	private View v;
	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Static, so shared by every instance: id of the last recipe opened from the arguments. With
	 * idReceita 42 the first update() opens it and stores 42; a later update() with 42 again sees
	 * them equal and does not push it a second time.
	 */
	public static int abriuReceita;
	/**
	 * Once set, the "abreCatPatrocinada" argument no longer opens the sponsored category; nothing
	 * in this file sets it back to false.
	 */
	public static boolean abriuPatrocinada;

	// CAMPOS ANÚNCIO
	private TextView 		titleView,
							descView,
							btnView,
							bigDescView,
							smallDescView,
							smallBtnView,
							smallTitleView;
	private RatingBar 		ratingView,
							smallRatingView;
	private ImageView 		iconView,
							bigImgView,
							smallIconView;
	private View bgView;
	private RelativeLayout	bigADLayout,
							smallADLayout;
	private static final int CACHE_SIZE = 1;
	/**
	 * Map key for the row text, shared with CategoriaAdapter, which reads it when drawing each
	 * row.
	 */
	static final String KEY_CATEGORIA = "categoria";

	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Kept for the listeners and the search task, which need a Context after onAttach has run.
		context = activity;
	}


	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
	}
	
	public View onCreateView(LayoutInflater inf, 
			                 ViewGroup container, 
							 Bundle savedInstanceState) 
	{
		super.onCreateView(inf, container, savedInstanceState);
		v = inf.inflate(R.layout.categoria, container, false);
		prefs = getActivity().getSharedPreferences("ixderel",Context.MODE_PRIVATE);
		String target =	prefs.getString("target", null);
		Bundle parameters = new Bundle();
		if(target!=null){
			parameters.putString("target", target);
		}
		//Fullbanner
		List<AdUnit> lau = AdUnitList.getAdUnitByCategoria(Home.adUnitList, 0);
		RelativeLayout lSmall =(RelativeLayout) v.findViewById(R.id.small_ad);
		Ads.setAd( AdUnit.getAdUnit(lau, "fullbannerbottomcat"), lSmall,context);

		progress = new CookProgressDialog(getActivity());

		setaIxdeRel(R.id.categoria_ixderel, v);

		parametros = getArguments();

		txt_busca = (TextView) v.findViewById(R.id.categoria_busca);
		final ImageButton bt_busca = (ImageButton) v.findViewById(R.id.categoria_btBusca);

		// The keyboard action is labelled for search, and an editor action triggers the same path
		// as the search button once: a hardware Enter sends it on key down and again on key up.
		txt_busca.setImeActionLabel(getString(R.string.txt_categoria_busca_teclado_submit), KeyEvent.KEYCODE_ENTER);
		txt_busca.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView exampleView, int actionID, KeyEvent event) {
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) bt_busca.performClick();
				// Returning true consumes every editor action, so the field's default handling
				// never runs after the search is started.
				return true;
			}
		});

		bt_busca.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// fecha teclado
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is closed before the search starts, so it does not cover the result
                // screen.
                imm.hideSoftInputFromWindow(txt_busca.getWindowToken(), 0);
                
				new baixa_json_busca().execute(txt_busca.getText().toString());
			}
		});

		// BOTÃO HOME
		ImageButton bt_home = (ImageButton) v.findViewById(R.id.categoria_btHome);
		bt_home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	Intent intent = new Intent(context, Home.class);
		    	startActivity(intent);
		    	// The hosting activity is finished after starting Home, so Back does not return to
		    	// this category screen.
		    	getActivity().finish();
			}
		});

		final ImageButton btBuscar = (ImageButton) v.findViewById(R.id.categoria_btBuscar);
		final ImageButton btFecharBuscar = (ImageButton) v.findViewById(R.id.categoria_btFecharBuscar);
		final FrameLayout frameBusca = (FrameLayout) v.findViewById(R.id.frameBusca);

		btBuscar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				frameBusca.setVisibility(FrameLayout.VISIBLE);
				((EditText)Categoria.this.v.findViewById(R.id.categoria_busca)).requestFocus();
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				btBuscar.setVisibility(FrameLayout.INVISIBLE);
				btFecharBuscar.setVisibility(FrameLayout.VISIBLE);
			}
		});
		
		btFecharBuscar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				frameBusca.setVisibility(FrameLayout.INVISIBLE);
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txt_busca.getWindowToken(), 0);
				btBuscar.setVisibility(FrameLayout.VISIBLE);
				btFecharBuscar.setVisibility(FrameLayout.INVISIBLE);
			}
		});

		// carrega categorias
		Json json = new Json(context);
		try {
			// Any parse failure is only printed; the view is still inflated and returned, and
			// update() then runs with whatever arr_categoria holds.
			InputStream in = getResources().openRawResource(R.raw.dic_categoria);
			json.pegarJson(in);
			arr_categoria = json.retornaJsonArray();
			log(arr_categoria.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Must come after the resource is parsed, because update() loops over arr_categoria.
		update();

		return v;
	}

	private void update() {

		// cria a lista
		try {
			// Each row is a map: KEY_CATEGORIA holds the visible text, "vai" picks the click path,
			// "chave" is the key passed on to the next screen.
			ArrayList<HashMap<String, String>> listaRec = new ArrayList<HashMap<String, String>>();

			for (int i = 0; i < arr_categoria.length(); i++) {
				// MOSTRA CATEGORIA PATROCINDADA
				if(i == 1
						&& prefs.getBoolean("mostrarPublicidadeBanner", false)
						&& prefs.contains("jsonPatrocinioDescricao")){

					String jsonPatrocinioDescricao = prefs.getString("jsonPatrocinioDescricao", null);

					if(jsonPatrocinioDescricao != null && !jsonPatrocinioDescricao.equals("")){
						HashMap<String, String> item = new HashMap<String, String>();
						item.put(KEY_CATEGORIA,	 jsonPatrocinioDescricao);
						item.put("vai", 		 "patrocinada");
						item.put("chave", 		 "patrocinada");
						listaRec.add(item);
					}
				}

				JSONObject arr = arr_categoria.getJSONObject(i);

				HashMap<String, String> item = new HashMap<String, String>();
				item.put(KEY_CATEGORIA, 	arr.getString("descricao"));
				item.put("vai", 			arr.getString("vai"));
				item.put("chave", 			arr.getString("categoria"));
				listaRec.add(item);
			}

			// Final copy so the click listener can read the rows by position.
			final ArrayList<HashMap<String, String>> listaRec_f = listaRec;

			final ListView listView = (ListView) v.findViewById(R.id.categoria_list);
			listView.setAdapter(new CategoriaAdapter(getActivity(), listaRec));

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> p, View v, int pos, long l) {
					Bundle params = new Bundle();
					// "video" rows skip subcategories and open Resultado straight away, with a
					// Busca marked for video, serialized to JSON under "busca".
					if (listaRec_f.get(pos).get("vai").equals("video")) {
						Busca busca = new Busca(getString(R.string.url_api));
						busca.setVideo(true);
						Gson gson = new Gson();
						params.putString("busca", gson.toJson(busca, Busca.class));
						Fragment resultado = new Resultado();
						resultado.setArguments(params);
						FragmentTransaction transaction = getFragmentManager().beginTransaction();
						transaction.replace(R.id.categoria_RelativeLayout, resultado);
						transaction.addToBackStack(null);
						transaction.commit();
					} else if (listaRec_f.get(pos).get("vai").equals("patrocinada")) {
						try {
							// Sponsored row: the stored "jsonPatrocinioCategoria" JSON decides the
							// target. A non-empty "categoria" array opens SubCategoria flagged
							// categoria_patrocinada; otherwise its "busca" value becomes the
							// search URL for Resultado. Any exception is printed and no transition
							// happens.
							Json objJson = new Json(getActivity(),
													prefs.getString("jsonPatrocinioCategoria", null));
							JSONObject jsonPatrocinio;
							jsonPatrocinio = objJson.retornaJsonObject();

							JSONArray arr_categoria = null;
							if (jsonPatrocinio.has("categoria")) {
								arr_categoria = jsonPatrocinio.getJSONArray("categoria");
							}
							if (arr_categoria != null && arr_categoria.length() > 0) {
								params.putString("categoria", listaRec_f.get(pos).get("chave"));
								params.putString("texto_categoria", listaRec_f.get(pos).get("categoria"));
								params.putBoolean("categoria_patrocinada", true);
								Fragment subcategoria = new SubCategoria();
								subcategoria.setArguments(params);
								FragmentTransaction transaction = getFragmentManager().beginTransaction();
								transaction.replace(R.id.categoria_RelativeLayout, subcategoria);
								transaction.addToBackStack(null);
								transaction.commit();
							} else {
								Busca busca = new Busca(getString(R.string.url_api));
								busca.seta_url(jsonPatrocinio.getString("busca"));
								Gson gson = new Gson();
								params.putString("busca", gson.toJson(busca, Busca.class));
								Fragment resultado = new Resultado();
								resultado.setArguments(params);
								FragmentTransaction transaction = getFragmentManager().beginTransaction();
								transaction.replace(R.id.categoria_RelativeLayout, resultado);
								transaction.addToBackStack(null);
								transaction.commit();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// Any other "vai" value opens SubCategoria with the row's key and text;
						// Back returns here because the transaction joins the back stack.
						params.putString("categoria", 		listaRec_f.get(pos).get("chave"));
						params.putString("texto_categoria", listaRec_f.get(pos).get("categoria"));
						Fragment subcategoria = new SubCategoria();
						subcategoria.setArguments(params);
						FragmentTransaction transaction = getFragmentManager().beginTransaction();
						transaction.replace(R.id.categoria_RelativeLayout, subcategoria);
						transaction.addToBackStack(null);
						transaction.commit();
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// An "idReceita" argument other than 0 and different from the last one opened shows that
		// recipe directly, with tipo 'A'. Both the fragment tag and the back-stack entry are
		// "tab0RECEITA", so Back returns to the list.
		if (parametros != null
				&& parametros.getInt("idReceita", 0) != 0
				&& abriuReceita != parametros.getInt("idReceita", 0)) {
			abriuReceita = parametros.getInt("idReceita");
			Bundle params = new Bundle();
			params.putInt("id", abriuReceita);
			params.putChar("tipo", 'A');
			Fragment receita = new Receita();
			receita.setArguments(params);
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.categoria_RelativeLayout, receita, "tab0RECEITA");
			transaction.addToBackStack("tab0RECEITA");
			transaction.commit();
		} else if(   parametros != null
				  && parametros.getInt("abreCatPatrocinada", 0) != 0
			      && !abriuPatrocinada){
			abriuPatrocinada = true;
			Bundle params = new Bundle();

			params.putString("categoria", 		"patrocinada");
			params.putString("texto_categoria", prefs.getString("jsonPatrocinioDescricao", null));
			params.putBoolean("categoria_patrocinada", true);

			Fragment subcategoria = new SubCategoria();
			subcategoria.setArguments(params);
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.categoria_RelativeLayout, subcategoria);
			transaction.commit();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

	}

	/**
	 * Search pipeline: onPreExecute shows the progress dialog if the fragment is still attached.
	 * doInBackground builds a Busca from the typed text. onPostExecute hands it to Resultado. The
	 * finally block closes the dialog even when the transaction throws.
	 */
	private class baixa_json_busca extends AsyncTask<String, Void, Void> {
		private Busca busca;

		protected void onPreExecute() {
			if (getActivity() != null) {
				progress.mostra();						
			}
		}

		protected Void doInBackground(String... param) {
			try {
				busca = new Busca(getString(R.string.url_api));
				busca.setBusca(param[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			try {
				Gson gson = new Gson();
				gson.toJson(busca, Busca.class);
				Bundle params = new Bundle();
				// The Busca is passed as a JSON string under "busca", the same key the video and
				// sponsored paths use for Resultado.
				params.putSerializable("busca", gson.toJson(busca, Busca.class));
				Fragment resultado = new Resultado();
				resultado.setArguments(params);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.categoria_RelativeLayout, resultado);
				transaction.addToBackStack(null);
				transaction.commit();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				progress.fechar();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("idReceita", 0);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
