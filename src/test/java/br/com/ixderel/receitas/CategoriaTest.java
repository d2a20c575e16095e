/*
 * Tests the category home of Menu: the fixed category list, its subcategory screens, the video and
 * keyboard searches, and the sponsored category that preferences control. Its static helpers are
 * shared with other tests. abreMenu builds the database and opens Menu, textos and clica read and
 * tap list rows through the adapter, and esperaLista and esperaResultado poll until a list has its
 * adapter. The sponsorship values are fetched from categoria.php at run time and written to
 * preferences before each abreMenu, so the menu finds them when it starts.
 */
package br.com.ixderel.receitas;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import br.com.ixderel.funcoes.Json;

public class CategoriaTest extends BaseTeste {

	/**
	 * The database is created before setup, because Menu reads from it while starting.
	 */
	static Menu abreMenu(Intent intent) throws Exception {
		criaBanco();
		return Robolectric.buildActivity(Menu.class, intent).setup().get();
	}

	static Menu abreMenu() throws Exception {
		return abreMenu(new Intent(RuntimeEnvironment.getApplication(), Menu.class));
	}

	/** The texts the rows of a list show in the view idTexto (header, ad and hidden rows have none). */
	static List<String> textos(ListView lista, int idTexto) {
		List<String> r = new ArrayList<String>();
		ListAdapter a = lista.getAdapter();
		// The null-adapter check makes a list that is not yet filled give an empty result instead
		// of throwing.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			// Each row is built afresh with a null convertView, so no recycled view can carry text
			// from another row; rows whose layout lacks idTexto give null and are skipped.
			TextView t = (TextView) a.getView(i, null, lista).findViewById(idTexto);
			if (t != null) r.add(t.getText().toString());
		}
		return r;
	}

	/** Clicks the row showing texto, as a tap on it does. */
	static void clica(ListView lista, int idTexto, String texto) {
		ListAdapter a = lista.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			TextView t = (TextView) a.getView(i, null, lista).findViewById(idTexto);
			if (t != null && t.getText().toString().equals(texto)) {
				// performItemClick passes the position and the adapter's id, so the listener
				// receives the same values a real tap would.
				lista.performItemClick(t, i, lista.getItemIdAtPosition(i));
				return;
			}
		}
		// Fails the test when no row shows texto, rather than silently clicking nothing.
		throw new AssertionError("sem a linha " + texto);
	}

	static ListView esperaLista(Menu menu, int id) throws Exception {
		// Both conditions are needed: the view exists once its screen is shown, but the adapter is
		// set only after the data arrives.
		espera(() -> menu.findViewById(id) != null && ((ListView) menu.findViewById(id)).getAdapter() != null);
		return (ListView) menu.findViewById(id);
	}

	static String texto(Menu menu, int id) {
		return ((TextView) menu.findViewById(id)).getText().toString();
	}

	/** Waits for the results screen and gives its "N receitas encontradas". */
	static String esperaResultado(Menu menu) throws Exception {
		esperaLista(menu, R.id.resultado_list);
		return texto(menu, R.id.resultado_txtEncontrado);
	}

	@Test
	public void mostraAsCategoriasEAbreAsSubcategorias() throws Exception {
		Menu menu = abreMenu();
		ListView lista = (ListView) menu.findViewById(R.id.categoria_list);
		// The seven categories are expected in this fixed order.
		assertEquals("[Bolos e tortas, Carnes, Aves, Massas, Sobremesas, Bebidas, Vídeos de técnicas]",
				textos(lista, R.id.lista_categoria_texto).toString());

		clica(lista, R.id.lista_categoria_texto, "Massas");
		ListView subs = esperaLista(menu, R.id.subcategoria_list);
		assertEquals("Massas", texto(menu, R.id.subcategoria_txtCategoria));
		assertEquals("[Massas rápidas, Massas de forno, Massas caseiras, Todas as receitas de massas, Receitas da comunidade]",
				textos(subs, R.id.lista_subcategoria_txtSubCategoria).toString());
	}

	@Test
	public void abreOsVideosEABuscaDoTeclado() throws Exception {
		Menu menu = abreMenu();
		clica((ListView) menu.findViewById(R.id.categoria_list), R.id.lista_categoria_texto, "Vídeos de técnicas");
		assertEquals("15 receitas encontradas", esperaResultado(menu));

		// Back must remove the results list before the keyboard search runs, or esperaResultado
		// would read the old list.
		menu.onBackPressed();
		espera(() -> menu.findViewById(R.id.resultado_list) == null);
		TextView busca = (TextView) menu.findViewById(R.id.categoria_busca);
		busca.setText("bolo");
		// The search is sent through the editor action, as the keyboard's search key does.
		busca.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("8 receitas encontradas", esperaResultado(menu));
	}

	@Test
	public void mostraACategoriaPatrocinadaConformeAsPreferencias() throws Exception {
		Json json = new Json(null);
		// Reads the server's current sponsorship, so the preferences written below match what
		// categoria.php answers.
		json.pegarJson(RuntimeEnvironment.getApplication().getString(R.string.url_api) + "categoria.php");
		JSONObject publicidade = json.retornaJsonObject().getJSONObject("publicidade");
		// With the banner flag off, the sponsored row is not added and only the 7 plain categories
		// show.
		patrocinio(false, publicidade.getString("descricao"), publicidade.toString());
		assertEquals(7, textos((ListView) abreMenu().findViewById(R.id.categoria_list), R.id.lista_categoria_texto).size());

		// As SplashScreen stores them: the sponsored row comes second and opens its subcategories.
		patrocinio(true, publicidade.getString("descricao"), publicidade.toString());
		Menu menu = abreMenu();
		ListView lista = (ListView) menu.findViewById(R.id.categoria_list);
		assertEquals("Especial Festa Junina", textos(lista, R.id.lista_categoria_texto).get(1));
		// With the menu logo ad on, only the sponsored row shows its ad area, also in the rows that reuse its view.
		RuntimeEnvironment.getApplication().getSharedPreferences("ixderel", Context.MODE_PRIVATE).edit().putBoolean("mostrarPublicidadeLoading", true).commit();
		View patrocinada = lista.getAdapter().getView(1, null, lista);
		assertEquals(View.VISIBLE, patrocinada.findViewById(R.id.lista_categoria_adView).getVisibility());
		// Handing the sponsored row's view to row 2 as convertView checks that reuse hides the ad
		// area again.
		assertEquals(View.GONE, lista.getAdapter().getView(2, patrocinada, lista).findViewById(R.id.lista_categoria_adView).getVisibility());
		clica(lista, R.id.lista_categoria_texto, "Especial Festa Junina");
		ListView subs = esperaLista(menu, R.id.subcategoria_list);
		assertEquals("Especial Festa Junina", texto(menu, R.id.subcategoria_txtCategoria));
		assertEquals("[Todas as receitas juninas, Doces juninos, Bolos juninos, Bebidas juninas]",
				textos(subs, R.id.lista_subcategoria_txtSubCategoria).toString());
		clica(subs, R.id.lista_subcategoria_txtSubCategoria, "Doces juninos");
		// The sponsored subcategory leads to a search with 3 results.
		assertEquals("3 receitas encontradas", esperaResultado(menu));

		// A sponsorship without subcategories opens its search straight away.
		patrocinio(true, "Juninas", "{\"descricao\":\"Juninas\",\"busca\":\"busca.php?selo=junina\"}");
		menu = abreMenu();
		clica((ListView) menu.findViewById(R.id.categoria_list), R.id.lista_categoria_texto, "Juninas");
		// Tapping it goes straight to the results screen instead of a subcategory list.
		assertEquals("5 receitas encontradas", esperaResultado(menu));
	}

	/**
	 * Writes the three preferences Menu reads for the sponsored category; commit stores them
	 * synchronously, before the next abreMenu.
	 */
	private static void patrocinio(boolean banner, String descricao, String json) {
		RuntimeEnvironment.getApplication().getSharedPreferences("ixderel", Context.MODE_PRIVATE).edit()
				.putBoolean("mostrarPublicidadeBanner", banner)
				.putString("jsonPatrocinioDescricao", descricao)
				.putString("jsonPatrocinioCategoria", json).commit();
	}
}
