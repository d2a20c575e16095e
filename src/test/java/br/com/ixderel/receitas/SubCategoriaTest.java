/*
 * Checks the "Massas" subcategory screen: its list is downloaded from categoria.php, saved to the
 * cache, and one subcategory opens its result list. The second test stores a one-item answer with
 * guarda and shows when that stored answer is shown instead of a download, with and without
 * network.
 */
package br.com.ixderel.receitas;

import static br.com.ixderel.persistencia.CacheBuscaDaoTest.guarda;
import static br.com.ixderel.persistencia.CacheBuscaDaoTest.urls;
import static br.com.ixderel.receitas.CategoriaTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SubCategoriaTest extends BaseTeste {

	private final String url = RuntimeEnvironment.getApplication().getString(R.string.url_api) + "categoria.php";
	/**
	 * One subcategory only, so a single "Do cache" row proves the stored answer was read rather
	 * than the server's five.
	 */
	private static final String DO_CACHE = "{\"massas\":[{\"busca\":\"busca.php\",\"descricao\":\"Do cache\",\"imagem\":\"\"}]}";

	/** Opens "Massas" from the category list and waits until its download or cache read ends. */
	private static ListView abreMassas(Menu menu) throws Exception {
		// Goes back first when the subcategory list is open, so repeated calls in one test always
		// start from the category list.
		if (menu.findViewById(R.id.subcategoria_list) != null) {
			menu.onBackPressed();
			espera(() -> menu.findViewById(R.id.subcategoria_list) == null);
		}
		clica((ListView) menu.findViewById(R.id.categoria_list), R.id.lista_categoria_texto, "Massas");
		// Done once the list exists and the latest dialog is no longer showing.
		espera(() -> menu.findViewById(R.id.subcategoria_list) != null && !ShadowDialog.getLatestDialog().isShowing());
		return (ListView) menu.findViewById(R.id.subcategoria_list);
	}

	@Test
	public void baixaAsSubcategoriasGuardaNoCacheEAbreOResultado() throws Exception {
		Menu menu = abreMenu();
		ListView subs = abreMassas(menu);
		assertEquals(5, textos(subs, R.id.lista_subcategoria_txtSubCategoria).size());
		assertEquals("[" + url + "]", urls().toString());

		clica(subs, R.id.lista_subcategoria_txtSubCategoria, "Massas de forno");
		assertEquals("3 receitas encontradas", esperaResultado(menu));
		assertEquals("[Lasanha à bolonhesa, Canelone de ricota e espinafre, Macarrão de forno com presunto e queijo]",
				textos((ListView) menu.findViewById(R.id.resultado_list), R.id.lista_resultado_txtTitulo).toString());
	}

	@Test
	public void usaOCacheGuardadoOuSemRede() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be switched back on later in the test.
		NetworkInfo rede = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		Menu menu = abreMenu();
		// No network and nothing stored: the list gets no adapter.
		assertNull(abreMassas(menu).getAdapter());

		shadowOf(cm).setActiveNetworkInfo(rede);
		guarda(url, DO_CACHE, 0);
		assertEquals("[Do cache]", textos(abreMassas(menu), R.id.lista_subcategoria_txtSubCategoria).toString());

		guarda(url, DO_CACHE, 7);
		assertEquals(5, textos(abreMassas(menu), R.id.lista_subcategoria_txtSubCategoria).size());
		// The download leaves just the one categoria.php url.
		assertEquals("[" + url + "]", urls().toString());

		// Without network, the entry stored with 7 is shown after all.
		shadowOf(cm).setActiveNetworkInfo(null);
		guarda(url, DO_CACHE, 7);
		assertEquals("[Do cache]", textos(abreMassas(menu), R.id.lista_subcategoria_txtSubCategoria).toString());
	}
}
