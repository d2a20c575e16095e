/*
 * Robolectric tests of Busca against the API in the url_api resource. They cover how Busca builds
 * search URLs, pages 30 results at a time, and chooses between a fresh cached page, the server and
 * a stale cached page. The tests read the cacheBuscas table through CacheBuscaDaoTest.urls to see
 * which URLs were fetched and stored.
 */
package br.com.ixderel.funcoes;

import static br.com.ixderel.persistencia.CacheBuscaDaoTest.guarda;
import static br.com.ixderel.persistencia.CacheBuscaDaoTest.urls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import br.com.ixderel.persistencia.CacheBuscaDao;
import br.com.ixderel.receitas.BaseTeste;
import br.com.ixderel.receitas.R;

public class BuscaTest extends BaseTeste {

	private final Application app = RuntimeEnvironment.getApplication();
	private final String api = app.getString(R.string.url_api);
	/**
	 * A cached page whose total "t" of 1 tells it apart from the server's answers.
	 */
	private static final String UM_RESULTADO = "{\"p\":\"1\",\"n\":\"1\",\"t\":\"1\",\"r\":[]}";

	/**
	 * Runs one proxima_pagina on a new Busca and returns the page it loaded, failing if none was
	 * loaded.
	 */
	private JSONObject primeiraPagina(String urlApi) throws Exception {
		Busca b = new Busca(urlApi);
		assertTrue(b.proxima_pagina(app));
		return b.getArr_resultado();
	}

	@Test
	public void montaAUrlDosCamposEPercorreAsPaginas() throws Exception {
		criaBanco();
		Busca b = new Busca(api);
		b.setBusca(" bolo ");
		b.setCategoria("bolos");
		b.setFoto(true);
		b.setVideo(true);
		assertTrue(b.proxima_pagina(app));
		assertEquals("3", b.getArr_resultado().getString("t"));

		// A cooknauta path makes the search type 'C', which sends neither selo nor video.
		Busca c = new Busca(api);
		c.seta_url("busca-cooknauta.php?categoria=bolos");
		c.setSelo("junina");
		c.setVideo(true);
		assertTrue(c.proxima_pagina(app));
		assertEquals('C', c.getTipo());
		assertEquals(2, c.getArr_resultado().getJSONArray("r").length());

		Busca todas = new Busca(api);
		assertTrue(todas.proxima_pagina(app));
		assertEquals(30, todas.getArr_resultado().getJSONArray("r").length());
		assertTrue(todas.proxima_pagina(app));
		assertEquals("2", todas.getArr_resultado().getString("p"));
		assertEquals(8, todas.getArr_resultado().getJSONArray("r").length());
		// 38 results fill page 1 with 30 and page 2 with 8, so there is no third page.
		assertFalse(todas.proxima_pagina(app));

		// The search text is trimmed, foto and video go as empty parameters, and pagina and
		// por_pagina=30 are appended to every URL.
		assertEquals("[" + api + "busca.php?busca=bolo&categoria=bolos&foto=&video=&pagina=1&por_pagina=30, "
				+ api + "busca-cooknauta.php?categoria=bolos&pagina=1&por_pagina=30, "
				+ api + "busca.php?pagina=1&por_pagina=30, " + api + "busca.php?pagina=2&por_pagina=30]", urls().toString());
	}

	@Test
	public void usaOCacheValidoDepoisARedeEOCacheVencidoSemRede() throws Exception {
		criaBanco();
		String url = api + "busca.php?pagina=1&por_pagina=30";
		// A row saved today is fresh, so the cached total of 1 comes back without a request.
		guarda(url, UM_RESULTADO, 0);
		assertEquals("1", primeiraPagina(api).getString("t"));

		// At seven days old the row is stale, so the server answers with 38 and the row is
		// refreshed in place rather than added.
		guarda(url, UM_RESULTADO, 7);
		assertEquals("38", primeiraPagina(api).getString("t"));
		assertTrue(new CacheBuscaDao(app).verificaCadastrado(url));
		assertEquals("[" + url + "]", urls().toString());

		// The server does not answer: the expired copy is used.
		String semServidor = "http://localhost:1/";
		guarda(semServidor + "busca.php?pagina=1&por_pagina=30", UM_RESULTADO, 7);
		assertEquals("1", primeiraPagina(semServidor).getString("t"));

		// With no active network a stale row is still used, and a search with no cached row loads
		// nothing.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		guarda(url, UM_RESULTADO, 7);
		assertEquals("1", primeiraPagina(api).getString("t"));
		Busca semCache = new Busca(api);
		semCache.setBusca("quindim");
		assertFalse(semCache.proxima_pagina(app));
	}
}
