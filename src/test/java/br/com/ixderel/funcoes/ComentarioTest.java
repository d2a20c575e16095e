/*
 * Pages through the comments of item "1" of type 'A', 30 per page. It checks that the last page is
 * the total rounded up to whole pages and that all pages together hold the total. It also checks
 * that a call past the last page returns false and keeps the page number, and that id 9999 loads
 * nothing.
 */
package br.com.ixderel.funcoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import br.com.ixderel.receitas.BaseTeste;
import br.com.ixderel.receitas.R;

public class ComentarioTest extends BaseTeste {

	@Test
	public void pagina30PorVezAteAUltima() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		Comentario comentarios = new Comentario(c.getString(R.string.url_api), "1", 'A');
		assertTrue(comentarios.proxima_pagina(c));
		int total = Integer.parseInt(comentarios.getArr_resultado().getString("t"));
		assertTrue(total > 30);
		assertEquals(1, comentarios.getPagina());
		// Ceiling division: a total of 61 gives (61 + 29) / 30 = 3 pages.
		assertEquals((total + 29) / 30, comentarios.getUltima_pagina());
		int lidos = comentarios.getArr_resultado().getJSONArray("c").length();
		assertEquals(30, lidos);
		while (comentarios.getPagina() < comentarios.getUltima_pagina()) {
			assertTrue(comentarios.proxima_pagina(c));
			lidos += comentarios.getArr_resultado().getJSONArray("c").length();
		}
		assertEquals(total, lidos);
		assertFalse(comentarios.proxima_pagina(c));
		assertEquals(comentarios.getUltima_pagina(), comentarios.getPagina());

		assertFalse(new Comentario(c.getString(R.string.url_api), "9999", 'A').proxima_pagina(c));
	}
}
