/*
 * Checks which address MainWebView loads for its "url" extra: a web address is loaded as given,
 * while javascript: and file: addresses fall back to the site's home page.
 */
package br.com.ixderel.receitas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainWebViewTest extends BaseTeste {

	/**
	 * Builds the activity with the extra and returns the last address its WebView shadow recorded,
	 * with no real page load.
	 */
	private static String paginaAberta(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainWebView.class).putExtra("url", url);
		MainWebView tela = Robolectric.buildActivity(MainWebView.class, intent).setup().get();
		return shadowOf((WebView) tela.findViewById(R.id.webview_webview)).getLastLoadedUrl();
	}

	@Test
	public void abreAPaginaPedida() {
		assertEquals("http://www.ixderel.com.br/patrocinio", paginaAberta("http://www.ixderel.com.br/patrocinio"));
	}

	@Test
	public void endereçoQueNaoEDaWebAbreAPaginaInicial() {
		assertEquals("https://ixderel.com.br/", paginaAberta("javascript:alert(1)"));
		assertEquals("https://ixderel.com.br/", paginaAberta("file:///sdcard/x.html"));
	}
}
