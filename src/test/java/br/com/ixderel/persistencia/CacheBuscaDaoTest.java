/*
 * Tests the search cache table and provides helpers that BuscaTest reuses. guarda stores a row
 * through CacheBuscaDao and then backdates it with SQL, and urls lists the stored urls in id
 * order.
 */
package br.com.ixderel.persistencia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import br.com.ixderel.receitas.BaseTeste;

public class CacheBuscaDaoTest extends BaseTeste {

	/** Stores a result in the cache through the DAO and dates it dias days back. */
	public static void guarda(String url, String busca, int dias) {
		CacheBusca c = new CacheBusca();
		c.url = url;
		c.busca = busca;
		new CacheBuscaDao(RuntimeEnvironment.getApplication()).salva(c);
		// Backdated by dias days plus one minute, so the extra minute keeps the age strictly past
		// dias days; 7 gives a row just over seven days old.
		String data = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - dias * 86400000L - 60000));
		SQLiteDatabase db = new SQLiteHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.execSQL("UPDATE cacheBuscas SET data = ? WHERE url = ?", new Object[] { data, url });
		db.close();
	}

	/** The urls of the rows in the cache table. */
	public static List<String> urls() {
		List<String> r = new ArrayList<String>();
		SQLiteDatabase db = new SQLiteHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		Cursor c = db.rawQuery("SELECT url FROM cacheBuscas ORDER BY id", null);
		while (c.moveToNext()) r.add(c.getString(0));
		c.close();
		db.close();
		return r;
	}

	@Test
	public void guardaUmaLinhaPorUrlValidaPorSeisDias() throws Exception {
		criaBanco();
		CacheBuscaDao dao = new CacheBuscaDao(RuntimeEnvironment.getApplication());
		assertFalse(dao.verificaCadastrado("u1"));
		assertNull(dao.pegarResultado("u1"));

		guarda("u1", "{\"a\":1}", 0);
		// Saving the same url again replaces its row, so one row remains, holding the newer body.
		guarda("u1", "{\"a\":2}", 5);
		assertEquals("[u1]", urls().toString());
		assertEquals("{\"a\":2}", dao.pegarResultado("u1"));
		assertTrue(dao.verificaCadastrado("u1"));

		guarda("u2", "{\"b\":1}", 7);
		// Seven days old: not valid by default, but accepted when the second argument allows stale
		// rows, and pegarResultado still reads it.
		assertFalse(dao.verificaCadastrado("u2"));
		assertTrue(dao.verificaCadastrado("u2", true));
		assertEquals("{\"b\":1}", dao.pegarResultado("u2"));
	}
}
