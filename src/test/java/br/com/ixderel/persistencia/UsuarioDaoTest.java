/*
 * Tests that UsuarioDao holds one user at a time. Saving a second user replaces the first, leaving
 * one row with the second user's fields, null senha included, and deslogar then clears both the
 * data and the session id.
 */
package br.com.ixderel.persistencia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import br.com.ixderel.receitas.BaseTeste;

public class UsuarioDaoTest extends BaseTeste {

	@Test
	public void guardaUmSoUsuarioEApagaNoLogoff() throws Exception {
		criaBanco();
		Context app = RuntimeEnvironment.getApplication();
		UsuarioDao dao = new UsuarioDao(app);
		// An empty table gives null for both the data and the session id.
		assertNull(dao.getDados());
		assertNull(dao.getIdSessao());

		assertTrue(dao.salvaUsuario(usuario("maria@exemplo.com.br", "1234", null, "sessao1")));
		assertTrue(dao.salvaUsuario(usuario("joao@exemplo.com.br", null, "100000000000001", "sessao2")));
		// Opens the ixderel.db file read-only to count rows without going through the DAO.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("ixderel.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "usuario"));
		db.close();
		Usuario u = dao.getDados();
		assertEquals("joao@exemplo.com.br", u.login);
		// The first user's senha is not kept in the replacing row.
		assertNull(u.senha);
		assertEquals("100000000000001", u.idfb);
		assertEquals("João", u.nome);
		assertEquals("sessao2", u.id_sessao);
		assertEquals("sessao2", dao.getIdSessao());

		assertTrue(dao.deslogar());
		assertNull(dao.getDados());
		assertNull(dao.getIdSessao());
	}

	private static Usuario usuario(String login, String senha, String idfb, String sessao) {
		Usuario u = new Usuario();
		u.login = login;
		u.senha = senha;
		u.idfb = idfb;
		u.nome = login.startsWith("joao") ? "João" : "Maria";
		u.id_sessao = sessao;
		return u;
	}
}
