/*
 * Covers the Meu Livro page of Menu: listing, sorting, filtering and opening saved recipes, and
 * syncing the book with the server. Recipes are written to the local database through ReceitaDao,
 * users are registered on the server with cadastra and logged in locally with entra, and the sync
 * runs LivroSyncService by hand from the intent the page started. The list helpers read the page
 * by building every adapter row with getView and keeping only visible rows that have a title view.
 */
package br.com.ixderel.receitas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import br.com.ixderel.persistencia.Receita;
import br.com.ixderel.persistencia.ReceitaDao;
import br.com.ixderel.persistencia.Usuario;
import br.com.ixderel.persistencia.UsuarioDao;

public class MeuLivroTest extends BaseTeste {

	@Test
	public void mostraOLivroOrdenaFiltraEAbreAReceita() throws Exception {
		criaBanco();
		ReceitaDao dao = new ReceitaDao(RuntimeEnvironment.getApplication());
		// ccook is the login used when there is no user; each recipe gets a comment count and
		// image flag, which the list rows and sort buttons work on.
		guarda(dao, "ccook", 6, 'A', "Bolo de laranja", 5, false);
		guarda(dao, "ccook", 2, 'A', "Frango assado com batatas", 3, true);
		guarda(dao, "ccook", 1, 'A', "Bolo de chocolate fofinho", 33, true);
		guarda(dao, "ccook", 3, 'A', "Lasanha à bolonhesa", 4, true);
		dao.alteraStatusSync(3, 'A', 'D'); // removida do livro, como faz o botão da Receita
		dao.salva(receita(5, 'A', "Bolo de fubá cremoso", 0, true)); // só cache, fora do livro
		dao.close();

		Menu menu = abreOLivro();
		ListView lista = (ListView) menu.findViewById(R.id.meu_livro_list);
		// Only the three recipes still in the book appear, in the order they were saved: the
		// lasanha marked D and the fubá saved without a login are left out.
		assertEquals(Arrays.asList("Bolo de laranja", "Frango assado com batatas", "Bolo de chocolate fofinho"), titulos(lista));

		// Each sort button re-sorts the same list in place; with this data the first two buttons
		// give the same order.
		menu.findViewById(R.id.meu_livro_btOrdena1).performClick();
		assertEquals(Arrays.asList("Bolo de chocolate fofinho", "Bolo de laranja", "Frango assado com batatas"), titulos(lista));
		menu.findViewById(R.id.meu_livro_btOrdena2).performClick();
		assertEquals(Arrays.asList("Bolo de chocolate fofinho", "Bolo de laranja", "Frango assado com batatas"), titulos(lista));
		menu.findViewById(R.id.meu_livro_btOrdena3).performClick();
		assertEquals(Arrays.asList("Bolo de chocolate fofinho", "Frango assado com batatas", "Bolo de laranja"), titulos(lista));

		// Typing in the search row filters at once and ignores case: "BOLO" keeps both cakes and
		// drops the frango.
		busca(lista).setText("BOLO");
		assertEquals(Arrays.asList("Bolo de laranja", "Bolo de chocolate fofinho"), titulos(lista));

		// linha 0 é a busca, 1 a linha vazia do DfpAdapter: a segunda receita está na linha 3
		lista.performItemClick(null, 3, lista.getItemIdAtPosition(3));
		// The recipe opens inside the Menu, so the wait looks up its title view on the Menu itself
		// until it exists.
		espera(() -> {
			TextView nome = (TextView) menu.findViewById(R.id.receita_txtNomeReceita);
			return nome != null && nome.getText().toString().equals("Bolo de chocolate fofinho");
		});
	}

	@Test
	public void sincronizarSemSessaoAbreOLoginEDepoisDeEntrarSincroniza() throws Exception {
		criaBanco();
		ActivityController<Menu> tela = livro();
		Menu menu = tela.get();
		// A fresh database has no book, so the empty-book layout is showing.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.lista_menu_livro_vazio_relativeLayout).getVisibility());
		menu.findViewById(R.id.lista_meu_livro_imgBt).performClick();
		// Without a session, the sync button starts Login instead of syncing.
		assertEquals(Login.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		// O Login guarda o usuário e a sessão; ao voltar, o livro a vê.
		tela.pause();
		String email = "t" + System.nanoTime() + "@exemplo.com.br";
		// cadastra returns the new session, and entra stores it both as the user's session and in
		// the preferences.
		entra(email, cadastra(email));
		tela.resume();
		// num aparelho sem Wi-Fi também só pede confirmação
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		menu.findViewById(R.id.lista_meu_livro_imgBt).performClick();
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("rede WiFi"));
	}

