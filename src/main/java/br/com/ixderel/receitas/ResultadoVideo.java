/*
 * Lists videos from the API's busca-video-tecnica.php endpoint in a ListView, with a search
 * header, two sort buttons and a tap that opens a Video fragment. Each onResume starts
 * DownloadResultadoVideos. When online it fetches the JSON array and caches it by URL through
 * CacheBuscaDao. When offline, or when caching fails, it reads that cache instead, then builds
 * Video objects from the array. onPostExecute stores the result in the videos field and calls
 * updateUi, which builds the adapter, the text filter and the click handler over that list. The
 * sort listeners, the filter and the item click all read or reorder the same videos list, while
 * listaBack holds the unfiltered copy.
 */
package br.com.ixderel.receitas;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ixderel.funcoes.Json;
import br.com.ixderel.funcoes.VerificaInternet;
import br.com.ixderel.persistencia.CacheBusca;
import br.com.ixderel.persistencia.CacheBuscaDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultadoVideo extends BaseFragment {
	
	private static final String TAG = "RESULTADOVIDEO";
	
	private Button btBusca;
	private EditText pesquisa;
	private View rootView, headerView;
	private ProgressBar progressBar;
	private VideoAdapter adapter;
	/**
	 * videos is the list handed to the adapter and is edited in place by sorting and filtering;
	 * listaBack is the full list as of the last updateUi call, restored at the start of each
	 * filter pass; listaConsulta collects the matches during a pass.
	 */
	private ArrayList<br.com.ixderel.persistencia.Video> videos, listaBack, listaConsulta;
	private ImageButton btOrdena1, btOrdena2;
	/**
	 * Opened on the same "ixderel" file that SplashScreen writes; here only
	 * mostrarPublicidadeBanner is read from it.
	 */
	private SharedPreferences prefs;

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
		super.onCreateView(inflater, container, savedInstanceState);
		
		 // Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.resultado_video, container, false);
        
        setaIxdeRel(R.id.topo_ixderel, rootView);
        
        prefs = getActivity().getSharedPreferences("ixderel", Context.MODE_PRIVATE);

		progressBar = (ProgressBar) rootView.findViewById(R.id.resultadovideo_progressBar);
		Button btVoltar = (Button) rootView.findViewById(R.id.topo_btVoltar);
		ImageButton btMudaVisu = (ImageButton) rootView.findViewById(R.id.topo_btMudaVisu);
		// The back and view-switch buttons of the shared top bar are hidden on this screen.
		btVoltar.setVisibility(View.GONE);
		btMudaVisu.setVisibility(View.GONE);
		
		
		//Controla a ordenação

		btOrdena1 = (ImageButton) rootView.findViewById(R.id.resultadovideo_btOrdena1);
		
		// The sort buttons may be absent from the layout, so a listener is attached only when the
		// button is found.
		if(btOrdena1 != null){
			btOrdena1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Nothing to sort until the download has built the list.
					if (adapter == null) return;
					// Sorts by totalComentada, highest first: for v1 = 3 and v2 = 10 the
					// comparator returns 7, so v2 is placed before v1.
					Collections.sort(videos, new Comparator<br.com.ixderel.persistencia.Video>() {
						@Override
						public int compare(br.com.ixderel.persistencia.Video v1, br.com.ixderel.persistencia.Video v2) {
							return v2.totalComentada - v1.totalComentada;
						}
					});
					
					adapter.notifyDataSetChanged();
					
					// Both buttons are cleared before this one is marked, so at most one sort
					// button shows as selected.
					desseta();
					
					btOrdena1.setSelected(true);
				}
			});
		}
		
		btOrdena2 = (ImageButton) rootView.findViewById(R.id.resultadovideo_btOrdena2);
		
		if(btOrdena2 != null){
			btOrdena2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (adapter == null) return;
					Collections.sort(videos, new Comparator<br.com.ixderel.persistencia.Video>() {
						@Override
						public int compare(br.com.ixderel.persistencia.Video v1, br.com.ixderel.persistencia.Video v2) {
							// Case-insensitive alphabetical order by title, ascending.
							return v1.titulo.compareToIgnoreCase(v2.titulo);
						}
					});
					
					adapter.notifyDataSetChanged();
					
					desseta();
					
					btOrdena2.setSelected(true);
				}
			});
		}

		return rootView;

	}
	
	/**
	 * Clears the selected state of both sort buttons; each sort listener calls it just before
	 * selecting its own button.
	 */
	private void desseta(){
		btOrdena1.setSelected(false);
		btOrdena2.setSelected(false);
	}
	
	
	/**
	 * Atualiza a parte visual.
	 */
	private void updateUi(){
		
		//Monta a lista de vídeos e os widgets.
		ListView lista = (ListView) rootView.findViewById(R.id.resultadovideo_list);

		//Verifica a conexão com a internet.
		VerificaInternet verificar = new VerificaInternet(getActivity());
		
		// The search header is added only while the list has no adapter, so later calls from
		// repeated downloads reuse the header from the first call instead of stacking another.
		if(lista.getAdapter() == null){
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			headerView = inflater.inflate(R.layout.lista_busca, null, false);
			
			lista.addHeaderView(headerView);
		}
		
		//Exibe o texto de quantos foram encontrados.
		TextView txtEncontrado = (TextView) rootView.findViewById(R.id.resultadovideo_txtEncontrado);
		// Singular text for exactly one video, plural for any other count, zero included.
		if(videos.size() == 1){
			txtEncontrado.setText(videos.size() + " vídeo encontrado.");
		}else{
			txtEncontrado.setText(videos.size() + " vídeos encontrados.");
		}

		// A new adapter is built over the current videos list on every call.
		adapter = new VideoAdapter(this.getActivity(), videos);
		
		// DfpAdapter wraps the video adapter only when online and mostrarPublicidadeBanner, which
		// SplashScreen sets from the ad configuration, is true; otherwise the plain adapter is
		// used.
		if(verificar.estaConectado() && lista != null && prefs != null && prefs.getBoolean("mostrarPublicidadeBanner", false)){
			lista.setAdapter(new DfpAdapter(getActivity(), adapter));
		}else if(lista != null){
			lista.setAdapter(adapter);
		}
		
		// Snapshot of the list as downloaded, before any filtering; every filter pass starts from
		// it.
		listaBack = new ArrayList<br.com.ixderel.persistencia.Video>();
		listaBack.clear();
		listaBack.addAll(videos);
		listaConsulta = new ArrayList<br.com.ixderel.persistencia.Video>();
		
		pesquisa = (EditText) headerView.findViewById(R.id.lista_busca_busca);
		btBusca = (Button) headerView.findViewById(R.id.lista_busca_btBusca);
		
		pesquisa.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Each pass restores the full snapshot first, so deleting characters widens the
				// result again; the snapshot keeps download order, so a sort applied earlier gives
				// way to that order on the next keystroke.
				videos.clear();
				videos.addAll(listaBack);
				String consulta = pesquisa.getText().toString();
				br.com.ixderel.persistencia.Video temp;
				listaConsulta.clear();
				
				//Faz a pesquisa.
				for(int i=0; i<videos.size(); i++){
					temp = videos.get(i);
					// Case-insensitive substring match on the title: the query "bolo" matches
					// "Bolo de Cenoura", and an empty query matches every title, bringing back the
					// full list.
					if(temp.titulo.toLowerCase().contains(consulta.toLowerCase())){
						listaConsulta.add(temp);
					}
				}

				// The matches are copied back into videos in place, and notifyDataSetChanged
				// redraws the list.
				videos.clear();
				videos.addAll(listaConsulta);
				adapter.notifyDataSetChanged();
				
			}
		});
		
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				Bundle args = new Bundle();
				// The tapped video is passed to the Video fragment under the "video" key, with id
				// used as the index into videos.
				args.putSerializable("video", videos.get((int) id));
				Fragment video = new Video();
				video.setArguments(args);

				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				// The detail fragment replaces this screen's container and is pushed on the back
				// stack, so Back returns to the list.
				transaction.replace(R.id.resultadovideo_RelativeLayout, video);
				transaction.addToBackStack(null);

				// Commit a transação.
				transaction.commit();
				
			}
		});
		
		// Rola a lista para esconder o cabeçalho de busca.
		if (lista != null) {
			lista.scrollBy(0, 1);
			// Position 0 is the search header, so selecting position 1 scrolls the header just out
			// of view.
			lista.setSelection(1);
		}
		
		// Hides the progress bar shown in onPreExecute once the list is built.
		progressBar.setVisibility(View.GONE);
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		//Chama o download das videos.
		if(getActivity() != null){
			// A fresh download runs on every resume, not only the first, and each one that returns
			// videos calls updateUi again.
			new DownloadResultadoVideos().execute();
		}
		
	}
	
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);


        // Before the fragment is added there is no fragment manager and no back stack to pop.
        if (isVisibleToUser && getFragmentManager() != null) {
        // When this fragment becomes visible, every entry on its fragment manager's back stack is
        // popped, so a Video detail opened from the list is closed on return.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
	
	/**
	 * Baixa as videos.
	 *
	 */
	protected class DownloadResultadoVideos extends AsyncTask<Void, Void, ArrayList<br.com.ixderel.persistencia.Video>>{
		
		private br.com.ixderel.persistencia.Video video;
		
		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread, and the progress bar is shown only while the
			// fragment has an activity.
			if(getActivity() != null){
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected ArrayList<br.com.ixderel.persistencia.Video> doInBackground(Void... params) {
			
			JSONArray json_videos = null;
			JSONObject json_video;
			Json json;
			boolean valido;
			
			//Verifica se está instanciado.
			if(isAdded()){
				//Instância o json.
				json = new Json(getActivity());
				ArrayList<br.com.ixderel.persistencia.Video> videos = new ArrayList<br.com.ixderel.persistencia.Video>();
				VerificaInternet inet = new VerificaInternet(getActivity());
				
				CacheBuscaDao hlp = new CacheBuscaDao(getActivity());
				
				//Configura a url da busca.
				Uri.Builder builder = Uri.parse(getActivity().getString(R.string.url_api) + "busca-video-tecnica.php").buildUpon();
				Log.i(TAG, "[download url] " + builder.build().toString());
				
				// The request is made only when connected; otherwise the cached copy for the same
				// URL is read below.
				if(inet.estaConectado()){
					json.pegarJson(builder.build().toString());
				}
				
				try{
					//Obtém a lista de vídeos.
					if(inet.estaConectado()){
						json_videos = json.retornaJsonArray();
						
						CacheBusca cacheBusca = new CacheBusca();
						
						// Any exception in this block, including the NullPointerException from
						// toString when the fetch returned no array, falls back to the cached
						// result stored for this URL.
						try{
							//Adiciona a lista de vídeos e a url onde foi a página obtida.
							cacheBusca.busca = json_videos.toString();
							cacheBusca.url = builder.build().toString();
							// A false return from salva is only logged; the downloaded array is
							// still used.
							boolean salva = hlp.salva(cacheBusca);
							if(!salva){
								Log.e(TAG, "*** Erro ao salvar o cache da lista de vídeos.");
							}
						}catch (Exception e) {
							Log.e(TAG, "Erro ao obter lista de vídeos. Timeout");
							
							//Verifica se possui cache da url da busca.
							String resultado = hlp.pegarResultado(builder.build().toString());
							Log.i(TAG, "URL: " + builder.build().toString());
							
							// Caso obtenha o json com sucesso.
							if(resultado != null && !resultado.equals("")){
								json_videos = new JSONArray(resultado);
							}
						}
					// Caso esteja desconectado da internet.
					}else{
						
						//Verifica se possui cache da url da busca.
						String resultado = hlp.pegarResultado(builder.build().toString());
						Log.i(TAG, "URL: " + builder.build().toString());
						
						// Caso obtenha o json com sucesso.
						if(resultado != null && !resultado.equals("")){
							json_videos = new JSONArray(resultado);
						}
					}
					
					//Percorre os vídeos.
					if (json_videos != null) {
						for (int i = 0; i < json_videos.length(); i++) {
							
							json_video = json_videos.getJSONObject(i);
							// valido starts true for each entry; only entries with id, titulo and
							// url_youtube are built, and optional fields that are absent or JSON
							// null default to 0 or null because isNull is true in both cases.
							valido = true;
							
							//Popula o objeto.
							if(json_video.has("id") && json_video.has("titulo") && json_video.has("url_youtube")){
								
								video = new br.com.ixderel.persistencia.Video();
								video.codigo = json_video.getInt("id");
								video.rating = (float) (json_video.isNull("estrelas") ? 0 : json_video.getDouble("estrelas"));
								video.resenha = json_video.isNull("resenha") ? null : json_video.getString("resenha");
								video.titulo = json_video.getString("titulo");
								video.totalComentada = json_video.isNull("total_comentada") ? 0 : json_video.getInt("total_comentada");
								video.urlCurta = json_video.isNull("url_curta") ? null : json_video.getString("url_curta");
								video.urlYoutube = json_video.getString("url_youtube");
								video.imagem = json_video.isNull("img") ? null : json_video.getString("img");
								
								//Valida os campos.
								try{
									// If validaCampos throws, the entry is logged and left out of
									// the list.
									video.validaCampos();
								}catch (Exception ex) {
									Log.w(TAG, "Vídeo com erro: " + ex.getMessage());
									valido = false;
								}
								
								//Adiciona o objeto a lista de videos.
								if(valido){
									videos.add(video);
								}
								
							}
						}
					}
					
				}catch (JSONException ex) {
					// A JSONException stops the loop, but the videos built before it are still
					// returned.
					Log.e(TAG, "Erro ao obter a lista de vídeos: " + ex.getMessage());
				}

				return videos;
				
			}

			// Reached only when the fragment is not added; onPostExecute treats this null like an
			// empty result.
			return null;
		}
		
		@Override
		protected void onPostExecute(ArrayList<br.com.ixderel.persistencia.Video> result) {
			//Se a lista de vídeos estiver vazia
			if(result == null || result.size() < 1){
				//Só atualiza o view caso esteja instanciado.
				if(isAdded()){
					// Null and empty results are handled alike: the toast appears only while
					// attached, and the videos field and the list on screen stay as they were.
					Toast.makeText(getActivity(), "Erro ao obter a lista de vídeos. Verifique sua conexão com a internet e tente novamente.", Toast.LENGTH_LONG).show();
				}
				progressBar.setVisibility(View.GONE);
				return;
			}else{
				// Only a non-empty result replaces videos, and updateUi then runs only if the
				// fragment is still attached.
				videos = result;
			}
			
			//Só atualiza o view caso esteja instanciado.
			if(isAdded()){
				//Atualiza a parte visual.
				updateUi();
			}
		}
		
	}
}
