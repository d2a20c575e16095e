/*
 * Checks what SplashScreen does before handing over to Home: launched with the launcher intent,
 * its thread starts Home with a "destaque" JSON array and then finishes. Online, the database gets
 * its four tables, the fetched settings are written to shared preferences and the launch count
 * rises. Offline, the built-in highlights are used and fetched settings fall back to defaults,
 * while the user's notification choice and the rating status stay as they were. A last test feeds
 * a null "publicidade" through a process-wide ResponseCache to show Home still opens.
 */
package br.com.ixderel.receitas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SplashScreenTest extends BaseTeste {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Launches SplashScreen as the launcher does and returns the intent its thread starts. */
	private Intent abreSplash() throws Exception {
		Intent lancador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app.getPackageName(), SplashScreen.class.getName());
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, lancador).setup().get();
		// One-element array because the lambda can only capture effectively final locals;
		// getNextStartedActivity removes the intent it returns, so the intent is kept once seen
		// and not polled again.
		Intent[] proxima = new Intent[1];
		// The thread starts Home, then finishes the splash.
		espera(() -> (proxima[0] != null || (proxima[0] = shadowOf(splash).getNextStartedActivity()) != null)
				&& splash.isFinishing());
		assertEquals(Home.class.getName(), proxima[0].getComponent().getClassName());
		return proxima[0];
	}

	@Test
	public void montaOBancoGuardaAsConfiguracoesEAbreAHomeComOsDestaques() throws Exception {
		Intent home = abreSplash();

		JSONArray destaques = new JSONArray(home.getStringExtra("destaque"));
		assertEquals(3, destaques.length());
		assertEquals("Bolo de chocolate fofinho", destaques.getJSONObject(0).getString("nome"));
		assertEquals("Lasanha à bolonhesa", destaques.getJSONObject(2).getString("nome"));

		// Opens the app's database file read-only and counts the four named tables in
		// sqlite_master; 4 means every one of them exists.
		SQLiteDatabase banco = SQLiteDatabase.openDatabase(app.getDatabasePath("ixderel.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = banco.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table'"
				+ " AND name IN ('receitas', 'usuario', 'cacheBuscas', 'versao')", null);
		c.moveToFirst();
		assertEquals(4, c.getInt(0));
		c.close();
		banco.close();

		SharedPreferences prefs = app.getSharedPreferences("ixderel", Context.MODE_PRIVATE);
		assertEquals("https://www.youtube.com/watch?v=ixdrTutor01", prefs.getString("urlVideoTutorial", null));
		assertEquals("Especial Festa Junina", prefs.getString("jsonPatrocinioDescricao", null));
		assertTrue(prefs.getString("jsonPatrocinioCategoria", "").contains("busca.php?selo=junina&categoria=bolos"));
		assertTrue(prefs.getBoolean("mostrarPublicidadeBanner", false));
		assertEquals("festa-junina", prefs.getString("target", null));
		assertEquals("http://localhost:8089/imagem/loading.png", prefs.getString("urlImagemLoading", null));
		assertTrue(prefs.getBoolean("receber_notificacoes", false));
		assertTrue(app.getSharedPreferences("ixderel_ads", Context.MODE_PRIVATE).getString("json", "")
				.contains("/sobremesas/logoapresenta"));
		// A first launch leaves the opening count at 1.
		assertEquals(1, app.getSharedPreferences("ixderel_auxiliar", Context.MODE_PRIVATE).getInt("qtAberturas", 0));
	}

	@Test
	public void semInternetUsaOsDestaquesEmbutidosEVoltaAsConfiguracoesPadrao() throws Exception {
		// what an earlier, online run left behind, and the user's own choices
		app.getSharedPreferences("ixderel", Context.MODE_PRIVATE).edit()
				.putString("urlVideoTutorial", "https://www.youtube.com/watch?v=antigo")
				.putBoolean("mostrarPublicidadeBanner", true)
				.putBoolean("receber_notificacoes", false).commit();
		app.getSharedPreferences("ixderel_auxiliar", Context.MODE_PRIVATE).edit()
				.putInt("qtAberturas", 3).putInt("ratingStatus", 1).commit();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		Intent home = abreSplash();

		JSONArray destaques = new JSONArray(home.getStringExtra("destaque"));
		assertEquals(3, destaques.length());
		assertEquals("Frango assado com batatas", destaques.getJSONObject(1).getString("nome"));
		SharedPreferences prefs = app.getSharedPreferences("ixderel", Context.MODE_PRIVATE);
		// The stored tutorial url is replaced by the built-in default, and the banner flag goes
		// back to false.
		assertEquals("http://www.youtube.com/watch?v=OAUH0mBu3UM", prefs.getString("urlVideoTutorial", null));
		assertFalse(prefs.getBoolean("mostrarPublicidadeBanner", true));
		// The user's false is kept, whereas a fresh online start in the first test ends with true.
		assertFalse(prefs.getBoolean("receber_notificacoes", true));
		SharedPreferences auxiliar = app.getSharedPreferences("ixderel_auxiliar", Context.MODE_PRIVATE);
		// The opening count still goes up, from 3 to 4, and ratingStatus is left at 1.
		assertEquals(4, auxiliar.getInt("qtAberturas", 0));
		assertEquals(1, auxiliar.getInt("ratingStatus", 0));
	}

	@Test
	public void abreAHomeQuandoOPatrocinioDasCategoriasVemNulo() throws Exception {
		// The server's categoria.php answers {"publicidade":null}, handed to the connection as a cached answer.
		ResponseCache.setDefault(new ResponseCache() {
			public CacheResponse get(URI uri, String metodo, Map<String, List<String>> cabecalhos) {
				return !uri.getPath().endsWith("/categoria.php") ? null : new CacheResponse() {
					public Map<String, List<String>> getHeaders() {
						// The entry under a null key is the status line, which is where
						// HttpURLConnection reads it from.
						return Collections.singletonMap(null, Collections.singletonList("HTTP/1.1 200 OK"));
					}

					public InputStream getBody() {
						return new ByteArrayInputStream("{\"publicidade\":null}".getBytes());
					}
				};
			}

			// Returning null stores nothing.
			public CacheRequest put(URI uri, URLConnection conexao) {
				return null;
			}
		});
		try {
			assertEquals(3, new JSONArray(abreSplash().getStringExtra("destaque")).length());
		} finally {
			// The default cache is process-wide, so it is reset even when the assertion fails,
			// keeping the canned reply out of later tests.
			ResponseCache.setDefault(null);
		}
	}
}
