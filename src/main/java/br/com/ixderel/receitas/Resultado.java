/*
 * Shows a paged list of recipes from a search API and lets the user sort, filter and open them.
 * onCreateView reads the search (as JSON), any recipes already loaded, a start position and a
 * total from the arguments, wires the sort, view-switch and back buttons, then starts a
 * DownloadResultado for the first page. Each task fetches a page in the background into
 * arr_receitas and total_receita. Then, on the UI thread, update() builds the list decorations on
 * its first run, turns each JSON entry into a Receita appended to listaRec, and creates or
 * refreshes the adapter. Scrolling near the end starts another task while the loading flag is
 * clear.
 */
package br.com.ixderel.receitas;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.ixderel.funcoes.Ads;
import br.com.ixderel.funcoes.Busca;
import br.com.ixderel.funcoes.CacheReceita;
import br.com.ixderel.funcoes.PegaUrlImagem;
import br.com.ixderel.funcoes.VerificaInternet;
import br.com.ixderel.persistencia.AdUnit;
import br.com.ixderel.persistencia.AdUnitList;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Resultado extends BaseFragment {
	private static String TAG = "RESULTADO";
	private View v;
	private ImageView bt_muda_visualizacao;
	private View footerView;
	private View headerView;
	private ListView list;
	private EditText pesquisa;
	private Button btnPesquisa;
	private ResultadoAdapter adapter;
	private ArrayList<br.com.ixderel.persistencia.Receita> listaRec;
	private JSONObject arr_rec;
	private VerificaInternet vnet;
	private JSONArray arr_receitas;
	private DownloadResultado downloadResultado;
	private boolean loading = false;
	private boolean disableScroll = false;
	private Busca busca;
	private int total_receita;
	private ProgressBar progress_bar;
	private Button btVoltar;
	private Gson gson;
	/**
	 * Static, so it is shared by every instance; onCreateView resets it and then derives it from
	 * the search URL, and it selects both the ad units and the DfpAdapter category.
	 */
	private static int categoriaResultado;
	private ImageButton btOrdena1, btOrdena2, btOrdena3, btOrdena4;
	private static final int PID = 10994;
	private ArrayList<br.com.ixderel.persistencia.Receita> listaBack;
	private ArrayList<br.com.ixderel.persistencia.Receita> listaConsulta;
	private int posicao_inicio;
	private static final int CACHE_SIZE = 1;
	private CookProgressDialog progress;
	private List<AdUnit> adUnits;
	private SharedPreferences prefs;
	private View seloApresenta;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		v = layoutInflater.inflate(R.layout.resultado, viewGroup, false);
		((LinearLayout) v.findViewById(R.id.resultado_topo_amarelo)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

			}
		});
		vnet = new VerificaInternet(getActivity());
		prefs = getActivity().getSharedPreferences("ixderel", android.content.Context.MODE_PRIVATE);

		progress = new CookProgressDialog(getActivity());
		Bundle extras = getArguments();
		// Reset before reading arguments so a fragment opened without a search uses category 0
		// rather than a value left by an earlier instance.
		categoriaResultado = 0;

		if (extras != null) {
			gson = new Gson();
			// These keys mirror what the view-switch click writes: the search as JSON, the loaded
			// recipes, and the start position and total as strings, which parseInt turns back into
			// ints (a non-numeric string would throw NumberFormatException).
			if (extras.getString("busca") != null) {
				busca = gson.fromJson(extras.getString("busca"), Busca.class);
				if (busca != null) categoriaResultado = busca.getCategoriaByUrl();
			}
			if (extras.get("listaRec") != null) {
				listaRec = (ArrayList<br.com.ixderel.persistencia.Receita>) extras.getSerializable("listaRec");
			}
			if (extras.getString("posicao_inicio") != null) {
				posicao_inicio = Integer.parseInt(extras.getString("posicao_inicio"));
			}
			if (extras.getString("total_receita") != null) {
				total_receita = Integer.parseInt(extras.getString("total_receita"));
			}
		}
		// instanceof is false for null, so a missing search, or JSON that parsed to null, falls
		// back to a fresh search on the API base URL.
		if (!(busca instanceof Busca)) {
			busca = new Busca(getString(R.string.url_api));
		}

		adUnits = AdUnitList.getAdUnitByCategoria(Menu.adUnits, categoriaResultado);
		// Pages hold 30 recipes; the filter uses the same 30 to decide whether scrolling may load
		// more.
		busca.setPor_pagina(30);

		setaIxdeRel(R.id.topo_ixderel, v);

		bt_muda_visualizacao = (ImageView) v.findViewById(R.id.topo_btMudaVisu);
		bt_muda_visualizacao.setImageResource(R.drawable.ico_resultado_modoscroll);
		bt_muda_visualizacao.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle args = new Bundle();
				Gson gson = new Gson();

				Fragment resultadoGaleria = new ResultadoGaleria();
				FragmentTransaction ft;

				if (list != null && listaRec != null) {
					args.putString("busca", gson.toJson(busca, Busca.class));
					args.putSerializable("listaRec", listaRec);
					// Header and footer rows report an id of -1, so Math.max keeps the saved start
					// position at 0 or above.
					args.putString("posicao_inicio", "" + Math.max(0, list.getItemIdAtPosition(list.getFirstVisiblePosition())));
					args.putString("total_receita", total_receita + "");
					resultadoGaleria.setArguments(args);
					ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.resultado_RelativeLayout, resultadoGaleria, "FR_RECEITA");
					ft.addToBackStack(null);
					ft.commit();
				}
			}
		});

		btOrdena1 = (ImageButton) v.findViewById(R.id.resultado_btOrdena1);
		if (btOrdena1 != null) {
			btOrdena1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Nothing to sort until the first page has arrived.
					if (listaRec == null) return;
					// Sorts in place the same list the adapter holds, descending by comment count,
					// e.g. counts 3, 10, 0 become 10, 3, 0; notifyDataSetChanged then redraws in
					// the new order.
					Collections.sort(listaRec, new Comparator<br.com.ixderel.persistencia.Receita>() {

						@Override
						public int compare(br.com.ixderel.persistencia.Receita arg0, br.com.ixderel.persistencia.Receita arg1) {
							return arg1.total_comentarios - arg0.total_comentarios;
						}
					});
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						// All four buttons are cleared before marking the one clicked, so only one
						// sort shows as selected.
						desseta();
						btOrdena1.setSelected(true);
					}
				}
			});
		}
		btOrdena2 = (ImageButton) v.findViewById(R.id.resultado_btOrdena2);
		if (btOrdena2 != null) {
			btOrdena2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (listaRec == null) return;
					Collections.sort(listaRec, new Comparator<br.com.ixderel.persistencia.Receita>() {

						@Override
						public int compare(br.com.ixderel.persistencia.Receita arg0, br.com.ixderel.persistencia.Receita arg1) {
							// Alphabetical by title, ignoring case.
							return arg0.titulo.compareToIgnoreCase(arg1.titulo);
						}
					});
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						desseta();
						btOrdena2.setSelected(true);
					}
				}
			});
		}
		btOrdena3 = (ImageButton) v.findViewById(R.id.resultado_btOrdena3);
		if (btOrdena3 != null) {
			btOrdena3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (listaRec == null) return;
					Collections.sort(listaRec, new Comparator<br.com.ixderel.persistencia.Receita>() {

						@Override
						public int compare(br.com.ixderel.persistencia.Receita arg0, br.com.ixderel.persistencia.Receita arg1) {
							// Each recipe maps to "S" if it has an f3 image and "N" if not,
							// compared in reverse so "S" comes first; Collections.sort is stable,
							// so each group keeps its previous order.
							String nome1 = (arg0.imagemf3 != null) ? "S" : "N";
							String nome2 = (arg1.imagemf3 != null) ? "S" : "N";
							return nome2.compareToIgnoreCase(nome1);
						}
					});
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						desseta();
						btOrdena3.setSelected(true);
					}
				}
			});
		}
		btOrdena4 = (ImageButton) v.findViewById(R.id.resultado_btOrdena4);
		if (btOrdena4 != null) {
			btOrdena4.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (listaRec == null) return;
					Collections.sort(listaRec, new Comparator<br.com.ixderel.persistencia.Receita>() {

						@Override
						public int compare(br.com.ixderel.persistencia.Receita arg0, br.com.ixderel.persistencia.Receita arg1) {
							// Same scheme as the image sort: recipes with a non-empty video
							// technique come first.
							String nome1 = (arg0.video_tecnica != null && arg0.video_tecnica.length() > 0) ? "S" : "N";
							String nome2 = (arg1.video_tecnica != null && arg1.video_tecnica.length() > 0) ? "S" : "N";
							return nome2.compareToIgnoreCase(nome1);
						}
					});
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						desseta();
						btOrdena4.setSelected(true);
					}
				}
			});
		}

		btVoltar = (Button) v.findViewById(R.id.topo_btVoltar);
		btVoltar.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		// First page request; the no-argument constructor shows the progress dialog.
		new DownloadResultado().execute();
		return v;
	}

	private void desseta() {
		btOrdena1.setSelected(false);
		btOrdena2.setSelected(false);
		btOrdena3.setSelected(false);
		btOrdena4.setSelected(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes the progress dialog so it is not left open over another screen.
		progress.fechar();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (downloadResultado != null) {
			// Cancelling makes onPostExecute skip update(), so no views are touched after the
			// fragment is destroyed.
			downloadResultado.cancel(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws rows on return, for example after a recipe opened from this list.
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	/**
	 * Runs on the UI thread after each download. It appends the page just fetched, then always
	 * closes the progress dialog in the finally block.
	 */
	private void update() {
		try {
			if (getActivity() != null) {
				// list is null only on the first call, so the headers, footer, listeners and
				// found-count text are set up once and later pages skip this block.
				if (list == null) {
					list = (ListView) v.findViewById(R.id.resultado_list);
					LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					headerView = inflater.inflate(R.layout.lista_busca, null, false);
					list.addHeaderView(headerView);

					// The ad header is added only when this category has an ad unit named
					// "logoapresenta" and the saved preference mostrarPublicidadeBanner is true
					// (it defaults to false).
					if (prefs != null && AdUnit.adUnitExists(adUnits, "logoapresenta") && prefs.getBoolean("mostrarPublicidadeBanner", false)) {
						seloApresenta = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.lista_selo_publicidade, null, false);
						list.addHeaderView(seloApresenta);
						LinearLayout adLayout1 = (LinearLayout)seloApresenta.findViewById(R.id.lista_selo_adview);
						Ads.setAd(AdUnit.getAdUnit(adUnits, "logoapresenta"), adLayout1, context);
					}

					LayoutInflater inflaterFooter = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					footerView = inflaterFooter.inflate(R.layout.list_loading, null, false);
					list.addFooterView(footerView);
					progress_bar = (ProgressBar) footerView.findViewById(R.id.list_loading_progress_bar);
					progress_bar.setVisibility(View.VISIBLE);
					list.setOnScrollListener(new AbsListView.OnScrollListener() {
						// Number of rows before the end at which the next page is requested.
						private int limite_visivel = 5;

						public void onScrollStateChanged(AbsListView view, int scrollState) {
						}

						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
							if (totalItemCount > 0) {
								// Once the current page reaches the last page, no more requests
								// are made.
								if (busca.getPagina() < busca.getUltima_pagina()) {
									// loads the next page when the end of the list comes near
									if ((firstVisibleItem + visibleItemCount + limite_visivel >= totalItemCount)) {
										// loading blocks a second request while one is running and
										// is cleared in update() once a later page is appended.
										// disableScroll is set by the filter. Example: 30 rows
										// plus header and footer give 32; first visible 20 plus 8
										// visible plus 5 is 33, which is at least 32, so a load
										// starts.
										if (loading == false && disableScroll == false) {
											loading = true;
											progress_bar.setVisibility(View.VISIBLE);

											// Later pages pass false, so only the footer spinner
											// shows, not the dialog.
											downloadResultado = new DownloadResultado(false);
											downloadResultado.execute();
										}
									}
								}
							}
						}
					});

					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						// posicao is the row id, which ResultadoAdapter sets to its position, so
						// it indexes listaRec. Any exception, such as an out-of-range index, is
						// logged and the click is ignored.
						public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long posicao) {
							try {
								Bundle args = new Bundle();
								args.putInt("id", listaRec.get((int) posicao).codigo);
								args.putChar("tipo", busca.getTipo());
								args.putString("voltar", "Resultado");
								Receita fragReceita = new Receita();
								fragReceita.setArguments(args);
								FragmentTransaction ft = getFragmentManager().beginTransaction();
								ft.replace(R.id.resultado_RelativeLayout, fragReceita, "tab0RECEITA");
								ft.addToBackStack("tab0RECEITA");
								ft.commit();
							} catch (Exception e) {
								Log.e(TAG, "*Erro: Index out of bound");
							}

						}
					});

					TextView txtEncontrado = (TextView) v.findViewById(R.id.resultado_txtEncontrado);
					// Chooses the singular text only when exactly one recipe was found.
					if (total_receita == 1) {
						txtEncontrado.setText(total_receita + " " + this.getString(R.string.resultado_receita_encontrada));
					} else {
						txtEncontrado.setText(total_receita + " " + getString(R.string.resultado_receitas_encontradas));
					}
				}
				if (listaRec == null) {
					listaRec = new ArrayList<br.com.ixderel.persistencia.Receita>();
				}
				// A total of zero or less means nothing was found, so the page is skipped and only
				// logged.
				if (total_receita > 0) {
					for (int x = 0; arr_receitas != null && x < arr_receitas.length(); x++) {
						JSONObject obj = arr_receitas.getJSONObject(x);

						br.com.ixderel.persistencia.Receita rec = new br.com.ixderel.persistencia.Receita();
						rec.titulo = obj.getString("n");
						rec.urlImagem = obj.getString("img");
						// "i" equal to "N" leaves imagemf3 and imagemf4 null, which the image sort
						// relies on. A missing key makes getString throw JSONException, caught
						// below, and the rest of the page is dropped.
						if (!obj.getString("i").equals("N")) {
							rec.imagemf3 = PegaUrlImagem.Pega(rec.urlImagem, busca.getTipo(), "f3", getActivity());
							rec.imagemf4 = PegaUrlImagem.Pega(rec.urlImagem, busca.getTipo(), "f4", getActivity());
						}
						// Null rating, comment count and code become 0. A "t" value of "0" leaves
						// video_tecnica null.
						rec.rating = (float) (obj.isNull("e") ? 0 : obj.getDouble("e"));
						rec.total_comentarios = (obj.isNull("c") ? 0 : obj.getInt("c"));
						rec.codigo = (obj.isNull("r") ? 0 : obj.getInt("r"));
						if (!obj.getString("t").equals("0")) {
							rec.video_tecnica = obj.getString("t");
						}
						listaRec.add(rec);
						if (listaBack != null) listaBack.add(rec);
					}
					// CacheReceita receives a shallow copy, so later sorting or filtering of
					// listaRec does not reorder the list it was given.
					new CacheReceita(new ArrayList<br.com.ixderel.persistencia.Receita>(listaRec), getActivity());

					// listaBack holds every loaded recipe so that filtering can restore it. It is
					// built on the first page and each later page is added to it, so recipes that a
					// filter hides from listaRec are kept.
					if (listaBack == null) {
						listaBack = new ArrayList<br.com.ixderel.persistencia.Receita>();
						listaBack.clear();
						listaBack.addAll(listaRec);
					}

					// listaConsulta is the scratch list in which the filter collects matches.
					listaConsulta = new ArrayList<br.com.ixderel.persistencia.Receita>();

					pesquisa = (EditText) headerView.findViewById(R.id.lista_busca_busca);
					btnPesquisa = (Button) headerView.findViewById(R.id.lista_busca_btBusca);
					pesquisa.addTextChangedListener(new TextWatcher() {
						@Override
						public void afterTextChanged(Editable s) {
							// Each edit restores the full set from listaBack and keeps titles
							// containing the typed text, ignoring case, then writes the matches
							// back into listaRec in place. For example, "bolo" keeps "Bolo de
							// cenoura" but drops "Torta". Scrolling may load again only if at
							// least one page's worth (30) still matches.
							disableScroll = true;
							listaRec.clear();
							listaRec.addAll(listaBack);

							String resultado_pesquisa = pesquisa.getText().toString();
							br.com.ixderel.persistencia.Receita rec;
							listaConsulta.clear();
							for (int i = 0; i < listaRec.size(); i++) {
								rec = listaRec.get(i);
								if (rec.titulo.toLowerCase().contains(resultado_pesquisa.toLowerCase())) {
									listaConsulta.add(rec);
								}
							}
							listaRec.clear();
							listaRec.addAll(listaConsulta);
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
							if (listaRec.size() >= 30) disableScroll = false;
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {

						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {

						}
					});

					if (adapter == null) {
						// The adapter holds the listaRec object itself, so in-place changes show
						// after notifyDataSetChanged. When online, it is wrapped in a DfpAdapter
						// for this category.
						adapter = new ResultadoAdapter(getActivity(), listaRec);
						if (vnet.estaConectado()) {
							DfpAdapter wrappedAdapter = new DfpAdapter(getActivity(), adapter, categoriaResultado);
							list.setAdapter(wrappedAdapter);
						} else {
							list.setAdapter(adapter);
						}
						progress_bar.setVisibility(View.GONE);
						// Restores the position passed in by the view-switch arguments.
						if (posicao_inicio > 0) {
							list.setSelection(posicao_inicio);
						}
					} else {
						if (adapter != null) adapter.notifyDataSetChanged();
						progress_bar.setVisibility(View.GONE);
						loading = false;
						// On the last page the footer is removed, so the loading row disappears.
						if (busca.getPagina() == busca.getUltima_pagina()) {
							list.removeFooterView(footerView);
						}
					}
				} else {
					Log.i(TAG, "[Resultado] Nenhum resultado encontrado");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			progress.fechar();
		}
		// Only on the first page: the list opens at position 1, just past the first header row.
		if (list != null && busca != null && busca.getPagina() < 2) {
			list.scrollBy(0, 1);
			list.setSelection(1);
		}
	}

	/**
	 * Fetches one page per execution; dialogo decides whether the progress dialog is shown while
	 * it runs.
	 */
	private class DownloadResultado extends AsyncTask<Void, Void, Void> {
		private boolean dialogo;

		public DownloadResultado(boolean mostraProgress) {
			this.dialogo = mostraProgress;
		}

		public DownloadResultado() {
			this.dialogo = true;
		}

		@Override
		protected void onPreExecute() {
			if (getActivity() != null) {
				if (dialogo) progress.mostra();
			}

		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread and writes fields that update() later reads. If the fetch
			// fails, arr_receitas is left empty, so no page is appended twice.
			arr_receitas = null;
			// The "r" array and the "t" total are read only when busca.proxima_pagina returns
			// true; otherwise update() finds arr_receitas null and appends nothing.
			if (busca.proxima_pagina(getActivity())) {

				try {
					arr_receitas = busca.getArr_resultado().getJSONArray("r");
					total_receita = Integer.parseInt(busca.getArr_resultado().getString("t"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!isCancelled()) {
				update();
			}
		}
	}
}
