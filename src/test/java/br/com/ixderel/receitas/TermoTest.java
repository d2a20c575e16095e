/*
 * Checks that the Termo activity shows "Termo de uso" in its header and that tapping termo_btLi
 * finishes it.
 */
package br.com.ixderel.receitas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TermoTest {

	@Test
	public void mostraOTermoEFechaNoBotao() {
		// setup() runs create, start and resume, so the layout exists before findViewById.
		Termo termo = Robolectric.buildActivity(Termo.class).setup().get();
		assertEquals("Termo de uso", ((TextView) termo.findViewById(R.id.topo_ixderel)).getText().toString());
		termo.findViewById(R.id.termo_btLi).performClick();
		assertTrue(termo.isFinishing());
	}
}
