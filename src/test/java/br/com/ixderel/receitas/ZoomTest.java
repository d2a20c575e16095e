/*
 * Checks that the magnifier on recipe 1 starts Zoom with the photo's URL. It also checks that Zoom
 * swaps its placeholder for a downloaded bitmap once the progress bar is hidden.
 */
package br.com.ixderel.receitas;

import static br.com.ixderel.receitas.ReceitaTest.abreReceita;
import static br.com.ixderel.receitas.ReceitaTest.proximaTela;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ZoomTest extends BaseTeste {

	@Test
	public void aLupaAmpliaAFotoDaReceita() throws Exception {
		Menu menu = abreReceita(1);
		menu.findViewById(R.id.receita_btLupa).performClick();
		// proximaTela gives the Intent Menu started for Zoom; Robolectric does not launch it, so
		// it is built below.
		Intent it = proximaTela(menu, Zoom.class);
		assertEquals("http://localhost:8089/imagem/a/f2/1.jpg", it.getStringExtra("img"));
		final Zoom zoom = Robolectric.buildActivity(Zoom.class, it).setup().get();
		// The progress bar turning GONE marks the end of the download.
		espera(() -> zoom.findViewById(R.id.zoom_progress).getVisibility() == View.GONE);
		// a foto baixada no lugar da imagem de espera
		Drawable foto = ((ImageView) zoom.findViewById(R.id.zoom_imgZoom)).getDrawable();
		assertTrue(foto instanceof BitmapDrawable);
		// shadowOf records the resource a drawable came from; any other value rules out
		// receita_stub_75.
		assertNotEquals(R.drawable.receita_stub_75, shadowOf(foto).getCreatedFromResId());
	}
}
