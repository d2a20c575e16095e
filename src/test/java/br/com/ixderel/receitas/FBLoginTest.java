/*
 * Tests Login's Facebook button by setting the SDK's current Profile by hand before each click.
 * Four outcomes are covered: a known account signs in, an unknown one is created on the server and
 * signed in, a profile with no e-mail is refused, and no profile at all cancels and clears the
 * flag. Success is judged by the screen finishing, by the session at the server and by what the
 * preferences and UsuarioDao hold.
 */
package br.com.ixderel.receitas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.Profile;
import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.ixderel.persistencia.Usuario;
import br.com.ixderel.persistencia.UsuarioDao;

public class FBLoginTest extends BaseTeste {
	private Context app;
	private SharedPreferences prefs;

	@Before
	public void prepara() throws Exception {
		criaBanco();
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("ixderel", Context.MODE_PRIVATE);
	}

	/**
	 * Logging out after each test keeps the current profile from carrying into the next one.
	 */
	@After
	public void saiDoFacebook() {
		LoginManager.getInstance().logOut();
	}

	@Test
	public void entraPeloFacebookComAContaDoJoao() throws Exception {
		// An id and e-mail that the server already knows.
		Profile.setCurrentProfile(new Profile("100000000000001", "João", "Pereira", "João Pereira", "joao@exemplo.com.br"));
		Login tela = clicaNoBotaoDoFacebook();
		// Login finishes only after its background calls succeed, so waiting on it covers them.
		espera(tela::isFinishing);

		String sessao = prefs.getString("id_sessao", null);
		assertTrue(ConsultaApi.logado(sessao));
		assertEquals("joao@exemplo.com.br", prefs.getString("login", null));
		assertEquals("João", prefs.getString("nome", null));
		assertEquals("logado", prefs.getString("logado_facebook", null));
		Usuario guardado = new UsuarioDao(app).getDados();
		assertEquals("100000000000001", guardado.idfb);
		assertEquals("joao@exemplo.com.br", guardado.login);
		assertEquals(sessao, guardado.id_sessao);
	}

	@Test
	public void contaDesconhecidaDoFacebookECriada() throws Exception {
		// A nanoTime-based id and e-mail are new to the server, so the account-creation path runs.
		String id = "9" + System.nanoTime(), email = "fb" + System.nanoTime() + "@exemplo.com.br";
		Profile.setCurrentProfile(new Profile(id, "Ana", "Lima", "Ana Lima", email));
		Login tela = clicaNoBotaoDoFacebook();
		espera(tela::isFinishing);

		assertTrue(ConsultaApi.logado(prefs.getString("id_sessao", null)));
		assertEquals("Ana", prefs.getString("nome", null));
		// login-facebook-novo.php created the account: login-facebook.php now knows it.
		assertTrue(ConsultaApi.post("login-facebook.php", "id=" + id + "&email=" + email).has("id_sessao"));
	}

	@Test
	public void semEmailOuCanceladoNaoEntra() throws Exception {
		// A profile with a null e-mail.
		Profile.setCurrentProfile(new Profile("9" + System.nanoTime(), "Ana", "Lima", "Ana Lima", null));
		Login tela = clicaNoBotaoDoFacebook();
		espera(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Não foi possível efetuar o login por Facebook. Informações insuficientes.", LoginTest.mensagem());
		assertNull(prefs.getString("id_sessao", null));
		// Nothing is stored locally for a refused profile.
		assertNull(new UsuarioDao(app).getDados());

		// No profile: the login is cancelled and the Facebook flag is cleared.
		prefs.edit().putString("logado_facebook", "logado").commit();
		// logOut also clears the current profile, which leaves the click without one.
		LoginManager.getInstance().logOut();
		tela.findViewById(R.id.login_button).performClick();
		assertFalse(prefs.contains("logado_facebook"));
	}

	private Login clicaNoBotaoDoFacebook() {
		Login tela = Robolectric.buildActivity(Login.class, new Intent(app, Login.class)).setup().get();
		tela.findViewById(R.id.login_button).performClick();
		return tela;
	}
}
