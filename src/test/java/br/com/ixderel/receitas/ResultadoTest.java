/*
 * Checks the search result list: the first page of 30 out of 38 recipes, loading the next page at
 * the list's end with and without network, the four sort buttons, the title filter, and opening a
 * recipe with its id and type. The static helpers abreBusca, esperaReceita, semeia and semRede are
 * shared with the gallery tests. semeia writes two pages of the search "semeada" into the search
 * cache through CacheBuscaDao, so paging can be driven through stored pages.
 */
package br.com.ixderel.receitas;

import static br.com.ixderel.receitas.CategoriaTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import br.com.ixderel.persistencia.CacheBusca;
import br.com.ixderel.persistencia.CacheBuscaDao;

public class ResultadoTest extends BaseTeste {

	/** The results of the search typed in the category screen's box. */
	static ListView abreBusca(Menu menu, String texto) throws Exception {
		((TextView) menu.findViewById(R.id.categoria_busca)).setText(texto);
		menu.findViewById(R.id.categoria_btBusca).performClick();
		return esperaLista(menu, R.id.resultado_list);
	}

	/** Waits until the recipe shows its name, and gives the id and type it was opened with. */
	static String esperaReceita(Menu menu, int recipiente, String nome) throws Exception {
		// The name check comes first so the fragment in the container recipiente is the newly
		// opened recipe; its int "id" and char "tipo" arguments are joined with a space, e.g. "3
		// A".
		espera(() -> menu.findViewById(R.id.receita_txtNomeReceita) != null && nome.equals(texto(menu, R.id.receita_txtNomeReceita)));
		Fragment receita = menu.getSupportFragmentManager().findFragmentById(recipiente);
		return receita.getArguments().getInt("id") + " " + receita.getArguments().getChar("tipo");
	}

	@Test
	public void mostraAPrimeiraPaginaEAbreAReceita() throws Exception {
		Menu menu = abreMenu();
		ListView lista = abreBusca(menu, "");
		assertEquals("38 receitas encontradas", texto(menu, R.id.resultado_txtEncontrado));
		List<String> titulos = textos(lista, R.id.lista_resultado_txtTitulo);
		// Only the first page is shown: 30 of the 38 found.
		assertEquals(30, titulos.size());
		assertEquals("Bolo de chocolate fofinho", titulos.get(0));

		clica(lista, R.id.lista_resultado_txtTitulo, "Lasanha à bolonhesa");
		assertEquals("3 A", esperaReceita(menu, R.id.resultado_RelativeLayout, "Lasanha à bolonhesa"));
	}

