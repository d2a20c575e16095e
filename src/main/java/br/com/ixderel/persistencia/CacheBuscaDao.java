/*
 * Caches search results in the cacheBuscas SQLite table keyed by url, with a save timestamp that
 * limits freshness to six days. Each public operation opens the database through the helper,
 * works, and closes it in a finally block, so db is non-null only during a call. salva removes any
 * existing row for the url before inserting, and pegarResultado returns the stored text for a url
 * regardless of its age.
 */
package br.com.ixderel.persistencia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CacheBuscaDao {
	/**
	 * Column order here fixes the cursor indexes 0 to 3 read in pegarResultado.
	 */
	private static String[] campos = { "id",
										"url",
										"busca",
										"data"};
	
	private SQLiteHelper dbHelper;

	private SQLiteDatabase db;

	private static final String TAG = "CACHEBUSCADAO";

	public CacheBuscaDao(Context context) {	
		this.dbHelper = new SQLiteHelper(context);
	}
	
	public boolean verificaCadastrado(String url) {
		return verificaCadastrado(url, false);
	}

	/**
	 * Counts rows for the url; unless desconsiderarData is set, only rows saved within the last
	 * six days count. Database errors are logged and reported as false.
	 */
	public boolean verificaCadastrado(String url, boolean desconsiderarData) {
		boolean result = false;	
		Calendar calendar = Calendar.getInstance();
		Date data = new Date();
		Cursor cursor = null;
		try {
			open();
			Date dataIni;
			String dataIniString = null;
			if (!desconsiderarData) {
				calendar.setTime(data);
				// The cutoff uses the same pattern as stored dates, so SQL string comparison
				// orders them by time; e.g. a row saved seven days ago compares below the cutoff
				// and is ignored.
				calendar.add(Calendar.DATE, - 6);
			    dataIni = calendar.getTime();
				SimpleDateFormat sdt1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");			    
			    dataIniString = sdt1.format(dataIni);

			}
			String sql = "SELECT COUNT(*) as qtd FROM cacheBuscas WHERE url = ?";
			String[] args = { String.valueOf(url) };
			if (!desconsiderarData && dataIniString != null) {			
				sql += " AND data >= ?";
				args = new String[] { String.valueOf(url), dataIniString };
			}
			cursor = db.rawQuery(sql, args);
			cursor.moveToFirst();
			// COUNT(*) returns a single row, so the first column holds the match count.
			int qtd = Integer.parseInt(cursor.getString(0));
			if(qtd > 0) {
				result = true;
			}
		} catch (SQLiteException sqle) {
			Log.e(TAG, "Erro ao verificar se está cadastrado: "
					+ sqle.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			close();
		}
		return result;
	}

    public boolean salva(CacheBusca cacheBusca) {
		boolean salvo = false;
		
		try {
			// The age check is skipped so even a stale row for the url is found and deleted before
			// the new insert.
			boolean cadastrado = verificaCadastrado(cacheBusca.url, true);
			// verificaCadastrado closes the database before returning, so both branches open it
			// again.
			if(cadastrado) {
				open();
				db.delete("cacheBuscas", "url = ?", new String[] { String.valueOf(cacheBusca.url) });
			} else {
				open();
			}		
		
			ContentValues cv = new ContentValues();
	
			Date data = new Date();
			SimpleDateFormat sdt1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	
			String data1 = sdt1.format(data);
			// The caller's object is updated with the save timestamp as a side effect.
			cacheBusca.data = data1;
			
			cv.put("url", cacheBusca.url);
			cv.put("busca", cacheBusca.busca);
			cv.put("data", cacheBusca.data);
	
			db.insert("cacheBuscas", null, cv);
			salvo = true;
		} catch (SQLiteException sqle) {
			Log.e(TAG, "Erro ao registrar o resultados da busca: " + sqle.getMessage());
			salvo = false;
		} finally {
			close();
		}
		return salvo;
	}
    
    public String pegarResultado(String url) {
		Cursor cursor = null;
		CacheBusca resultado = null;
		String[] args = { url };
		try {
			open();

			String where = "url=?";
			cursor = db.query("cacheBuscas", campos, where, args, null,
					null, null);

			// If several rows share the url, only the first from the cursor is used.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();

				resultado = new CacheBusca();
				resultado.id = cursor.getInt(0);
				resultado.url = cursor.getString(1);
				resultado.busca = cursor.getString(2);
				resultado.data = cursor.getString(3);
			}

		} catch (SQLiteException sqle) {
			Log.e(TAG, "Erro ao pegar resultado da busca: " + sqle.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			close();
		}
		// Null when no row matched, the query failed, or the stored text was null.
		if (resultado != null && resultado.busca != null) {
			return resultado.busca;
		} else {
			return null;
		}			
	}

	/**
	 * Must run before any use of db; every public method calls it itself.
	 */
	public void open() {
		db = dbHelper.getWritableDatabase();
	}

	/**
	 * Clears db after closing, so repeated calls do nothing; close failures are only logged.
	 */
	public void close() {
		try {
			if (db != null) {
				db.close();
				db = null;
			}
		} catch (Exception e) {
			Log.w(TAG, "Erro: " + e.getMessage());
		}
	}
}
