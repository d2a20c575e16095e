/*
 * Tests ReceitaDao on a fresh database before each test. It covers which recipes count as in a
 * user's book, how sync status 'D' and user reassignment behave, and how the six-day cache limit
 * applies unless stale rows are asked for.
 */
package br.com.ixderel.persistencia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import br.com.ixderel.receitas.BaseTeste;

public class ReceitaDaoTest extends BaseTeste {
	private ReceitaDao dao;

	@Before
	public void banco() throws Exception {
		criaBanco();
		dao = new ReceitaDao(RuntimeEnvironment.getApplication());
	}

	@Test
	public void soEntraNoLivroComUsuarioEARemocaoMarcaD() {
		dao.salva(receita(1, 'A'));
		assertTrue(dao.verificaExiste(1, 'A'));
		assertFalse(dao.verificaExiste(1, 'C'));
		// Saved without a user, a recipe is cached but not in any book.
		assertFalse(dao.verificaReceitaLivro(1, 'A', null));

		dao.salva(receita(1, 'A'), "ana");
		assertTrue(dao.verificaReceitaLivro(1, 'A', null));
		assertTrue(dao.verificaReceitaLivro(1, 'A', "ana"));
		assertFalse(dao.verificaReceitaLivro(1, 'A', "bia"));
		assertEquals(1, dao.pegaReceitasLivro("ana").size());
		assertEquals(0, dao.pegaReceitasLivro("bia").size());

		dao.salva(receita(1, 'A')); // atualizar sem usuário mantém o livro
		assertTrue(dao.verificaReceitaLivro(1, 'A', "ana"));

		// Marking it 'D' takes it out of the book, after which it is listed under the empty user;
		// marking a recipe that does not exist returns false.
		assertTrue(dao.alteraStatusSync(1, 'A', 'D'));
		assertFalse(dao.verificaReceitaLivro(1, 'A', null));
		assertEquals(0, dao.pegaReceitasLivro("ana").size());
		assertEquals(1, dao.pegaReceitasLivro("").size());
		assertFalse(dao.alteraStatusSync(2, 'A', 'D'));
	}

	@Test
	public void defineUsuarioSoNasDoPadraoEResetVoltaTodasAoPadrao() {
		dao.salva(receita(1, 'A'), "ana");
		// Only recipes saved under "ccook" are reassigned, so recipe 2 moves to bia while recipe
		// 1, marked 'D', does not.
		dao.salva(receita(2, 'A'), "ccook");
		dao.salva(receita(3, 'C'));
		dao.alteraStatusSync(1, 'A', 'D');

		assertTrue(dao.defineUsuarioReceitas("bia"));
		assertTrue(dao.verificaReceitaLivro(2, 'A', "bia"));
		assertFalse(dao.verificaReceitaLivro(2, 'A', "ana"));
		assertFalse(dao.verificaReceitaLivro(1, 'A', "bia"));
		assertFalse(dao.defineUsuarioReceitas("carla")); // nenhuma sobrou com 'ccook'

		// After resetaSyncDefault, recipes 1 and 2 count as in carla's book, while recipe 3, saved
		// without a user, stays out.
		assertTrue(dao.resetaSyncDefault());
		assertTrue(dao.verificaReceitaLivro(1, 'A', "carla"));
		assertTrue(dao.verificaReceitaLivro(2, 'A', "carla"));
		assertFalse(dao.verificaReceitaLivro(3, 'C', null));
	}

	@Test
	public void oCacheVenceEmSeisDiasMasOLivroAindaLe() throws Exception {
		dao.salva(receita(1, 'A'));
		// Five days old is still within the limit.
		envelhece(5);
		assertEquals("Receita 1", dao.pegaReceita(1, 'A').titulo);
		// At seven days pegaReceita throws unless its third argument accepts stale rows.
		envelhece(7);
		assertFalse(dao.verificaExiste(1, 'A'));
		assertTrue(dao.verificaExiste(1, 'A', true));
		try {
			dao.pegaReceita(1, 'A');
			fail("receita vencida");
		} catch (Exception esperado) {
		}
		Receita lida = dao.pegaReceita(1, 'A', true);
		assertEquals("Receita 1", lida.titulo);
		assertEquals('A', lida.tipo);
		dao.salva(receita(1, 'A')); // salvar de novo renova a validade
		assertTrue(dao.verificaExiste(1, 'A'));
	}

	private static Receita receita(int codigo, char tipo) {
		Receita r = new Receita();
		r.codigo = codigo;
		r.tipo = tipo;
		r.titulo = "Receita " + codigo;
		return r;
	}

	private static void envelhece(int dias) {
		new SQLiteHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
				.execSQL("UPDATE receitas SET data = datetime('now', 'localtime', ?)", new Object[]{"-" + dias + " days"});
	}
}
