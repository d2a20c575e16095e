/*
 * Shows the user's recipe book as a list read from the local database, with a search box in the
 * list header, three sort buttons and a sync button. onCreateView builds the views and the
 * receitas list that the adapter renders. pegaReceitas refills that list in place and keeps
 * listaBack as an unfiltered copy, so each search can start again from the full set. onResume
 * opens the DAOs, loads the data, closes the DAOs again and registers a receiver; onPause
 * unregisters it. Syncing asks for confirmation and then starts LivroSyncService. A later
 * broadcast with concluido set to true reloads the list.
 */
package br.com.ixderel.receitas;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.ixderel.funcoes.PegaUrlImagem;
import br.com.ixderel.funcoes.VerificaInternet;
import br.com.ixderel.persistencia.ReceitaDao;
import br.com.ixderel.persistencia.Usuario;
import br.com.ixderel.persistencia.UsuarioDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MeuLivro extends BaseFragment {

	View v;
	MeuLivroAdapter adapter;
	/**
	 * Static, so it points at the view inflated by the most recently created instance.
	 * verificaVazio shows it when receitas is empty and hides it otherwise.
	 */
	static RelativeLayout relVazio;
	public static Context context;
	private BroadcastReceiver receiver;
	/**
	 * True when onCreateView received a saved state, meaning the fragment was recreated.
	 * setUserVisibleHint reads it once to skip a reload and then clears it.
	 */
	private static boolean statusOrientation;
	private static final String TAG = "MEULIVRO";
	/**
	 * A null session id means no user is logged in, so the sync button opens Login instead of
	 * syncing.
	 */
	public static String id_sessao;
	ReceitaDao recdao;
	UsuarioDao usrdao;
	Usuario usuario;
	private ImageButton btSincronizarTopo;
	EditText pesquisa;
	Button btnPesquisa;
	ListView list;
	ImageButton btOrdena1, btOrdena2, btOrdena3;
	/**
	 * This same list object is handed to MeuLivroAdapter. It is only assigned once, in
	 * onCreateView; after that it is cleared and refilled, so the adapter always renders the
	 * current contents.
	 */
	ArrayList<br.com.ixderel.persistencia.Receita> receitas;
	SharedPreferences prefs;
	/**
	 * listaBack holds every recipe from the last successful pegaReceitas, and listaConsulta
	 * collects search matches. Both stay null until a load succeeds; until then a search throws
	 * inside afterTextChanged and only logs a warning.
	 */
	private ArrayList<br.com.ixderel.persistencia.Receita> listaBack, listaConsulta;

	public MeuLivro() {
		// One receiver per instance, registered in onResume and unregistered in onPause.
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					// Only an intent whose extras carry concluido set to true causes a reload. A
					// missing bundle or a false value is ignored.
					boolean concluido = extras.getBoolean("concluido", false);
					if (concluido) {
						// The adapter is null until onCreateView runs, so a broadcast arriving
						// before then changes nothing. onResume closed the DAO, so it is reopened.
						if (adapter != null) {
							Log.i(TAG,
									"Livro Sincronizado, atualizando adapter");
							if (!(recdao instanceof ReceitaDao)) {
								recdao = new ReceitaDao(getActivity());
							}
							// Reloads the list, updates the empty-state view, then redraws.
							// pegaReceitas refills receitas in place, so the adapter sees the new
							// data.
							pegaReceitas();
							verificaVazio();
							adapter.notifyDataSetChanged();
						}

					}

				}

			}
		};
	}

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
		// A non-null saved state means the view is being rebuilt after recreation, for example a
		// rotation.
		statusOrientation = savedInstanceState != null;

		VerificaInternet checaconexao = new VerificaInternet(getActivity());
		context = getActivity();
		v = inflater.inflate(R.layout.meu_livro, container, false);
		relVazio = (RelativeLayout) v
				.findViewById(R.id.lista_menu_livro_vazio_relativeLayout);
		id_sessao = null;
		// OBJETOS DB
		usrdao = new UsuarioDao(getActivity());
		recdao = new ReceitaDao(getActivity());

		prefs = this.getActivity().getApplicationContext()
				.getSharedPreferences("ixderel", Context.MODE_PRIVATE);

		receitas = new ArrayList<br.com.ixderel.persistencia.Receita>();

		// The id cached in shared preferences is preferred. Otherwise the user table is read, and
		// VerificaLogin runs only when an id is found there.
		id_sessao = prefs.getString("id_sessao", null);
		if (id_sessao == null) {
			id_sessao = usrdao.getIdSessao();
			if (id_sessao != null) {
				new VerificaLogin(getActivity()).execute(id_sessao);
			}
		}

		TextView titulo = (TextView) v.findViewById(R.id.topo_ixderel);
		titulo.setText("Meu Livro");
		Button bt = (Button) v.findViewById(R.id.topo_btVoltar);
		bt.setVisibility(android.view.View.GONE);

		ImageView btSincronizar = (ImageView) v
				.findViewById(R.id.lista_meu_livro_imgBt);
		// This image only forwards its click to the top-bar button, so both run the same sync
		// flow. btSincronizarTopo is assigned below, before any click can reach this listener.
		btSincronizar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btSincronizarTopo.performClick();
			}
		});

		btSincronizarTopo = (ImageButton) v.findViewById(R.id.topo_btMudaVisu);

		btSincronizarTopo.setImageDrawable(getResources().getDrawable(
				R.drawable.ico_meulivro_sync));

		list = (ListView) v.findViewById(R.id.meu_livro_list);
		LayoutInflater layoutInflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewInc = layoutInflater.inflate(R.layout.lista_busca, null,
				false);
		// The search box is a list header, so it scrolls with the rows and takes list position 0.
		list.addHeaderView(viewInc);

		adapter = new MeuLivroAdapter(getActivity(), receitas);
		if (checaconexao.estaConectado()) {
			DfpAdapter adView = new DfpAdapter(getActivity(), adapter);
			list.setAdapter(adView);
		} else {
			list.setAdapter(adapter);
		}

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Bundle extras = new Bundle();
				// The clicked row's id is used as an index into receitas. MeuLivroAdapter reports
				// each row's position as its id, so receitas must stay in the order shown.
				br.com.ixderel.persistencia.Receita receita = receitas.get((int) id);

				// The recipe fragment receives the recipe's code and type. It replaces this book's
				// container and goes on the back stack, so Back returns to the list.
				extras.putInt("id", receita.codigo);
				extras.putChar("tipo", receita.tipo);

				Fragment fragReceita = new Receita();
				fragReceita.setArguments(extras);
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.replace(R.id.meu_livro_RelativeLayout,
						fragReceita, "tab1RECEITA");
				transaction.addToBackStack("tab1RECEITA");
				transaction.commit();

			}
		});

		btOrdena1 = (ImageButton) v.findViewById(R.id.meu_livro_btOrdena1);
		// Each sort reorders only the shown list. listaBack keeps the load order, so the next
		// search result comes back in that order.
		btOrdena1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// ordena pelo total de comentários, do maior para o menor
				Collections.sort(receitas, new Comparator<br.com.ixderel.persistencia.Receita>() {
					@Override
					public int compare(br.com.ixderel.persistencia.Receita a,
							br.com.ixderel.persistencia.Receita b) {
						// Subtracting a from b gives descending order. For example, with 3 and 10
						// comments, 10 - 3 = 7 is positive, so the recipe with 10 comments comes
						// first.
						return b.total_comentarios - a.total_comentarios;
					}
				});
				// notifica mudança
				adapter.notifyDataSetChanged();
				desseta();
				btOrdena1.setSelected(true);
			}
		});

		btOrdena2 = (ImageButton) v.findViewById(R.id.meu_livro_btOrdena2);
		btOrdena2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// ordena pelo título
				Collections.sort(receitas, new Comparator<br.com.ixderel.persistencia.Receita>() {
					@Override
					public int compare(br.com.ixderel.persistencia.Receita a,
							br.com.ixderel.persistencia.Receita b) {
						// Case-insensitive, so "bolo" and "Bolo" compare as equal and sort
						// together.
						return a.titulo.compareToIgnoreCase(b.titulo);
					}
				});
				// notifica mudança
				adapter.notifyDataSetChanged();
				desseta();
				btOrdena2.setSelected(true);
			}
		});

		btOrdena3 = (ImageButton) v.findViewById(R.id.meu_livro_btOrdena3);
		btOrdena3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// receitas com imagem primeiro
				Collections.sort(receitas, new Comparator<br.com.ixderel.persistencia.Receita>() {
					@Override
					public int compare(br.com.ixderel.persistencia.Receita a,
							br.com.ixderel.persistencia.Receita b) {
						// pegaReceitas leaves "N" for a recipe without an image; "S" sorts after
						// "N", so comparing b to a puts recipes with an f3 image first.
						String urla = (a.imagemf3 != null && !a.imagemf3.equals("N")) ? "S" : "N";
						String urlb = (b.imagemf3 != null && !b.imagemf3.equals("N")) ? "S" : "N";
						return urlb.compareToIgnoreCase(urla);
					}
				});
				// notifica mudança
				adapter.notifyDataSetChanged();
				desseta();
				btOrdena3.setSelected(true);
			}
		});

		pesquisa = (EditText) viewInc.findViewById(R.id.lista_busca_busca);
		btnPesquisa = (Button) viewInc.findViewById(R.id.lista_busca_btBusca);
		pesquisa.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Every change starts from the full listaBack rather than the current list.
					// Because of that, deleting characters widens the result again; for example,
					// "bol" and then "bo" both filter all recipes.
					receitas.clear();
					receitas.addAll(listaBack);
					// mapeia a string recebida
					String str = pesquisa.getText().toString();
					listaConsulta.clear();
					// procura receita por receita
					for (int i = 0; i < receitas.size(); i++) {
						// Matching is a case-insensitive substring test on the title. An empty
						// query matches every recipe and so restores the full list.
						br.com.ixderel.persistencia.Receita m1 = receitas.get(i);
						// verifica se o título contém a string procurada
						if (m1.titulo.toLowerCase().contains(
								str.toLowerCase())) {
							// se for verdadeira, adiciona à consulta
							listaConsulta.add(m1);
						}
					}
					// desenha a nova lista
					receitas.clear();
					// The matches are copied into the adapter's own list in place rather than
					// swapping in a new list.
					receitas.addAll(listaConsulta);
					// notifica mudança
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					Log.w(TAG,
							"[Sync] Erro ao realizar a pesquisa: "
									+ e.getMessage());
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});
		btSincronizarTopo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (id_sessao == null) {
					Intent it = new Intent(MeuLivro.this.getActivity(),
							Login.class);
					startActivity(it);
				} else {
					VerificaInternet vi = new VerificaInternet(getActivity());
					boolean wifi = vi.estaConectadoWifi();
					// Away from WiFi, the dialog warns about syncing without WiFi. On WiFi it asks
					// a plain confirmation instead. Both "yes" buttons call executaSincronismo.
					if (!wifi == true) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity());
						builder.setTitle("Sincronizar Livro")
								.setMessage(
										"É recomendado estar conectado a uma rede WiFi para sincronizar o Livro de Receitas. Deseja sincronizar mesmo assim ?")
								.setPositiveButton(
										"Sim",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												executaSincronismo();
											}
										})
								.setNegativeButton("Não",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
											}
										}).show();
					} else {
						if (id_sessao == null) {
							Intent it = new Intent(MeuLivro.this.getActivity(),
									Login.class);
							startActivity(it);
						} else {
							AlertDialog.Builder dialog = new AlertDialog.Builder(
									getActivity());
							dialog.setTitle("Sincronizar Livro");
							dialog.setMessage("Deseja realmente sincronizar o livro de receitas ?");
							dialog.setPositiveButton(R.string.resposta_sim,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											executaSincronismo();
										}

									});

							dialog.setNegativeButton(R.string.resposta_nao,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Log.v(TAG, "Cancelou");
										}
									});
							dialog.show();
						}

					}
				}
			}
		});

		return v;
	}

	/**
	 * Checks the connection at call time and shows an error alert when offline. Otherwise it
	 * reopens any DAO set to null, loads the user if none is cached, passes the user's login to
	 * defineUsuarioReceitas, tells the user the download runs while the app is active, and starts
	 * LivroSyncService.
	 */
	private void executaSincronismo() {

		VerificaInternet verificaInternet = new VerificaInternet(getActivity());

		if (verificaInternet.estaConectado()) {
			if (!(recdao instanceof ReceitaDao)) {
				recdao = new ReceitaDao(getActivity());
			}
			if (!(usrdao instanceof UsuarioDao)) {
				usrdao = new UsuarioDao(getActivity());
			}
			// usuario stays cached between calls. If getDados yields null, defineUsuarioReceitas
			// is skipped but the service still starts.
			if (!(usuario instanceof Usuario)
					&& (usrdao instanceof UsuarioDao)) {
				usuario = usrdao.getDados();
			}
			if ((recdao instanceof ReceitaDao) && (usuario != null)) {
				recdao.defineUsuarioReceitas(usuario.login);
			}

			msgAlerta("Sincronizar",
					"O Download das receitas vai ocorrer enquanto o aplicativo estiver ativo. Assim que terminar, você receberá um alerta e poderá acessar todas as receitas de seu livro mesmo estando offline.",
					1, "Ok", getActivity());

			Intent it = new Intent(getActivity(), LivroSyncService.class);
			getActivity().startService(it);

		} else {
			msgAlerta("Erro",
					"É necessário estar conectado para sincronizar o livro.",
					1, "Fechar", getActivity());
		}
	}

	/**
	 * Each sort handler calls this before selecting its own button, so at most one sort button
	 * shows as selected.
	 */
	private void desseta() {
		btOrdena1.setSelected(false);
		btOrdena2.setSelected(false);
		btOrdena3.setSelected(false);
	}

	/**
	 * Opens both DAOs, fills the session id and user if still missing, reloads the recipes, then
	 * closes both DAOs and sets them to null. Code running later in the resumed state, such as a
	 * sync or the receiver, reopens them.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// onResume reopens both DAOs, which the previous onResume or onPause closed.
		if (!(recdao instanceof ReceitaDao)) {
			recdao = new ReceitaDao(getActivity());
		}
		if (!(usrdao instanceof UsuarioDao)) {
			usrdao = new UsuarioDao(getActivity());
		}
		if (id_sessao == null) {
			try {
				// The id found in the user table is written back to shared preferences, so the
				// next onCreateView reads it from there.
				id_sessao = usrdao.getIdSessao();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("id_sessao", id_sessao);
				editor.apply();
			} catch (Exception e) {
				Log.w(TAG, "[Sync] Lista do livro não atualizada");
			}
		}
		if (usuario == null) {
			try {
				usuario = usrdao.getDados();
			} catch (Exception e) {
				Log.e(TAG,
						"[Sync] Erro ao tentar obter os dados do usuário: "
								+ e.getMessage());
			}
		}
		// If this runs before onCreateView, receitas is null and pegaReceitas only logs a warning,
		// and the adapter null check skips the redraw.
		pegaReceitas();
		if (adapter != null) {

			adapter.notifyDataSetChanged();
		}
		if (recdao instanceof ReceitaDao) {
			recdao.close();
			recdao = null;
		}
		if (usrdao instanceof UsuarioDao) {
			usrdao.close();
			usrdao = null;
		}

		verificaVazio();

		// setUserVisibleHint can call onResume while the fragment has no activity; the isAdded
		// check keeps registration to when an activity exists.
		if (isAdded()) {
			getActivity().registerReceiver(
					receiver,
					new IntentFilter("br.com.ixderel.receitas.service.receiver"));
		}

		if (list != null) {
			list.scrollBy(0, 1);
			// Position 1 is the first recipe after the search header, so selecting it scrolls the
			// search box out of view.
			list.setSelection(1);
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		getActivity().unregisterReceiver(receiver);

		// Closes any DAO reopened since onResume, for example by a sync or by the receiver.
		if (recdao != null) {
			recdao.close();
			recdao = null;
		}
		if (usrdao != null) {
			usrdao.close();
			usrdao = null;
		}

	}

	/**
	 * Becoming visible reruns onResume to refresh the list. The exception is the first time after
	 * a recreation with saved state, which only clears statusOrientation. For example, after a
	 * rotation onCreateView sets the flag to true, the next visible hint clears it, and later
	 * hints reload again.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && !statusOrientation) {
			onResume();
		} else if (isVisibleToUser) {
			// acabou de voltar de uma sessão de configuração da tela ou etc.
			statusOrientation = false;
		}

	}

	/**
	 * Asks the DAO for recipes whose livro column is set and not 'D', resolves the f3 and f4 image
	 * URLs, then copies the result into receitas in place and into a fresh listaBack. Any
	 * exception, including recdao being null, is only logged; if it happens before the copy,
	 * receitas is left unchanged.
	 */
	protected void pegaReceitas() {
		try {

			ArrayList<br.com.ixderel.persistencia.Receita> arrayReceitas = recdao.pegaReceitasLivro("",
					"livro IS NOT NULL AND livro != 'D'");

			for (int iat = 0; iat < arrayReceitas.size(); iat++) {
				br.com.ixderel.persistencia.Receita receita = arrayReceitas.get(iat);
				// idfoto takes urlImagem when that is non-empty and stays "" otherwise. A value of
				// "N" in imagemf3 or imagemf4 marks a size with no image and is left as is; any
				// other value is replaced by the URL from PegaUrlImagem.
				String idfoto = "";
				if (!"".equals(receita.urlImagem)) {
					idfoto = receita.urlImagem;
				}

				if (!receita.imagemf3.equals("N")) {
					receita.imagemf3 = PegaUrlImagem.Pega(String.valueOf(idfoto),
							receita.tipo, "f3", getActivity());
				}

				if (!receita.imagemf4.equals("N")) {
					receita.imagemf4 = PegaUrlImagem.Pega(String.valueOf(idfoto),
							receita.tipo, "f4", getActivity());
				}
				// Removing and reinserting the same updated object at index iat keeps the list's
				// size and order unchanged.
				arrayReceitas.remove(iat);
				arrayReceitas.add(iat, receita);
			}

			if (receitas != null) {
				receitas.clear();
			}

			receitas.addAll(arrayReceitas);
			// A separate list, so later sorting or filtering of receitas leaves this full copy
			// untouched.
			listaBack = new ArrayList<>();
			listaBack.clear();
			listaBack.addAll(receitas);
			listaConsulta = new ArrayList<br.com.ixderel.persistencia.Receita>();
		} catch (Exception e) {
			Log.w(TAG, "[Sync] Não foi possível obter a lista do banco");
		}

	}

	/**
	 * Runs after each reload so the empty-state view follows the loaded data. The search filter
	 * does not call it, so an empty search result leaves the view as it was.
	 */
	private void verificaVazio() {
		if (isAdded()) {
			if (receitas != null && receitas.size() < 1) {
				if (relVazio != null) {
					relVazio.setVisibility(View.VISIBLE);
				}
			} else if (relVazio != null) {
				relVazio.setVisibility(View.GONE);
			}
		}
	}

}
