package br.com.ixderel.receitas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

import br.com.ixderel.persistencia.Receita;

/**
 * Checks that DfpAdapter wraps MeuLivroAdapter without losing or reordering any recipe.
 */
public class DfpAdapterTest extends BaseTeste {

	@Test
	public void poeUmAnuncioACadaDezLinhasSemPerderReceitas() {
		Activity tela = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<Receita> receitas = new ArrayList<Receita>();
		List<String> esperados = new ArrayList<String>();
		// Nineteen recipes give more than ten rows, so the ad at position 10 is always reached.
		for (int i = 0; i < 19; i++) {
			Receita r = new Receita();
			r.titulo = "Receita " + i;
			receitas.add(r);
			esperados.add(r.titulo);
		}
		ListView lista = new ListView(tela);
		DfpAdapter dfp = new DfpAdapter(tela, new MeuLivroAdapter(tela, receitas));
		lista.setAdapter(dfp);

		assertEquals(esperados, MeuLivroTest.titulos(lista));
		// Row 0 is the empty row: it stays in the list but is hidden.
		assertEquals(View.GONE, dfp.getView(0, null, lista).getVisibility());
		// Starting at 1 skips that hidden row, and every tenth position after it must be an ad.
		for (int p = 1; p < dfp.getCount(); p++) {
			View linha = dfp.getView(p, null, lista);
			if (p % 10 == 0) {
				assertTrue("anúncio na linha " + p, linha instanceof PublisherAdView);
				// not a recipe row: no tap on it, and its view is not handed to the recipe rows
				assertFalse(dfp.isEnabled(p));
				assertEquals(dfp.getItemViewType(0), dfp.getItemViewType(p));
			} else {
				// a linha leva ao índice da receita que mostra (é o que o MeuLivro usa ao tocar)
				assertEquals("Receita " + dfp.getItemId(p), MeuLivroTest.titulo(linha));
			}
		}
	}
}
