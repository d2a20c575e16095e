/*
 * Tests the recipe view inside Menu: content loaded from the server, adding to and removing from
 * the book, the cached copy when offline, paged comments, an unknown recipe and posting a comment.
 * abreReceita opens Menu with abre_receita after resetting the database and
 * Categoria.abriuReceita, then waits until the title shows. The other static helpers read views,
 * alerts and the receitas table, and ModoCozinhaTest reuses them.
 */
package br.com.ixderel.receitas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.ixderel.funcoes.CacheReceita;
import br.com.ixderel.funcoes.Json;
import br.com.ixderel.persistencia.SQLiteHelper;
import br.com.ixderel.persistencia.Usuario;

public class ReceitaTest extends BaseTeste {

	@Test
	public void abreAReceitaPeloMenuEIncluiERemoveDoLivro() throws Exception {
		final Menu menu = abreReceita(1);
		assertEquals("Bolo de chocolate fofinho", texto(menu, R.id.receita_txtTitulo));
		assertEquals("12 porções", texto(menu, R.id.receita_txtRendimento));
		TableLayout tabela = (TableLayout) menu.findViewById(R.id.receita_tabela);
		// Twelve rows including the two section headers at 0 and 8; in this table the ingredient
		// text is in column 1.
		assertEquals(12, tabela.getChildCount());
		assertEquals("Massa", celula(tabela, 0, 0));
		assertEquals("4 ovos", celula(tabela, 1, 1));
		assertEquals("Cobertura", celula(tabela, 8, 0));
		String preparo = texto(menu, R.id.receita_txtModoDePreparo);
		assertTrue(preparo, preparo.startsWith("Massa\nBata os ovos com o açúcar"));
		assertTrue(preparo, preparo.contains("Cobertura\nLeve tudo ao fogo baixo"));

		TextView incluir = (TextView) menu.findViewById(R.id.receita_bt_incluir);
		assertEquals(menu.getString(R.string.receita_bt_incluir), incluir.getText().toString());
		// Each click flips the button text; the book state is read straight from the receitas
		// table, "N" after adding and "D" after removing.
		incluir.performClick();
		assertEquals(menu.getString(R.string.receita_bt_remover), incluir.getText().toString());
		assertEquals("N", livro(1, 'A'));
		incluir.performClick();
		assertEquals(menu.getString(R.string.receita_bt_incluir), incluir.getText().toString());
		assertEquals("D", livro(1, 'A'));
	}

	@Test
	public void abreReceitaDaComunidadePelaListaDeResultado() throws Exception {
		criaBanco();
		Intent it = new Intent(RuntimeEnvironment.getApplication(), Menu.class).putExtra("abre_url_busca", "busca-cooknauta.php");
		final Menu menu = Robolectric.buildActivity(Menu.class, it).setup().get();
		final ListView lista = (ListView) menu.findViewById(R.id.resultado_list);
		// More than two rows are needed so there is a recipe past the ad slot.
		espera(() -> lista.getAdapter() != null && lista.getAdapter().getCount() > 2);
		// a primeira linha da lista é a vaga do anúncio (DfpAdapter)
		int pos = lista.getHeaderViewsCount() + 1;
		// pos is the header count plus one, skipping the ad slot: with no headers, row 1 is
		// clicked.
		lista.performItemClick(null, pos, lista.getAdapter().getItemId(pos));
		espera(() -> "Bolo de caneca de chocolate".equals(texto(menu, R.id.receita_txtTitulo)));
		assertEquals("1 porção", texto(menu, R.id.receita_txtRendimento));
		TableLayout tabela = (TableLayout) menu.findViewById(R.id.receita_tabela);
		// Seven ingredient rows and no section header, so the first ingredient sits in row 0.
		assertEquals(7, tabela.getChildCount());
		assertEquals("1 ovo", celula(tabela, 0, 1));
		assertEquals("1 colher (café) de fermento", celula(tabela, 6, 1));
		assertEquals("Misture tudo com um garfo dentro de uma caneca grande.\nLeve ao micro-ondas por 3 minutos em potência alta.\nEspere 1 minuto antes de comer.",
				texto(menu, R.id.receita_txtModoDePreparo));
	}

