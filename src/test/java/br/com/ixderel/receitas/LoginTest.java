/*
 * Drives the Login screen under Robolectric against the API server and the local database. Each
 * test types into the form, taps a button and then waits on the visible effect: the activity
 * finishing, or an alert appearing. Results are checked in the "ixderel" preferences and through
 * UsuarioDao. The titulo and mensagem helpers read the most recent AlertDialog, and MenuTest-style
 * setup (criaBanco) runs before the activity is built.
 */
package br.com.ixderel.receitas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.ixderel.persistencia.Usuario;
import br.com.ixderel.persistencia.UsuarioDao;

public class LoginTest extends BaseTeste {
	private Context app;
	private SharedPreferences prefs;
	/**
	 * The Login screen, built fresh for each test by abreOLogin; every helper below finds its
	 * views through it.
	 */
	private Login tela;

	@Before
	public void abreOLogin() throws Exception {
		// Runs before the activity exists, so whatever criaBanco sets up is already in place when
		// Login starts.
		criaBanco();
		app = RuntimeEnvironment.getApplication();
		// The same preference file name that MeuLivroTest.entra and ReceitaTest.entra write to, so
		// these assertions read what Login stored.
		prefs = app.getSharedPreferences("ixderel", Context.MODE_PRIVATE);
		// Ajuda and MeuLivro open it with a plain intent.
		tela = Robolectric.buildActivity(Login.class, new Intent(app, Login.class)).setup().get();
	}

	@Test
	public void entraComASenhaCertaEGuardaASessao() throws Exception {
		// maria with 1234 is the account the other tests also log in with; the activity finishing
		// is the sign that the login succeeded.
		entra("maria@exemplo.com.br", "1234");
		espera(tela::isFinishing);

		// The session id is checked against the server with ConsultaApi.logado instead of being
		// compared to a fixed value.
		String sessao = prefs.getString("id_sessao", null);
		assertTrue(ConsultaApi.logado(sessao));
		assertEquals("maria@exemplo.com.br", prefs.getString("login", null));
		assertEquals("Maria", prefs.getString("nome", null));
		assertEquals("http://localhost:8089/imagem/perfil-1.png", prefs.getString("img", null));
		// The login is also stored in the local database, and the plain password and the session
		// must match what went into the preferences.
		Usuario guardado = new UsuarioDao(app).getDados();
		assertEquals("maria@exemplo.com.br", guardado.login);
		assertEquals("1234", guardado.senha);
		assertEquals(sessao, guardado.id_sessao);
	}

	@Test
	public void entraComSenhaQueTemEComercialEMais() throws Exception {
		// A new e-mail on each run, from nanoTime, so the registration never meets an account left
		// by an earlier run.
		String email = "t" + System.nanoTime() + "@exemplo.com.br";
		// The body is form-encoded by hand: %26 and %2B are & and +, so the account's password is
		// a&b+c1, and the test proves Login sends those characters intact.
		assertTrue(ConsultaApi.post("cadastro.php", "nome=Ana&sobrenome=Lima&email=" + email
				+ "&senha=a%26b%2Bc1&datanasc=05/03/1990&sexo=F&optin=N").has("id_sessao"));
		entra(email, "a&b+c1");
		// Waits for either outcome, finishing or an alert, so a rejected login still ends the wait
		// and fails at the assertion below.
		espera(() -> tela.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(ConsultaApi.logado(prefs.getString("id_sessao", null)));
	}

	@Test
	public void girarATelaNaoDuplicaOLoginDoFacebook() {
		// recreate() rebuilds the activity as a rotation would; the Facebook login container must
		// still hold exactly one child afterwards.
		ActivityController<Login> c = Robolectric.buildActivity(Login.class, new Intent(app, Login.class)).setup().recreate();
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.login_form_fbFragment)).getChildCount());
	}

	@Test
	public void senhaErradaMostraOErroENaoGuardaNada() throws Exception {
		entra("maria@exemplo.com.br", "errada");
		// A wrong password ends in an alert rather than in finishing.
		espera(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		assertEquals("E-mail ou senha inválidos.", mensagem());
		// Nothing is stored on failure: no session in the preferences and no user row.
		assertNull(prefs.getString("id_sessao", null));
		assertNull(new UsuarioDao(app).getDados());
		// Tapping the alert's neutral button is what closes the screen in this case.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		espera(tela::isFinishing);
	}

	@Test
	public void esqueciASenhaAvisaSeOEmailEstaCadastrado() throws Exception {
		// Both requests run on the same screen; each opens its own dialog, so the wait keys on the
		// result dialog's title.
		pedeASenha("maria@exemplo.com.br");
		espera(() -> "Sucesso".equals(titulo()));
		assertEquals("Sua senha será enviada para seu e-mail.", mensagem());

		pedeASenha("ninguem@exemplo.com.br");
		espera(() -> "Erro".equals(titulo()));
		assertEquals("O e-mail informado não está cadastrado", mensagem());
	}

	@Test
	public void semInternetNaoEntraNemPedeASenha() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network stands for no connection; both actions then answer at once with an
		// alert, so no wait is needed.
		shadowOf(cm).setActiveNetworkInfo(null);

		entra("maria@exemplo.com.br", "1234");
		assertEquals("É necessário estar conectado à internet para entrar.", mensagem());
		tela.findViewById(R.id.login_form_btEsqueceuSenha).performClick();
		assertEquals("É necessário estar conectado para reenviar sua senha.", mensagem());
	}

	/**
	 * Fills both fields and taps Entrar; what follows is asynchronous, so callers wait on its
	 * effect.
	 */
	private void entra(String login, String senha) {
		((EditText) tela.findViewById(R.id.login_form_edtLogin)).setText(login);
		((EditText) tela.findViewById(R.id.login_form_edtSenha)).setText(senha);
		tela.findViewById(R.id.login_form_btEntrar).performClick();
	}

	/**
	 * Taps the forgot-password button, checks the dialog that opens, types the e-mail into its
	 * view and confirms with the positive button.
	 */
	private void pedeASenha(String email) {
		tela.findViewById(R.id.login_form_btEsqueceuSenha).performClick();
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Esquecí minha senha", titulo());
		((EditText) shadowOf(dialogo).getView()).setText(email);
		dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Null when no alert has been shown yet, so it can be polled inside a wait condition.
	 */
	static String titulo() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : String.valueOf(shadowOf(d).getTitle());
	}

	/**
	 * Expects an alert to have been shown already; unlike titulo it has no null check, so call it
	 * only after waiting for one.
	 */
	static String mensagem() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
