package br.com.ixderel.persistencia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.Arrays;

/**
 * Keeps at most one row in table usuario, the logged-in user. Each public method opens the
 * database and closes it in finally.
 */
public class UsuarioDao {
		private SQLiteDatabase db;
	    private SQLiteHelper dbHelper;
	    private Context context;
	    private static final String TAG = "[USUARIODAO]";
	    
	    public UsuarioDao(Context context){
	    	this.context = context;
	    	this.dbHelper = new SQLiteHelper(context);
	    }
	        
	    /**
	     * Verifica se já existe um usuário salvo
	     * @return
	     */
	    private boolean verificaSalvo(){
			int rows = 0;
	    	Cursor cursor = null;
	    	
    		try{
    			// When a caller already has the database open, the helper hands back the same
    			// instance, so the caller's db stays usable.
    			this.open();
    			cursor = db.rawQuery("SELECT COUNT(*) as qtd FROM usuario", null);
    			cursor.moveToFirst();
    			// COUNT(*) always yields exactly one row, so moveToFirst needs no check.
    			rows = Integer.parseInt(cursor.getString(0));
    			
    			if(rows > 0){
    				return true;
    			}
	    	}catch(SQLiteException ex){
	    		// EM CASO DE ERRO
	    		ex.printStackTrace();
	    	}finally{
	    		// FECHAR A QUERY
	    		if(cursor != null && !cursor.isClosed()){
	    			cursor.close();
	    		}
	    	}
	    	
	    	// Also reached when the query throws.
	    	return false;
	    }

	    /**
	     * Salva os dados do usuário logado
	     * @param u
	     * @return
	     */
	    public boolean salvaUsuario(Usuario u){
	    	try{
	    		this.open();
	    		
	    		
	    		// Deleting first keeps the table at a single user. A null where clause removes
	    		// every row.
	    		if(verificaSalvo()){
	    			db.delete("usuario", null, null);
	    		}
	    		
	    		ContentValues values = new ContentValues();

	            values.put("login", u.login);
	            values.put("senha", u.senha);
	            values.put("idfb", u.idfb);
	            values.put("nome", u.nome);
	            values.put("id_sessao", u.id_sessao);
	            db.insert("usuario", null, values);

	            // The finally block still closes the database after this return.
	            return true;
	    	}catch(SQLiteException e){
	    		// Erro geral
	    		e.printStackTrace();
	    	}catch(Exception e){
	    		// Qualquer outro erro
	    		e.printStackTrace();
	    	}finally{
	    		// Independente de qualquer coisa, fechar o banco
	    		this.close();
	    	}
	    	return false;
	    }
	    
	    /**
	     * Pega o id da sessão do usuário para fazer as requisições da web
	     * @return
	     */
	    public String getIdSessao(){
	    	Cursor cursor = null;
	    	String sessao = null;
    		try{
    			this.open();
    			
    			// Only the first row is read. The result is null when the table is empty or the
    			// query fails.
    			cursor = db.rawQuery("SELECT id_sessao FROM usuario LIMIT 1", null);
    			
    			if(cursor.getCount() > 0){
    				cursor.moveToFirst();
    				sessao = cursor.getString(0);
    			}
    			
	    	}catch(SQLiteException e){
	    		// Erro geral
	    		e.printStackTrace();
	    	}finally{
	    		if(cursor != null && !cursor.isClosed()){
	    			cursor.close();
	    		}
	    		
	    		// Fechar o banco
	    		this.close();
	    	}
	    	return sessao;
	    }
	    
	    public Usuario getDados(){
	    	Cursor cursor = null;
	    	Usuario u = null;
	    	
	    	try{
	    		this.open();
	    		
	    		// The last argument "1" is the row limit.
	    		cursor = db.query("usuario", new String[]{"login","senha", "idfb", "nome", "id_sessao"}, null, null, null, null, "1");
	    		if(cursor.getCount() > 0){
	    			cursor.moveToNext();
	    			u = new Usuario();
	    			// Column indexes follow the order of the projection array above.
	    			u.login = cursor.getString(0);
	    			u.senha = cursor.getString(1);
	    			u.idfb = cursor.getString(2);
	    			u.nome = cursor.getString(3);
	    			u.id_sessao = cursor.getString(4);
	    		}
	    	}catch(SQLiteException e){
	    		// Erro geral
	    		Log.v(TAG, "Erro:" + e.getMessage());
	    	}finally{
	    		// Fechar a query
	    		if(cursor != null && !cursor.isClosed()){
	    			cursor.close();
	    		}
	    		
	    		// Fechar o banco
	    		this.close();
	    	}
	    	return u;
	    }
	    
	    /**
	     * Atualiza o id da sessão do usuário
	     * @param sessao
	     * @return
	     */
	    public boolean atualizaSessao(String sessao){
	    	boolean status = false;
	    	ContentValues values = new ContentValues();
	    	values.put("id_sessao", sessao);
	    	
	    	try{
	    		this.open();
	    		// A null where clause updates every row. The result is true only if at least one
	    		// row existed.
	    		int rows = db.update("usuario", values, null, null);
	    		
	    		if(rows > 0){
	    			status = true;
	    		}
	    	}catch(SQLiteException e){
	    		Log.v(TAG, "Erro query: " + e.getMessage());
	    	}finally{
	    		// Fechar o banco
	    		this.close();
	    	}
	    	return status;
	    }
	    
	    /**
	     * Deleta todos os dados de usuário salvos no SQLite (Logoff)
	     * @return
	     */
	    public boolean deslogar(){
	    	try{
	    		this.open();
	    		
	    		// Removes every row. Returns true even when the table was already empty.
	    		db.delete("usuario", null, null);
	    		
	    		return true;
	    	}catch(SQLiteException e){
	    		Log.e(TAG, "Erro: " + Arrays.toString(e.getStackTrace()));
	    	}finally{
	    		// Fechar o banco
	    		this.close();
	    	}
			return false;
	    }
	    
	    /**
	     * Abre o banco para escrita
	     */
	    public void open() {
	        if(this.dbHelper != null){
	        	// The helper may create or upgrade the schema here, and it can throw
	        	// SQLiteException, which the callers catch.
	        	this.db = this.dbHelper.getWritableDatabase();
	        }        
	    }
	     
	    /**
	     * Fecha a conexão com o banco
	     */
	    public void close(){
	    	try{
	    		// VERIFICA SE O BANCO ESTÁ ABERTO
		    	if (this.db != null){
		    		// FECHAR O BANCO
		            this.db.close();
		            // Nulling the field makes a second close() do nothing.
		            this.db = null;
		        }
	    	}catch (Exception e){
	    		Log.w(TAG, "Erro: " + e.getMessage());
	    	}
	    }

	    
}