	@Test
	public void abreAReceitaDaComunidadeComOTipoC() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Menu.class).putExtra("abre_url_busca", "busca-cooknauta.php?categoria=bolos");
		Menu menu = abreMenu(intent);
		assertEquals("2 receitas encontradas", esperaResultado(menu));
		clica((ListView) menu.findViewById(R.id.resultado_list), R.id.lista_resultado_txtTitulo, "Bolo de caneca de chocolate");
		assertEquals("39 C", esperaReceita(menu, R.id.resultado_RelativeLayout, "Bolo de caneca de chocolate"));
	}

	/**
	 * Caches, as an earlier visit does, the first two of three pages of the search "semeada": 30 cakes
	 * and a pie, then five puddings.
	 */
	static void semeia() throws Exception {
		// Page 1 holds 31 rows (i 0 to 29 are cakes, i 30 is the pie) and page 2 holds five
		// puddings; "r" is 1000 + 100·p + i, so page 1 spans 1100 to 1130, page 2 spans 1200 to
		// 1204, and no value repeats.
		for (int p = 1; p <= 2; p++) {
			JSONArray r = new JSONArray();
			for (int i = 0; i < (p == 1 ? 31 : 5); i++)
				r.put(new JSONObject().put("n", p == 2 ? "Pudim semeado " + i : i < 30 ? "Bolo semeado " + i : "Torta semeada")
						.put("img", "").put("i", "N").put("r", 1000 + 100 * p + i).put("t", "0"));
			CacheBusca c = new CacheBusca();
			// Each page is stored under its own url, built from the query, the page number and a
			// page size of 30.
			c.url = RuntimeEnvironment.getApplication().getString(R.string.url_api) + "busca.php?busca=semeada&pagina=" + p + "&por_pagina=30";
			c.busca = new JSONObject().put("p", "" + p).put("n", "3").put("t", "41").put("r", r).toString();
			new CacheBuscaDao(RuntimeEnvironment.getApplication()).salva(c);
		}
	}

	static void semRede() {
		// Clears the active network through the Robolectric shadow, so a connectivity check in the
		// app finds none.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void carregaAProximaPaginaAoRolarAteOFim() throws Exception {
		criaBanco();
		// Built through an ActivityController instead of abreMenu so the test can pause and resume
		// the screen.
		ActivityController<Menu> tela = Robolectric.buildActivity(Menu.class, new Intent(RuntimeEnvironment.getApplication(), Menu.class)).setup();
		ListView lista = abreBusca(tela.get(), "");
		lista.setSelection(lista.getCount() - 1);
		// The screen pauses while the page downloads.
		shadowOf(Looper.getMainLooper()).idle();
		tela.pause();
		roda(300);
		tela.resume();
		espera(() -> textos(lista, R.id.lista_resultado_txtTitulo).size() == 38);
		assertEquals("Chocolate quente cremoso", textos(lista, R.id.lista_resultado_txtTitulo).get(37));
		// With all 38 loaded, the loading footer is removed.
		assertEquals(0, lista.getFooterViewsCount());
	}

	@Test
	public void semRedeAProximaPaginaNaoRepeteAsReceitas() throws Exception {
		ListView lista = abreBusca(abreMenu(), "");
		semRede();
		lista.setSelection(lista.getCount() - 1);
		// The footer goes away when the failed load ends; the list must still hold the first 30,
		// with nothing added twice.
		espera(() -> lista.getFooterViewsCount() == 0);
		assertEquals(30, textos(lista, R.id.lista_resultado_txtTitulo).size());
	}

	@Test
	public void ordenaPelosQuatroBotoes() throws Exception {
		Menu menu = abreMenu();
		ListView lista = abreBusca(menu, "");

		ordena(menu, R.id.resultado_btOrdena1);
		List<String> comentarios = textos(lista, R.id.lista_resultado_txtComentario);
		assertEquals("Bolo de chocolate fofinho", textos(lista, R.id.lista_resultado_txtTitulo).get(0));
		// Adjacent pairs are checked: each comment count is no smaller than the next.
		for (int i = 1; i < comentarios.size(); i++)
			assertTrue(Integer.parseInt(comentarios.get(i - 1)) >= Integer.parseInt(comentarios.get(i)));

		ordena(menu, R.id.resultado_btOrdena2);
		List<String> titulos = textos(lista, R.id.lista_resultado_txtTitulo);
		List<String> ordenados = new ArrayList<String>(titulos);
		// A sorted copy compared with the shown order proves the titles run in case-insensitive
		// alphabetical order.
		Collections.sort(ordenados, String.CASE_INSENSITIVE_ORDER);
		assertEquals(ordenados, titulos);

		// The recipes without a photo go last, the ones with technique videos first.
		ordena(menu, R.id.resultado_btOrdena3);
		// Rows 26 to 29 are the last four of the 30, the recipes without a photo.
		assertEquals("[Bolo de laranja, Chester com farofa de castanhas, Escondidinho de carne-seca, Macarrão de forno com presunto e queijo]",
				textos(lista, R.id.lista_resultado_txtTitulo).subList(26, 30).toString());

		ordena(menu, R.id.resultado_btOrdena4);
		// 14 rows with a technique video come first, then 16 without, 30 in all.
		assertEquals("[14 x 16]", comVideo(lista));
	}

	/**
	 * Clicks one button, then checks that exactly that one of the four is selected.
	 */
	private static void ordena(Menu menu, int botao) {
		menu.findViewById(botao).performClick();
		for (int b : new int[] { R.id.resultado_btOrdena1, R.id.resultado_btOrdena2, R.id.resultado_btOrdena3, R.id.resultado_btOrdena4 })
			assertEquals(b == botao, menu.findViewById(b).isSelected());
	}

	/** "[a x b]": a rows showing a technique video, then b rows without. */
	private static String comVideo(ListView lista) {
		ListAdapter a = lista.getAdapter();
		String sinais = "";
		// Rows without the txtVT view, such as the search box or an ad, add no letter.
		for (int i = 0; i < a.getCount(); i++) {
			View vt = a.getView(i, null, lista).findViewById(R.id.lista_resultado_txtVT);
			if (vt != null) sinais += vt.getVisibility() == View.VISIBLE ? "S" : "N";
		}
		assertTrue(sinais, sinais.matches("S*N*"));
		// indexOf('N') is the number of leading S rows, e.g. "SSNNN" gives "[2 x 3]".
		return "[" + sinais.indexOf('N') + " x " + (sinais.length() - sinais.indexOf('N')) + "]";
	}

	@Test
	public void filtraPeloTituloSemCarregarOutraPagina() throws Exception {
		Menu menu = abreMenu();
		ListView lista = abreBusca(menu, "");
		// The filter box sits in a row inside the list, so it is looked up through the list.
		TextView filtro = (TextView) lista.findViewById(R.id.lista_busca_busca);
		filtro.setText("BOLO");
		roda(300);
		// The filter ignores case and matches inside words: "BOLO" keeps "Lasanha à bolonhesa".
		assertEquals("[Bolo de chocolate fofinho, Lasanha à bolonhesa, Bolo de cenoura com cobertura de chocolate, Bolo de fubá cremoso, "
				+ "Bolo de laranja, Bolo de milho verde, Bolo prestígio, Bolo de banana caramelizada]",
				textos(lista, R.id.lista_resultado_txtTitulo).toString());
		// A short filtered list reaches its end, but paging waits until the filter is cleared.
		filtro.setText("quindim");
		roda(300);
		assertEquals("[Quindim]", textos(lista, R.id.lista_resultado_txtTitulo).toString());
		// The progress bar stays hidden while the filter is on, so no page was asked for.
		assertEquals(View.GONE, lista.findViewById(R.id.list_loading_progress_bar).getVisibility());
		filtro.setText("");
		roda(300);
		// Clearing the filter brings back the 30 rows of page 1.
		assertEquals(30, textos(lista, R.id.lista_resultado_txtTitulo).size());
	}

	@Test
	public void oFiltroNaoPerdeAsReceitasQueEscondeQuandoChegaOutraPagina() throws Exception {
		Menu menu = abreMenu();
		semeia();
		ListView lista = abreBusca(menu, "semeada");
		TextView filtro = (TextView) lista.findViewById(R.id.lista_busca_busca);
		// 30 of the 31 rows are left, so paging goes on.
		filtro.setText("bolo");
		roda(300);
		lista.setSelection(lista.getCount() - 1);
		// Waits for the last pudding of page 2, loaded while the filter is still on.
		espera(() -> textos(lista, R.id.lista_resultado_txtTitulo).contains("Pudim semeado 4"));
		filtro.setText("");
		roda(300);
		List<String> titulos = textos(lista, R.id.lista_resultado_txtTitulo);
		assertTrue(titulos.contains("Torta semeada"));
		// 31 rows of page 1 plus 5 of page 2; the pie the filter hid is back.
		assertEquals(36, titulos.size());
	}
}
