/*
 * Checks the gallery view of search results, reached from the result list through the view-switch
 * button. The gallery opens on the recipe the list was scrolled to. The arrows move the selection
 * and turn "off" at each end. The see-recipe button opens the recipe with its id and type. Every
 * helper reads its views from the `menu` field, so each test must set that field first.
 */
package br.com.ixderel.receitas;

import static br.com.ixderel.receitas.CategoriaTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

public class ResultadoGaleriaTest extends BaseTeste {

	/**
	 * Set by each test as its first step; every helper below reads its views from it.
	 */
	private Menu menu;

	/**
	 * Title of the gallery's selected item, read from the title TextView inside the selected child
	 * view.
	 */
	private String selecionada() {
		Gallery g = (Gallery) menu.findViewById(R.id.resultado_galeria_galeria);
		return ((TextView) g.getSelectedView().findViewById(R.id.lista_resultado_galeria_titulo)).getText().toString();
	}

	/**
	 * Resource id the arrow's drawable was created from, so a test can tell the on arrow from the
	 * off one.
	 */
	private int seta(int id) {
		return shadowOf(((ImageView) menu.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The arrows scroll the gallery with an animation, which runs only as the clock moves. */
	private void clicaSeta(int id) throws Exception {
		menu.findViewById(id).performClick();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		roda(100);
	}

	/**
	 * Waits for both the gallery and its full count, so a gallery still filling its adapter isn't
	 * returned early; the unfiltered first page gives 38.
	 */
	private Gallery abreAGaleria(int receitas) throws Exception {
		menu.findViewById(R.id.topo_btMudaVisu).performClick();
		espera(() -> menu.findViewById(R.id.resultado_galeria_galeria) != null
				&& ((Gallery) menu.findViewById(R.id.resultado_galeria_galeria)).getCount() == receitas);
		return (Gallery) menu.findViewById(R.id.resultado_galeria_galeria);
	}

	/**
	 * Index of the first adapter row whose title equals titulo; rows lacking that TextView, such
	 * as the search box, are passed over, and the loop has no bound, so the title must be there.
	 */
	private static int linha(ListView lista, String titulo) {
		for (int i = 0; ; i++) {
			TextView t = (TextView) lista.getAdapter().getView(i, null, lista).findViewById(R.id.lista_resultado_txtTitulo);
			if (t != null && t.getText().toString().equals(titulo)) return i;
		}
	}

	@Test
	public void mostraAsReceitasComAsSetasEAbreAReceita() throws Exception {
		menu = abreMenu();
		ListView lista = ResultadoTest.abreBusca(menu, "");
		// It opens on the recipe at the list's top row; the search box, the hidden row and an ad come before it.
		lista.setSelection(linha(lista, "Picanha na manteiga de alho"));
		roda(100);
		// The gallery goes on from the list's first page: all 38 recipes.
		Gallery g = abreAGaleria(38);
		assertEquals("Picanha na manteiga de alho", selecionada());

		// Steps left until position 0; 40 clicks is more than the 37 needed, so the cap only keeps
		// a stuck gallery from looping forever.
		for (int i = 0; i < 40 && g.getSelectedItemPosition() > 0; i++) clicaSeta(R.id.resultado_galeria_btEsquerda);
		assertEquals("Bolo de chocolate fofinho", selecionada());
		assertEquals(R.drawable.ico_resultado_galeria_seta_esquerda_off, seta(R.id.resultado_galeria_btEsquerda));
		assertEquals(R.drawable.ico_resultado_galeria_seta_direita, seta(R.id.resultado_galeria_btDireita));

		clicaSeta(R.id.resultado_galeria_btDireita);
		assertEquals("Frango assado com batatas", selecionada());
		assertEquals(R.drawable.ico_resultado_galeria_seta_esquerda, seta(R.id.resultado_galeria_btEsquerda));

		// Index 37 is the last of 38, so the right arrow switches to its off drawable.
		g.setSelection(37);
		roda(100);
		assertEquals("Chocolate quente cremoso", selecionada());
		assertEquals(R.drawable.ico_resultado_galeria_seta_direita_off, seta(R.id.resultado_galeria_btDireita));

		g.getSelectedView().findViewById(R.id.lista_resultado_galeria_btVerReceita).performClick();
		assertEquals("38 A", ResultadoTest.esperaReceita(menu,
				R.id.resultado_galeria_RelativeLayout, "Chocolate quente cremoso"));
	}

	@Test
	public void semRedeAProximaPaginaNaoRepeteAsReceitas() throws Exception {
		menu = abreMenu();
		ResultadoTest.semeia();
		ResultadoTest.abreBusca(menu, "semeada");
		ResultadoTest.semRede();
		// The second page comes from the cache; the third one, asked for near the end, can't be had.
		Gallery g = abreAGaleria(36);
		// 35 is the last of 36 rows: 31 from page 1 and 5 from page 2.
		g.setSelection(35);
		roda(1000);
		assertEquals(36, g.getCount());
	}

	@Test
	public void verReceitaAbreAReceitaDaComunidadeComOTipoC() throws Exception {
		menu = abreMenu(new Intent(RuntimeEnvironment.getApplication(), Menu.class).putExtra("abre_url_busca", "busca-cooknauta.php?categoria=bolos"));
		esperaResultado(menu);
		abreAGaleria(2).getSelectedView().findViewById(R.id.lista_resultado_galeria_btVerReceita).performClick();
		assertEquals("39 C", ResultadoTest.esperaReceita(menu, R.id.resultado_galeria_RelativeLayout, "Bolo de caneca de chocolate"));
	}
}
