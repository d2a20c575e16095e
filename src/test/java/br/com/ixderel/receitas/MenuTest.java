/*
 * Checks the tabbed Menu screen: its four tabs and pager pages, and which tab it opens on for the
 * extras abre_receita, abre_url_busca, abre_ajuda and origem. Pages are reached through the
 * fragments held by the pager's ViewPagerAdapter. Each tab click is followed either by idling the
 * main looper or by waiting until the page content shows, because the page switch and the page
 * loads complete later.
 */
package br.com.ixderel.receitas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MenuTest extends BaseTeste {

	@Before
	public void prepara() throws Exception {
		criaBanco();
		Categoria.abriuReceita = 0; // as Home does before opening the Menu
	}

	private static Menu abre(Intent intent) {
		return Robolectric.buildActivity(Menu.class, intent).setup().get();
	}

	private static Intent menu() {
		return new Intent(RuntimeEnvironment.getApplication(), Menu.class);
	}

	/** The view of the pager's page at that position. */
	private static View pagina(Menu menu, int posicao) {
		ViewPager pager = (ViewPager) menu.findViewById(R.id.viewpager);
		// getItem returns the fragment, and its getView is null until that fragment has created
		// its view, which is why the Vídeos wait tests for null first.
		return ((ViewPagerAdapter) pager.getAdapter()).getItem(posicao).getView();
	}

	private static String texto(View pagina, int id) {
		return ((TextView) pagina.findViewById(id)).getText().toString();
	}

	private static int abaAtual(Menu menu) {
		return ((TabHost) menu.findViewById(android.R.id.tabhost)).getCurrentTab();
	}

	@Test
	public void cadaAbaMostraSuaPagina() throws Exception {
		Menu menu = abre(menu());
		TabWidget abas = ((TabHost) menu.findViewById(android.R.id.tabhost)).getTabWidget();
		// Only three titles are read; the fourth tab is checked through its page, by the login
		// button of the help page.
		assertEquals(4, abas.getTabCount());
		assertEquals("Receitas", texto(abas.getChildTabViewAt(0), android.R.id.title));
		assertEquals("Meu Livro", texto(abas.getChildTabViewAt(1), android.R.id.title));
		assertEquals("Vídeos", texto(abas.getChildTabViewAt(2), android.R.id.title));

		ListView categorias = (ListView) pagina(menu, 0).findViewById(R.id.categoria_list);
		// Seven categories, the first being "Bolos e tortas"; getView is called with no recycled
		// view so a fresh row is built for reading.
		assertEquals(7, categorias.getAdapter().getCount());
		assertEquals("Bolos e tortas", texto(categorias.getAdapter().getView(0, null, categorias), R.id.lista_categoria_texto));

		ViewPager pager = (ViewPager) menu.findViewById(R.id.viewpager);
		abas.getChildTabViewAt(1).performClick();
		// Idling the main looper lets the tab change reach the pager before its current item is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals("Meu Livro", texto(pagina(menu, 1), R.id.topo_ixderel));

		abas.getChildTabViewAt(2).performClick();
		// The video page loads from the server, so the wait needs both the fragment view and the
		// result count text.
		espera(() -> pagina(menu, 2) != null
				&& texto(pagina(menu, 2), R.id.resultadovideo_txtEncontrado).equals("10 vídeos encontrados."));
		assertEquals(2, pager.getCurrentItem());

		abas.getChildTabViewAt(3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, pager.getCurrentItem());
		assertEquals(View.VISIBLE, pagina(menu, 3).findViewById(R.id.ajuda_btEntrar).getVisibility());
	}

	@Test
	public void abreAReceitaPedida() throws Exception {
		Menu menu = abre(menu().putExtra("abre_receita", 9));
		// The recipe opens inside the first tab, Receitas, not on a separate screen.
		assertEquals(0, abaAtual(menu));
		espera(() -> texto(pagina(menu, 0), R.id.receita_txtNomeReceita).equals("Bolo de banana caramelizada"));
	}

	@Test
	public void abreABuscaPedida() throws Exception {
		Menu menu = abre(menu().putExtra("abre_url_busca", "busca.php?categoria=bolos"));
		assertEquals(0, abaAtual(menu));
		espera(() -> texto(pagina(menu, 0), R.id.resultado_txtEncontrado).equals("7 receitas encontradas"));
	}

	@Test
	public void abreNaAjudaOuNoLivroConformeOPedido() {
		Menu ajuda = abre(menu().putExtra("abre_ajuda", true));
		assertEquals(3, abaAtual(ajuda));
		assertEquals(3, ((ViewPager) ajuda.findViewById(R.id.viewpager)).getCurrentItem());

		// Home's "entrada" text passes "origem"
		Menu livro = abre(menu().putExtra("origem", Home.class.getName()));
		// With origem set to Home's class name, the Menu opens on tab 1, Meu Livro.
		assertEquals(1, abaAtual(livro));
		assertEquals("Meu Livro", texto(pagina(livro, 1), R.id.topo_ixderel));
	}
}
