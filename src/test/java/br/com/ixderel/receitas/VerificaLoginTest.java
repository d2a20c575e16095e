/*
 * Tests how VerificaLogin and Menu renew a stored session against the API that ConsultaApi calls.
 * Each test rebuilds the database with criaBanco and stores a Usuario through UsuarioDao. It then
 * waits until the session id in the database changes, because the renewal runs in the background.
 * One Usuario has a login and password, the other only an idfb, so both ways of renewing are
 * covered.
 */
package br.com.ixderel.receitas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import br.com.ixderel.persistencia.Usuario;
import br.com.ixderel.persistencia.UsuarioDao;

public class VerificaLoginTest extends BaseTeste {
	/**
	 * Stored as the session to be replaced; the waits below end once the stored id differs from
	 * it.
	 */
	private static final String MORTA = "00000000000000000000000000000000";
	private Context app;
	private UsuarioDao dao;

	@Before
	public void prepara() throws Exception {
		criaBanco();
		app = RuntimeEnvironment.getApplication();
		dao = new UsuarioDao(app);
	}

	@Test
	public void menuRenovaASessaoMortaComOLoginGuardado() throws Exception {
		dao.salvaUsuario(usuario("maria@exemplo.com.br", "1234", null, MORTA));
		// Menu checks the stored session when it resumes.
		Robolectric.buildActivity(Menu.class, new Intent(app, Menu.class)).setup();
		// Polls until the background renewal has written a new session id to the database.
		espera(() -> !MORTA.equals(dao.getIdSessao()));

		String nova = dao.getIdSessao();
		assertTrue(ConsultaApi.logado(nova));
		// The new id must also reach the "ixderel" shared preferences, not only the database.
		assertEquals(nova, app.getSharedPreferences("ixderel", Context.MODE_PRIVATE).getString("id_sessao", null));
	}

	@Test
	public void sessaoVivaFicaESessaoDoFacebookRenovaPeloIdfb() throws Exception {
		Menu menu = Robolectric.buildActivity(Menu.class, new Intent(app, Menu.class)).setup().get();
		String viva = ConsultaApi.entra("maria@exemplo.com.br", "1234");
		dao.salvaUsuario(usuario("maria@exemplo.com.br", "1234", null, viva));
		// A session the API accepts makes the task return true.
		assertTrue(verifica(menu, viva));

		dao.salvaUsuario(usuario("joao@exemplo.com.br", null, "100000000000001", MORTA));
		// A session that is not accepted gives false, and the renewal then runs through the idfb.
		// The wait is needed because that renewal runs on after the task's result.
		assertFalse(verifica(menu, MORTA));
		espera(() -> !MORTA.equals(dao.getIdSessao()));
		assertTrue(ConsultaApi.logado(dao.getIdSessao()));
		assertEquals("100000000000001", dao.getDados().idfb);
	}

	/** Its result, once it has finished (waiting with the main looper running). */
	private static boolean verifica(Menu menu, String sessao) throws Exception {
		// An AsyncTask can run only once, so each call builds a new one. get() after FINISHED
		// returns without blocking.
		VerificaLogin tarefa = new VerificaLogin(menu);
		tarefa.execute(sessao);
		espera(() -> tarefa.getStatus() == AsyncTask.Status.FINISHED);
		return tarefa.get();
	}

	/**
	 * Sets only the four fields the tests vary; every other Usuario field keeps its default.
	 */
	private static Usuario usuario(String login, String senha, String idfb, String sessao) {
		Usuario u = new Usuario();
		u.login = login;
		u.senha = senha;
		u.idfb = idfb;
		u.id_sessao = sessao;
		return u;
	}
}