	@Test
	public void sincronizarNoWifiSoConfirmaESemRedeAvisa() throws Exception {
		criaBanco();
		String email = "t" + System.nanoTime() + "@exemplo.com.br";
		entra(email, cadastra(email));
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network: the confirmation is the plain question, without the Wi-Fi
		// warning.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Menu menu = abreOLivro();
		menu.findViewById(R.id.lista_meu_livro_imgBt).performClick();
		assertEquals("Deseja realmente sincronizar o livro de receitas ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// With no active network the confirmation still opens; the connection is checked only
		// after the positive button, and then no service may have been started.
		shadowOf(cm).setActiveNetworkInfo(null);
		menu.findViewById(R.id.lista_meu_livro_imgBt).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		espera(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.equals("É necessário estar conectado para sincronizar o livro."));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void sincronizaOLivroComOServidor() throws Exception {
		criaBanco();
		String email = "t" + System.nanoTime() + "@exemplo.com.br";
		String sessao = cadastra(email);
		// Puts recipes 2, 3 and 39 (tipo C) in the server's book beforehand; http encodes the
		// brackets, and the session goes in the query.
		http("livro-acao.php?id_sessao=" + sessao + "&add[0][id]=2&add[0][tipo]=A&add[1][id]=3&add[1][tipo]=A&add[2][id]=39&add[2][tipo]=C", null);
		// The session is passed as entra's second argument, which it stores as id_sessao.
		entra(email, sessao);
		ReceitaDao dao = new ReceitaDao(RuntimeEnvironment.getApplication());
		guarda(dao, "ccook", 5, 'A', "Bolo de fubá cremoso", 0, true); // incluída aqui antes de entrar
		guarda(dao, email, 2, 'A', "Frango assado com batatas", 3, true); // já está no servidor
		guarda(dao, email, 3, 'A', "Lasanha à bolonhesa", 4, true);
		dao.alteraStatusSync(3, 'A', 'D'); // removida aqui
		dao.close();

		ActivityController<Menu> tela = livro();
		Menu menu = tela.get();
		menu.findViewById(R.id.lista_meu_livro_imgBt).performClick();
		AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(aviso).getMessage().toString().contains("rede WiFi"));
		aviso.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming starts LivroSyncService rather than syncing on the screen; the started intent
		// is kept to run the service below.
		espera(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Intent inicio = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(LivroSyncService.class.getName(), inicio.getComponent().getClassName());
		tela.pause(); // sai e volta ao livro enquanto sincroniza
		tela.resume();

		// Running the service from the captured intent performs the sync: fubá is uploaded,
		// lasanha is removed and recipe 39 comes down from the server.
		Robolectric.buildService(LivroSyncService.class, inicio).create().startCommand(0, 1);
		ListView lista = (ListView) menu.findViewById(R.id.meu_livro_list);
		// Three rows once the sync is done: fubá, frango and the community recipe 39; lasanha is
		// gone.
		espera(() -> titulos(lista).size() == 3);
		assertEquals("O seu livro de receitas está 100% sincronizado.", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Bolo de fubá cremoso", "Frango assado com batatas", "Bolo de caneca de chocolate"), titulos(lista));

		List<String> noServidor = new ArrayList<String>();
		JSONArray livro = new JSONObject(http("livro.php?id_sessao=" + sessao, null)).getJSONArray("receita");
		for (int i = 0; i < livro.length(); i++) noServidor.add(livro.getJSONObject(i).getString("r"));
		// Recipe ids come from the "r" field of each entry, in the order the server returns them.
		assertEquals(Arrays.asList("2", "39", "5"), noServidor);

		dao = new ReceitaDao(RuntimeEnvironment.getApplication());
		// verificaExiste with true confirms the row for 3 is gone rather than kept marked D; the
		// livro column splits the rest into "S" and "N".
		assertFalse(dao.verificaExiste(3, 'A', true));
		assertEquals(Arrays.asList(2, 39), livroLocal(dao, "livro = 'S'"));
		assertEquals(Arrays.asList(5), livroLocal(dao, "livro = 'N'"));
		assertEquals("Bolo de caneca de chocolate", dao.pegaReceita(39, 'C', true).titulo);
		dao.close();
	}

	private static Menu abreOLivro() throws Exception {
		return livro().get();
	}

	/** Menu opened on Meu Livro, as Home's "entrada" opens it. */
	private static ActivityController<Menu> livro() throws Exception {
		// origem set to Home's class name makes the Menu open on tab 1; the wait makes sure the
		// book's list exists before callers look for it.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), Menu.class).putExtra("origem", Home.class.getName());
		ActivityController<Menu> tela = Robolectric.buildActivity(Menu.class, it).setup();
		espera(() -> tela.get().findViewById(R.id.meu_livro_list) != null);
		return tela;
	}

	/** Inclui no livro como o botão da Receita: ReceitaDao.salva com o login (sem usuário, "ccook"). */
	private static void guarda(ReceitaDao dao, String login, int id, char tipo, String titulo, int comentarios, boolean imagem) {
		// salva with a login caches the recipe and also puts it in the book; the assertion fails
		// the test if the insert is refused.
		assertTrue(dao.salva(receita(id, tipo, titulo, comentarios, imagem), login));
	}

	private static Receita receita(int id, char tipo, String titulo, int comentarios, boolean imagem) {
		Receita r = new Receita();
		r.codigo = id;
		r.tipo = tipo;
		r.titulo = titulo;
		r.total_comentarios = comentarios;
		// All three image flags share one value, "S" or "N".
		r.imagemf2 = r.imagemf3 = r.imagemf4 = imagem ? "S" : "N";
		return r;
	}

	private static List<Integer> livroLocal(ReceitaDao dao, String where) {
		List<Integer> l = new ArrayList<Integer>();
		// pegaReceitasLivro gets an empty first argument and the raw SQL condition; only the codes
		// are kept for comparison.
		for (Receita r : dao.pegaReceitasLivro("", where)) l.add(r.codigo);
		return l;
	}

	/** A caixa de busca, na linha 0 da lista. */
	static EditText busca(ListView lista) {
		// Builds row 0 fresh and finds its EditText; as the first test shows, text set on it
		// filters the list.
		return (EditText) lista.getAdapter().getView(0, null, lista).findViewById(R.id.lista_busca_busca);
	}

	/** Títulos das linhas de receita que a lista mostra (a busca, a linha vazia e os anúncios ficam de fora). */
	static List<String> titulos(ListView lista) {
		List<String> t = new ArrayList<String>();
		ListAdapter a = lista.getAdapter();
		// Every row is built fresh with getView; rows with no title view, or not visible, are
		// skipped, which leaves out the search, empty and ad rows.
		for (int i = 0; i < a.getCount(); i++) {
			View linha = a.getView(i, null, lista);
			if (titulo(linha) != null && linha.getVisibility() == View.VISIBLE) t.add(titulo(linha));
		}
		return t;
	}

	static String titulo(View linha) {
		TextView titulo = (TextView) linha.findViewById(R.id.lista_meu_livro_txtTitulo);
		// Video rows use a different title id, so both ids are tried; any other row yields null.
		if (titulo == null) titulo = (TextView) linha.findViewById(R.id.lista_video_txtTitulo);
		return titulo == null ? null : titulo.getText().toString();
	}

	/** Guarda o usuário e a sessão como o LoginHelper faz depois de entrar. */
	static void entra(String email, String sessao) {
		Usuario u = new Usuario();
		u.login = email;
		u.senha = "1234";
		u.nome = "Teste";
		u.id_sessao = sessao;
		// The user goes to UsuarioDao and the session to the "ixderel" preferences, the same two
		// places LoginTest finds filled after a real login.
		assertTrue(new UsuarioDao(RuntimeEnvironment.getApplication()).salvaUsuario(u));
		RuntimeEnvironment.getApplication().getSharedPreferences("ixderel", Context.MODE_PRIVATE).edit()
				.putString("id_sessao", sessao).putString("login", email).putString("nome", "Teste").commit();
	}

	/** Um usuário novo, cadastrado pelo cadastro.php; devolve a sessão. */
	static String cadastra(String email) throws Exception {
		// Posted as a form, with http turning the e-mail's @ into %40; the assertion message is
		// the whole reply, so a rejected registration shows why.
		JSONObject r = new JSONObject(http("cadastro.php", "nome=Teste&sobrenome=Livro&email=" + email
				+ "&senha=1234&datanasc=10/10/1990&sexo=F&optin=N"));
		assertTrue(r.toString(), r.has("id_sessao"));
		return r.getString("id_sessao");
	}

	static String http(String caminho, String post) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The base address is the app's url_api string; [ and ] in the path are percent-encoded
		// because the array parameters use them in the query.
		HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.url_api) + caminho.replace("[", "%5B").replace("]", "%5D")).openConnection();
		// A null body means a GET; otherwise the body is POSTed form-encoded as UTF-8.
		if (post != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream o = c.getOutputStream();
			o.write(post.replace("@", "%40").getBytes("UTF-8"));
			o.close();
		}
		InputStream in = c.getInputStream();
		// The \A delimiter makes Scanner return the whole stream as one token; an empty reply
		// gives an empty string.
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String texto = s.hasNext() ? s.next() : "";
		in.close();
		return texto;
	}
}