	@Test
	public void semConexaoMostraAReceitaGuardadaPeloCache() throws Exception {
		criaBanco();
		br.com.ixderel.persistencia.Receita daLista = new br.com.ixderel.persistencia.Receita();
		daLista.codigo = 2;
		// CacheReceita gets a list holding only code 2; the row shows up in the table later, hence
		// the wait on titulo(2).
		new CacheReceita(new ArrayList<>(Arrays.asList(daLista)), RuntimeEnvironment.getApplication());
		espera(() -> titulo(2) != null);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is cut only after caching, so the recipe can come only from the local table.
		shadowOf(cm).setActiveNetworkInfo(null);

		Menu menu = abreReceita(2);
		assertEquals("Frango assado com batatas", texto(menu, R.id.receita_txtTitulo));
		TableLayout tabela = (TableLayout) menu.findViewById(R.id.receita_tabela);
		assertEquals(6, tabela.getChildCount());
		assertEquals("1 frango inteiro (cerca de 2 kg)", celula(tabela, 0, 1));
		assertTrue(texto(menu, R.id.receita_txtModoDePreparo).startsWith("Tempere o frango com alho"));
	}

	@Test
	public void mostraOsComentariosDeTodasAsPaginas() throws Exception {
		Menu menu = abreReceita(1);
		menu.findViewById(R.id.receita_bt_comentario).performClick();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.receita_frame_comentario).getVisibility());
		final ListView lista = (ListView) menu.findViewById(R.id.receita_tabelaComentario);
		espera(() -> lista.getAdapter() != null);
		assertEquals(30 + 1, lista.getCount()); // a primeira página e o rodapé que carrega
		lista.setSelection(lista.getCount() - 1); // rolar até o fim pede a página seguinte
		espera(() -> lista.getFooterViewsCount() == 0); // o rodapé sai na última página
		// The comment button shows the total; once the footer is gone every page is loaded and the
		// list holds exactly that many rows.
		int total = Integer.parseInt(texto(menu, R.id.receita_bt_comentario));
		assertTrue(total > 30);
		assertEquals(total, lista.getCount());
		// The last row must be a known comment, which shows the later pages were appended after
		// the first.
		View ultimo = lista.getAdapter().getView(total - 1, null, lista);
		assertEquals("Perfeito!", ((TextView) ultimo.findViewById(R.id.receita_txtTituloComentario)).getText().toString());
		assertEquals("Beatriz N.", ((TextView) ultimo.findViewById(R.id.receita_txtAutorComentario)).getText().toString());
	}

	@Test
	public void reabrirOsComentariosNaoRepeteAUltimaPagina() throws Exception {
		// Recipe 3 has a single page of comments, so the first load is already the last page.
		Menu menu = abreReceita(3);
		View botao = menu.findViewById(R.id.receita_bt_comentario);
		botao.performClick();
		final ListView lista = (ListView) menu.findViewById(R.id.receita_tabelaComentario);
		espera(() -> lista.getAdapter() != null);
		int total = Integer.parseInt(texto(menu, R.id.receita_bt_comentario));
		assertEquals(total + 1, lista.getCount()); // a única página e o rodapé
		botao.performClick(); // fecha o painel: não há outra página
		espera(() -> lista.getFooterViewsCount() == 0);
		// Closing drops the footer without loading the page again, so the count stays equal to the
		// total.
		assertEquals(total, lista.getCount());
	}

	@Test
	public void receitaQueOServidorNaoTemAvisaEVolta() throws Exception {
		criaBanco();
		Intent it = new Intent(RuntimeEnvironment.getApplication(), Menu.class).putExtra("abre_receita", 9999);
		// 9999 is a code the server lacks; the only expectation is the error alert.
		Robolectric.buildActivity(Menu.class, it).setup();
		espera(() -> "Houve um erro ao obter esta receita. Tente novamente".equals(mensagemDoUltimoAlerta()));
	}

	@Test
	public void comentaSoComLoginEOComentarioFicaNoServidor() throws Exception {
		Menu menu = abreReceita(2);
		menu.findViewById(R.id.receita_btComentar).performClick();
		// Without a session the comment button only alerts, and the rating frame stays invisible.
		assertEquals("É necessário estar logado para comentar", mensagemDoUltimoAlerta());
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.receita_frame_avalie).getVisibility());

		// Logs maria in through LoginHelper on this same activity.
		entra(menu);
		menu.findViewById(R.id.receita_btComentar).performClick();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.receita_frame_avalie).getVisibility());
		// A nanoTime title makes this run's comment findable among earlier ones.
		String titulo = "Teste" + System.nanoTime();
		((RatingBar) menu.findViewById(R.id.receita_ratingbar_nota)).setRating(4);
		((EditText) menu.findViewById(R.id.receita_edtAssuntoComentario)).setText(titulo);
		((EditText) menu.findViewById(R.id.receita_edtComentario)).setText("Ficou ótimo: açúcar & canela + cravo");
		// The comment text holds & and +, which must reach the server unchanged, as checked below.
		menu.findViewById(R.id.receita_btEnviarComentario).performClick();
		espera(() -> "Comentário enviado com sucesso. Obrigado!".equals(mensagemDoUltimoAlerta()));

		Json json = new Json(menu);
		// Reads up to 100 comments of recipe 2 straight from the API with Json and picks this
		// run's comment by its "t" field.
		json.pegarJson(menu.getString(R.string.url_api) + "receita-comentario.php?id=2&pagina=1&por_pagina=100");
		JSONArray comentarios = json.retornaJsonObject().getJSONArray("c");
		JSONObject meu = null;
		for (int i = 0; i < comentarios.length(); i++)
			if (comentarios.getJSONObject(i).getString("t").equals(titulo)) meu = comentarios.getJSONObject(i);
		assertNotNull("o comentário não chegou ao servidor", meu);
		assertEquals("Ficou ótimo: açúcar & canela + cravo", meu.getString("c"));
		// "c" holds the text and "e" the rating, compared with a tolerance since it is read as a
		// double.
		assertEquals(4.0, meu.getDouble("e"), 0.01);
	}

	static Menu abreReceita(int id) throws Exception {
		criaBanco();
		// Cleared before each open, as Home does before opening the Menu.
		Categoria.abriuReceita = 0;
		Intent it = new Intent(RuntimeEnvironment.getApplication(), Menu.class).putExtra("abre_receita", id);
		final Menu menu = Robolectric.buildActivity(Menu.class, it).setup().get();
		// Waits until the title view exists and has text, which the recipe load fills in.
		espera(() -> menu.findViewById(R.id.receita_txtTitulo) != null && texto(menu, R.id.receita_txtTitulo).length() > 0);
		return menu;
	}

	static String texto(Activity a, int id) {
		View v = a.findViewById(id);
		// A missing view gives an empty string, so a wait can compare before the view exists.
		return v == null ? "" : ((TextView) v).getText().toString();
	}

	static String celula(TableLayout tabela, int linha, int coluna) {
		// Rows and cells are cast directly: a row that is not a TableRow or a cell that is not a
		// TextView throws ClassCastException.
		return ((TextView) ((TableRow) tabela.getChildAt(linha)).getChildAt(coluna)).getText().toString();
	}

	/** Entra como maria pelo LoginHelper, que guarda a sessão no banco e nas preferências. */
	static void entra(final Activity tela) throws Exception {
		Usuario maria = new Usuario();
		maria.login = "maria@exemplo.com.br";
		maria.senha = "1234";
		new LoginHelper(tela, maria, 'A').execute();
		// LoginHelper runs asynchronously; a stored session id marks the end of the login.
		espera(() -> tela.getSharedPreferences("ixderel", Context.MODE_PRIVATE).getString("id_sessao", null) != null);
	}

	static String mensagemDoUltimoAlerta() {
		AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
		// Null until any alert has shown, so it can be polled.
		return alerta == null ? null : String.valueOf(shadowOf(alerta).getMessage());
	}

	/** O próximo intent de tela aberto para a classe dada. */
	static Intent proximaTela(Activity tela, Class<?> classe) {
		Intent it;
		// Takes started intents off the shadow's queue, dropping those with no component or for
		// another class, and returns null if none match; dropped intents are gone for later calls.
		do {
			it = shadowOf(tela).getNextStartedActivity();
		} while (it != null && (it.getComponent() == null || !it.getComponent().getClassName().equals(classe.getName())));
		return it;
	}

	static String titulo(int codigo) {
		// tipo is fixed at "A"; the result is null when the row does not exist.
		return consulta("SELECT titulo FROM receitas WHERE codigo = ? AND tipo = ?", codigo, 'A');
	}

	static String livro(int codigo, char tipo) {
		return consulta("SELECT livro FROM receitas WHERE codigo = ? AND tipo = ?", codigo, tipo);
	}

	static String consulta(String sql, int codigo, char tipo) {
		// Both placeholders are bound as strings: the code as its digits and the tipo as its
		// single character.
		Cursor c = new SQLiteHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
				.rawQuery(sql, new String[]{String.valueOf(codigo), String.valueOf(tipo)});
		try {
			// The first column of the first row, or null when nothing matches.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
