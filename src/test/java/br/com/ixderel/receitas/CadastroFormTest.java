/*
 * Drives the sign-up screen as a user would: it fills every field, toggles the radio buttons and
 * taps the enter button. The success test then checks the session at the server, the saved
 * preferences and the local user row. The failing test walks the checks in order: missing terms,
 * then a password mismatch, then an e-mail the server already has. None of these leaves a session
 * behind.
 */
package br.com.ixderel.receitas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.DatePicker;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import br.com.ixderel.persistencia.UsuarioDao;

public class CadastroFormTest extends BaseTeste {
	private SharedPreferences prefs;
	private CadastroForm tela;

	/**
	 * Each test gets a fresh database and a screen opened the way Login opens it; prefs is kept so
	 * the assertions read what the screen saved.
	 */
	@Before
	public void abreOCadastro() throws Exception {
		criaBanco();
		Context app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("ixderel", Context.MODE_PRIVATE);
		// Login opens it with a plain intent.
		tela = Robolectric.buildActivity(CadastroForm.class, new Intent(app, CadastroForm.class)).setup().get();
	}

	@Test
	public void cadastraEEntraNoMenu() throws Exception {
		// A nanoTime-based e-mail keeps the new account from clashing with one made by an earlier
		// run.
		String email = "t" + System.nanoTime() + "@exemplo.com.br";
		// The password contains & and +, which must be percent-encoded in a form body, and the
		// later login check sends them as %26 and %2B.
		preenche(email, "a&b+c1", "a&b+c1");
		clica(R.id.cadastro_form_rbTermoSim);
		clica(R.id.cadastro_form_btEntrar);
		// Sign-up talks to the server in the background, so the test waits for Menu to be started
		// rather than asserting at once.
		espera(() -> shadowOf(tela).peekNextStartedActivity() != null);

		Intent menu = shadowOf(tela).getNextStartedActivity();
		assertEquals(Menu.class.getName(), menu.getComponent().getClassName());
		// A freshly created account lands in Menu with the help page requested.
		assertTrue(menu.getBooleanExtra("abre_ajuda", false));
		assertTrue(ConsultaApi.logado(prefs.getString("id_sessao", null)));
		assertEquals("Ana", prefs.getString("nome", null));
		assertEquals(prefs.getString("id_sessao", null), new UsuarioDao(tela).getIdSessao());
		assertEquals(email, new UsuarioDao(tela).getDados().login);
		// The account exists at the server, with the password given.
		assertTrue(ConsultaApi.post("login.php", "login=" + email + "&senha=a%26b%2Bc1").has("id_sessao"));
	}

	@Test
	public void recusaSemOTermoComSenhasDiferentesOuEmailJaCadastrado() throws Exception {
		preenche("maria@exemplo.com.br", "abc123", "abc123");
		clica(R.id.cadastro_form_btEntrar);
		// The terms check runs before any network call, so the message is already there right
		// after the click.
		assertEquals("É necessário aceitar os termos para se cadastrar.", LoginTest.mensagem());

		clica(R.id.cadastro_form_rbTermoSim);
		((EditText) tela.findViewById(R.id.cadastro_form_edtConfirmeSenha)).setText("outra");
		clica(R.id.cadastro_form_btEntrar);
		// The mismatch check is also local and needs no waiting.
		assertEquals("A senhas não conferem", LoginTest.mensagem());

		((EditText) tela.findViewById(R.id.cadastro_form_edtConfirmeSenha)).setText("abc123");
		clica(R.id.cadastro_form_btEntrar);
		// Only this third case reaches the server, so it has to wait for the error alert.
		espera(() -> LoginTest.mensagem().startsWith("Ocorreu"));
		assertEquals("Ocorreu(ram) o(s) seguinte(s) erro(s):Este e-mail já está cadastrado\n", LoginTest.mensagem());
		// A refused sign-up stores no session and starts no screen.
		assertNull(prefs.getString("id_sessao", null));
		assertNull(shadowOf(tela).getNextStartedActivity());
	}

	private void preenche(String email, String senha, String confirmacao) {
		((EditText) tela.findViewById(R.id.cadastro_form_edtNome)).setText("Ana");
		((EditText) tela.findViewById(R.id.cadastro_form_edtSobreNome)).setText("Lima");
		((EditText) tela.findViewById(R.id.cadastro_form_edtEmail)).setText(email);
		((EditText) tela.findViewById(R.id.cadastro_form_edtSenha)).setText(senha);
		((EditText) tela.findViewById(R.id.cadastro_form_edtConfirmeSenha)).setText(confirmacao);
		((DatePicker) tela.findViewById(R.id.cadastro_form_dtNasc)).updateDate(1990, 2, 5);
		// updateDate above takes a zero-based month, so 2 means March.
		clica(R.id.cadastro_form_rbFeminino);
		clica(R.id.cadastro_form_rbNewsNao);
	}

	private void clica(int id) {
		tela.findViewById(id).performClick();
	}
}
