package br.com.ixderel.receitas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeTest extends BaseTeste {

	// the highlights as destaque.php gives them and SplashScreen passes them on
	private static final String DESTAQUES = "[{\"id\":\"1\",\"img\":\"1\",\"nome\":\"Bolo de chocolate fofinho\"},"
			+ "{\"id\":\"2\",\"img\":\"2\",\"nome\":\"Frango assado com batatas\"},"
			+ "{\"id\":\"3\",\"img\":\"3\",\"nome\":\"Lasanha à bolonhesa\"}]";

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void prepara() throws Exception {
		criaBanco();
		// as SplashScreen leaves them
		app.getSharedPreferences("ixderel", Context.MODE_PRIVATE).edit().putBoolean("receber_notificacoes", true).commit();
		// Each test starts at one opening, below the count that brings up the rating dialog in the
		// fourth-opening test.
		aberturas(1);
	}

	private void aberturas(int qt) {
		// Writes both counters together; ratingStatus 1 is also the value expected to remain after
		// "later".
		app.getSharedPreferences("ixderel_auxiliar", Context.MODE_PRIVATE).edit()
				.putInt("qtAberturas", qt).putInt("ratingStatus", 1).commit();
	}

	private Home abre(Intent intent) {
		return Robolectric.buildActivity(Home.class, intent).setup().get();
	}

	private Intent daSplash() {
		// The extra as SplashScreen passes it; without indice, the first highlight shows.
		return new Intent(app, Home.class).putExtra("destaque", DESTAQUES);
	}

	private static String titulo(Home home) {
		return ((TextView) home.findViewById(R.id.home_textTitulo)).getText().toString();
	}

	@Test
	public void mostraODestaqueEAbreAReceitaPelaFoto() throws Exception {
		Home home = abre(daSplash());

		assertEquals("Bolo de chocolate fofinho", titulo(home));
		ImageView foto = (ImageView) home.findViewById(R.id.home_foto);
		// the photo from the server replaces the stub
		espera(() -> foto.getDrawable() instanceof BitmapDrawable
				&& shadowOf(foto.getDrawable()).getCreatedFromResId() != R.drawable.receita_stub_75);

		foto.performClick();
		Intent menu = shadowOf(home).getNextStartedActivity();
		assertEquals(Menu.class.getName(), menu.getComponent().getClassName());
		// The photo of highlight 1 passes that id to Menu as abre_receita.
		assertEquals(1, menu.getIntExtra("abre_receita", 0));
		assertTrue(home.isFinishing());
	}

	@Test
	public void entrarAbreOMenu() {
		Home home = abre(daSplash());
		home.findViewById(R.id.home_btEntrada).performClick();
		Intent menu = shadowOf(home).getNextStartedActivity();
		assertEquals(Menu.class.getName(), menu.getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	@Test
	public void passaAoProximoDestaqueAposDezSegundosEVoltaAoPrimeiro() {
		// Index 2 is the last of the three highlights, so the next one must wrap to index 0.
		Home home = abre(daSplash().putExtra("indice", 2));
		assertEquals("Lasanha à bolonhesa", titulo(home));

		// idleFor advances the looper clock by 10 s, which runs the delayed switch without real
		// waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Intent proxima = shadowOf(home).getNextStartedActivity();
		assertEquals(Home.class.getName(), proxima.getComponent().getClassName());
		assertTrue(home.isFinishing());
		// Opening the started intent shows the first highlight, which proves the wrap.
		assertEquals("Bolo de chocolate fofinho", titulo(abre(proxima)));
	}

	@Test
	public void semDestaquesRecebidosMostraOsEmbutidos() {
		// No destaque extra, so index 1 is taken from the built-in set, with its photo from
		// resources.
		Home home = abre(new Intent(app, Home.class).putExtra("indice", 1));
		assertEquals("Frango assado com batatas", titulo(home));
		ImageView foto = (ImageView) home.findViewById(R.id.home_foto);
		assertEquals(R.drawable.destaque_1, shadowOf(foto.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void naQuartaAberturaPedeAvaliacaoEMaisTardeRecomecaAContagem() {
		// Four openings bring up the rating question.
		aberturas(4);
		Home home = abre(daSplash());
		AlertDialog pergunta = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(pergunta).getMessage().toString().startsWith("Olá! Agradecemos"));

		pergunta.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Estou Satisfeito
		// The button click reaches the dialog's listener through the looper.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog avaliar = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(avaliar).getMessage().toString().startsWith("Que bacana!"));
		avaliar.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // Mais tarde
		shadowOf(Looper.getMainLooper()).idle();

		SharedPreferences auxiliar = app.getSharedPreferences("ixderel_auxiliar", Context.MODE_PRIVATE);
		// After "later", the count goes back to 0 and ratingStatus stays at 1.
		assertEquals(0, auxiliar.getInt("qtAberturas", -1));
		assertEquals(1, auxiliar.getInt("ratingStatus", -1));
		// Home then moves on to the next highlight, as the timer would.
		Intent proxima = shadowOf(home).getNextStartedActivity();
		assertEquals(Home.class.getName(), proxima.getComponent().getClassName());

		// Clears the recorded dialogs, so the assertNull below sees only dialogs from the next
		// Home.
		ShadowAlertDialog.reset();
		assertEquals("Frango assado com batatas", titulo(abre(proxima)));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void linksAbremOMenuNaReceitaOuNaBusca() {
		// The path segment after receita becomes the int extra abre_receita.
		Home receita = abre(new Intent(Intent.ACTION_VIEW, Uri.parse("ixderel://receita/27")));
		Intent menu = shadowOf(receita).getNextStartedActivity();
		assertEquals(Menu.class.getName(), menu.getComponent().getClassName());
		assertEquals(27, menu.getIntExtra("abre_receita", 0));

		// The query string is appended to busca.php and passed on as abre_url_busca.
		Home busca = abre(new Intent(Intent.ACTION_VIEW, Uri.parse("ixderel://busca/?busca=bolo")));
		menu = shadowOf(busca).getNextStartedActivity();
		assertEquals(Menu.class.getName(), menu.getComponent().getClassName());
		assertEquals("busca.php?busca=bolo", menu.getStringExtra("abre_url_busca"));
	}
}
