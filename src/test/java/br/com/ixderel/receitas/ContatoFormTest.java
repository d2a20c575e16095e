/*
 * Exercises the contact form, first as a visitor and then as a logged-in user. The session id
 * stored in preferences decides which fields the form shows and checks: visitors fill in name and
 * e-mail, while logged-in users are asked only for subject and message. Validation errors are
 * listed in one alert, in form order, before any request is made. Sending is asynchronous and ends
 * either in a success alert whose button closes the screen, or in a warning when the server
 * refuses.
 */
package br.com.ixderel.receitas;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ContatoFormTest extends BaseTeste {

	@Test
	public void enviaComoVisitanteEComoUsuarioLogado() throws Exception {
		ContatoForm tela = abre();
		assertEquals(View.VISIBLE, tela.findViewById(R.id.contato_form_edtNome).getVisibility());
		escreve(tela, R.id.contato_form_edtNome, "Ana");
		escreve(tela, R.id.contato_form_edtEmail, "ana@exemplo.com.br");
		enviaComSucesso(tela);

		// A real session from login.php, so the server accepts the logged-in send.
		sessao(ConsultaApi.entra("maria@exemplo.com.br", "1234"));
		tela = abre();
		assertEquals(View.GONE, tela.findViewById(R.id.contato_form_edtNome).getVisibility());
		assertEquals(View.GONE, tela.findViewById(R.id.contato_form_edtEmail).getVisibility());
		enviaComSucesso(tela);
	}

	@Test
	public void apontaOsCamposQueFaltamERecusaSessaoInvalida() throws Exception {
		ContatoForm tela = abre();
		tela.findViewById(R.id.contato_form_btEnviar).performClick();
		// An empty form lists all four fields at once, each followed by a newline.
		assertEquals("Há erros no(s) seguinte(s) campo(s):\nnome\ne-mail\nassunto\nmensagem\n", LoginTest.mensagem());
		escreve(tela, R.id.contato_form_edtNome, "Ana");
		// This e-mail value fails the check, while the other three fields now pass.
		escreve(tela, R.id.contato_form_edtEmail, "ana@exemplo");
		escreve(tela, R.id.contato_form_edtAssunto, "Sugestão");
		escreve(tela, R.id.contato_form_edtMensagem, "Oi");
		tela.findViewById(R.id.contato_form_btEnviar).performClick();
		assertEquals("Há erros no(s) seguinte(s) campo(s):\ne-mail\n", LoginTest.mensagem());

		// Logged in, only the subject is asked for; a session the server does not know fails.
		sessao("00000000000000000000000000000000");
		tela = abre();
		tela.findViewById(R.id.contato_form_btEnviar).performClick();
		assertEquals("Há erros no(s) seguinte(s) campo(s):\nassunto\nmensagem\n", LoginTest.mensagem());
		escreve(tela, R.id.contato_form_edtAssunto, "Sugestão");
		escreve(tela, R.id.contato_form_edtMensagem, "Oi");
		tela.findViewById(R.id.contato_form_btEnviar).performClick();
		// The refusal arrives asynchronously, so the test waits for the warning title.
		espera(() -> "Aviso".equals(LoginTest.titulo()));
		assertEquals("Não foi possível enviar a mensagem. Verifique sua conexão com a internet", LoginTest.mensagem());
	}

	/**
	 * A new screen each time, so setup reads the session preference as it currently stands.
	 */
	private static ContatoForm abre() {
		// Ajuda and Home open it with a plain intent.
		Context app = RuntimeEnvironment.getApplication();
		return Robolectric.buildActivity(ContatoForm.class, new Intent(app, ContatoForm.class)).setup().get();
	}

	private static void sessao(String idSessao) {
		RuntimeEnvironment.getApplication().getSharedPreferences("ixderel", Context.MODE_PRIVATE)
				.edit().putString("id_sessao", idSessao).commit();
	}

	private static void escreve(ContatoForm tela, int id, String texto) {
		((EditText) tela.findViewById(id)).setText(texto);
	}

	private void enviaComSucesso(ContatoForm tela) throws Exception {
		escreve(tela, R.id.contato_form_edtAssunto, "Sugestão");
		escreve(tela, R.id.contato_form_edtMensagem, "Mais receitas de bolo, por favor!");
		// The previous alert is kept so the wait can tell the new answer apart from an older
		// dialog.
		AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
		tela.findViewById(R.id.contato_form_btEnviar).performClick();
		espera(() -> ShadowAlertDialog.getLatestAlertDialog() != antes);
		assertEquals("Sucesso", LoginTest.titulo());
		assertEquals("Sua mensagem foi enviada com sucesso.", LoginTest.mensagem());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the success alert finishes the screen.
		espera(tela::isFinishing);
	}
}
