/*
 * Checks the kitchen-mode screen: in landscape the recipe screen starts ModoCozinha, which shows
 * the recipe's ingredient table and preparation text, while in portrait ModoCozinha finishes at
 * once. ReceitaTest's helpers open the recipe, find the started intent and read the views.
 */
package br.com.ixderel.receitas;

import static br.com.ixderel.receitas.ReceitaTest.abreReceita;
import static br.com.ixderel.receitas.ReceitaTest.celula;
import static br.com.ixderel.receitas.ReceitaTest.proximaTela;
import static br.com.ixderel.receitas.ReceitaTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TableLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class ModoCozinhaTest extends BaseTeste {

	/**
	 * The land qualifier runs this test in landscape, which is the case where the recipe screen
	 * starts ModoCozinha.
	 */
	@Test
	@Config(qualifiers = "land")
	public void aReceitaEmPaisagemAbreOModoCozinha() throws Exception {
		Menu menu = abreReceita(1);
		// proximaTela skips other started activities until it finds the intent for ModoCozinha.
		Intent it = proximaTela(menu, ModoCozinha.class);
		ActivityController<ModoCozinha> tela = Robolectric.buildActivity(ModoCozinha.class, it).setup();
		final ModoCozinha cozinha = tela.get();
		espera(() -> "Bolo de chocolate fofinho".equals(texto(cozinha, R.id.modocozinha_txtTitulo)));
		TableLayout tabela = (TableLayout) cozinha.findViewById(R.id.modocozinha_tabela);
		// Twelve rows: the section headers "Massa" and "Cobertura" are rows too, at 0 and 8, and
		// here the ingredient text is in column 0.
		assertEquals(12, tabela.getChildCount());
		assertEquals("Massa", celula(tabela, 0, 0));
		assertEquals("4 ovos", celula(tabela, 1, 0));
		assertEquals("Cobertura", celula(tabela, 8, 0));
		assertEquals("1 colher (sopa) de manteiga", celula(tabela, 11, 0));
		String preparo = texto(cozinha, R.id.modocozinha_txtModoPreparo);
		assertTrue(preparo, preparo.startsWith("Massa\nBata os ovos com o açúcar"));
		assertTrue(preparo, preparo.contains("Cobertura\nLeve tudo ao fogo baixo"));

		tela.pause().resume(); // volta à tela: a receita é lida de novo, sem repetir as linhas
		// Waits for the latest dialog to close, so the reload has ended before the rows are
		// counted again.
		espera(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(12, tabela.getChildCount());
	}

	@Test
	public void emRetratoOModoCozinhaFecha() {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ModoCozinha.class).putExtra("codigo", 1).putExtra("tipo", 'A');
		// Without the land qualifier the test runs in portrait, and the activity finishes during
		// setup even with a valid recipe code and tipo.
		assertTrue(Robolectric.buildActivity(ModoCozinha.class, it).setup().get().isFinishing());
	}
}
