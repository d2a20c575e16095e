/*
 * Checks that opening a search list through Menu stores its recipes in the local database. A row
 * that is still fresh keeps its stored title, while a row aged seven days is replaced by the title
 * from the server's answer. The test seeds the table through ReceitaDao, ages one row with raw
 * SQL, opens Menu with a search extra, and waits on the rows it expects.
 */
package br.com.ixderel.receitas;

import static br.com.ixderel.receitas.ReceitaTest.titulo;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import br.com.ixderel.persistencia.Receita;
import br.com.ixderel.persistencia.ReceitaDao;
import br.com.ixderel.persistencia.SQLiteHelper;

public class CacheReceitaTest extends BaseTeste {

	@Test
	public void aListaDeResultadoGuardaAsReceitasNoBanco() throws Exception {
		criaBanco();
		// a 4 já está no banco e vale; a 5 está vencida (7 dias)
		ReceitaDao dao = new ReceitaDao(RuntimeEnvironment.getApplication());
		dao.salva(guardada(4, "Título guardado"));
		dao.salva(guardada(5, "Título vencido"));
		// Only row 5 is aged, so its title must come from the search answer while row 4 keeps
		// "Título guardado".
		new SQLiteHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
				.execSQL("UPDATE receitas SET data = datetime('now', 'localtime', '-7 days') WHERE codigo = 5");

		Intent it = new Intent(RuntimeEnvironment.getApplication(), Menu.class).putExtra("abre_url_busca", "busca.php?categoria=bolos");
		Robolectric.buildActivity(Menu.class, it).setup();
		// Row 9 is the last of the list, so waiting for it means all earlier rows are already
		// loaded.
		espera(() -> titulo(9) != null); // a última da lista
		assertEquals("Bolo de chocolate fofinho", titulo(1));
		assertEquals("Título guardado", titulo(4));
		assertEquals("Bolo de fubá cremoso", titulo(5));
		assertEquals("Bolo de laranja", titulo(6));
		assertEquals("Bolo de banana caramelizada", titulo(9));
		// After the list loads, the table must hold seven type 'A' rows with codigo >= 0.
		assertEquals("7", ReceitaTest.consulta("SELECT COUNT(*) FROM receitas WHERE codigo >= ? AND tipo = ?", 0, 'A'));
	}

	/**
	 * Builds the smallest type 'A' recipe the DAO needs to seed the table.
	 */
	private static Receita guardada(int codigo, String titulo) {
		Receita r = new Receita();
		r.codigo = codigo;
		r.titulo = titulo;
		r.tipo = 'A';
		return r;
	}
}
