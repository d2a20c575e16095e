/*
 * Tests ad unit lookup on a list parsed with Gson from a fixed reply. The lookup first selects the
 * requested category's units, falling back to category 0, then searches by title within that one
 * list.
 */
package br.com.ixderel.persistencia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

public class AdUnitTest {

	/** Como o get-dfp-positions.php responde e o Menu lê (Gson com TypeToken). */
	private static final List<AdUnitList> UNIDADES = new GsonBuilder().create().fromJson("["
			+ "{\"categoria\":1,\"adunit\":[{\"titulo\":\"fullbanner\",\"posicao\":\"/bolos/fullbanner\"}]},"
			+ "{\"categoria\":0,\"adunit\":[null,{\"titulo\":\"fullbanner\",\"posicao\":\"/geral/fullbanner\"},"
			+ "{\"titulo\":\"logomenu\",\"posicao\":\"/geral/logomenu\"}]}]",
			new TypeToken<ArrayList<AdUnitList>>() {}.getType());

	@Test
	public void usaAsUnidadesDaCategoriaOuAsPadrao() {
		assertEquals("/bolos/fullbanner", AdUnit.getAdUnit(AdUnitList.getAdUnitByCategoria(UNIDADES, 1), "fullbanner").posicao);
		// Category 3 has no entry, so category 0's list is used.
		assertEquals("/geral/fullbanner", AdUnit.getAdUnit(AdUnitList.getAdUnitByCategoria(UNIDADES, 3), "fullbanner").posicao);
		// Category 0's list starts with a null element, which the lookup by title has to get past.
		assertEquals("/geral/logomenu", AdUnit.getAdUnit(AdUnitList.getAdUnitByCategoria(UNIDADES, 0), "logomenu").posicao);
		// With only the first entry kept there is no category 0 to fall back on, so the result is
		// null, as it is for a null list.
		assertNull(AdUnitList.getAdUnitByCategoria(UNIDADES.subList(0, 1), 3));
		assertNull(AdUnitList.getAdUnitByCategoria(null, 1));
	}

	@Test
	public void procuraAUnidadePeloTitulo() {
		List<AdUnit> bolos = AdUnitList.getAdUnitByCategoria(UNIDADES, 1);
		List<AdUnit> geral = AdUnitList.getAdUnitByCategoria(UNIDADES, 0);
		// a categoria escolhida não completa as unidades que lhe faltam com as da padrão
		assertNull(AdUnit.getAdUnit(bolos, "logomenu"));
		assertFalse(AdUnit.adUnitExists(bolos, "logomenu"));
		assertTrue(AdUnit.adUnitExists(geral, "logomenu"));
		assertFalse(AdUnit.adUnitExists(null, "fullbanner"));
		assertNull(AdUnit.getAdUnit(null, "fullbanner"));
	}
}
