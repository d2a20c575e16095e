package br.com.ixderel.persistencia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Módulo de persistência de receitas
 */
public class ReceitaDao 
{
	/**
	 * Opened once in the constructor and used by every method; stays null when the context is null
	 * or opening fails, so later calls then throw.
	 */
	private SQLiteDatabase db;
	private SQLiteHelper dbHelper;
	/**
	 * A cached recipe counts as valid for this many days after its "data" timestamp.
	 */
	private static int diasCacheExpira = 6;
	private Context context;
	private Calendar dataCacheExpira;
	private String dataExpira;
	
	static final String TAG = "RECEITADAO";
	
	/**
	 * Column positions in the cursor; they must match the order of the names in campos, since
	 * reads go by index.
	 */
	static final int id_codigo 			     = 0;
	static final int id_porcoes        		 = 1;
	static final int id_titulo 	 			 = 2;
	static final int id_ingredientes 	     = 3;
	static final int id_preparo 	 		 = 4;
	static final int id_rating     		 	 = 5;
	static final int id_imagemf2 		 	 = 6;
	static final int id_imagemf3 		 	 = 7;
	static final int id_imagemf4 		 	 = 8;
	static final int id_livro 		 		 = 9;
	static final int id_usuario_livro 		 = 10;
	static final int id_video_tecnica 		 = 11;
	static final int id_video 				 = 12;
	static final int id_total_comentarios 	 = 13;
	static final int id_video_tecnica_txt 	 = 14;
	static final int id_tipo 				 = 15;
	static final int id_data 				 = 16;
	
	
	/**
	 * Projection for every query here; reordering it shifts the id_* indexes above.
	 */
	private static String[] campos = {"codigo","porcoes","titulo","ingredientes","preparo","rating",
					"imagemf2","imagemf3","imagemf4","livro","usuario_livro","video_tecnica","video",
					"total_comentarios","video_tecnica_txt","tipo","data"};
	
	/**
	 * Construtor padrão
	 * @param context
	 */
	public ReceitaDao(Context context)
	{
		if(context!= null)
		{
			try{
				dbHelper = new SQLiteHelper(context);
				db = dbHelper.getWritableDatabase();
			}
			catch(Exception ex)
			{
				Log.w(TAG,"Erro: "+ex.getMessage());
			}
		}
	}
	
	/**
	 * Verifica se uma receita existe na base
	 * @param codigo
	 * @param tipo
	 * @return boolean
	 */
	public boolean verificaExiste(int codigo, char tipo)
	{
		return verificaExiste(codigo, tipo, false);
	}
	
	/**
	 * Verifica se uma receita existe na base
	 * @param codigo
	 * @param tipo
	 * @param ignorarExpira (ignora validade, bool)
	 * @return boolean
	 */
	public boolean verificaExiste(int codigo, char tipo, boolean ignorarExpira)
	{
		 Cursor c = null;
		 boolean existe = false;
		 
		 Calendar now = Calendar.getInstance();
 	     Date data = new Date();
		 String sData = null;
		 
		 // With the expiry check on, the cutoff is now minus diasCacheExpira days, e.g. 6 days
		 // before the current time.
		 if(!ignorarExpira)
		 {
  		     now.setTime(data);
		     now.add(Calendar.DATE, diasCacheExpira*(-1));
			 Date dt = now.getTime();
			 // Same pattern as the stored "data" value, so the text comparison in SQL orders like
			 // the dates do.
			 sData = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dt); 
		 }
		 
		 // Both values are concatenated into the SQL; codigo is an int and tipo one char, so only
		 // the char can carry a quote.
		 String sql = "SELECT * FROM receitas WHERE codigo = '"+String.valueOf(codigo)+"' AND tipo = '"+String.valueOf(tipo)+"'";
		 
		 if(!ignorarExpira && sData!=null)
		 {
		   sql += " AND data >= '"+sData+"'";
		 }
		 
		 Log.i(TAG,"[QUERY]: "+sql);
		 
	     try
	     {
	    	 c = db.rawQuery(sql,null);
	    	 // Any matching row counts; duplicates of the same codigo/tipo still give true.
	    	 if(c.getCount() > 0)
	    	 {
	    		 existe = true;
	    	 }
	     }catch(SQLiteException e){
	    	 e.printStackTrace();
	     }finally{
	    	 if(c!=null)
	    		 c.close();
	     }
	     
	     return existe;
	}
	
	/**
	 * Salva uma receita
	 * @param receita
	 * @return boolean
	 */
	public boolean salva(Receita receita)
	{
		return salva(receita, null);
	}
	
	/**
	 * Salva uma receita
	 * @param receita
	 * @param usuario
	 * @return boolean
	 */
	public boolean salva(Receita receita, String usuario)
	{
		ContentValues values = new ContentValues();
		values.put("codigo",receita.codigo);
		values.put("porcoes",receita.porcoes);
		values.put("titulo", receita.titulo);
		values.put("ingredientes", receita.ingredientes);
		values.put("preparo", receita.preparo);
		values.put("rating", receita.rating);
		values.put("imagemf2", receita.imagemf2);
		values.put("imagemf3", receita.imagemf3);
		values.put("imagemf4", receita.imagemf4);
		
		// The book fields are set only when a non-blank user is given; otherwise an update keeps
		// the old livro and usuario_livro values.
		if(usuario!=null && !usuario.trim().equals(""))
		{
			values.put("livro", "N");
			values.put("usuario_livro", usuario);
		}
		
		values.put("video_tecnica", receita.video_tecnica);
		values.put("video",receita.video);
		values.put("tipo",String.valueOf(receita.tipo));
		values.put("total_comentarios",receita.total_comentarios);
		values.put("video_tecnica_txt",receita.video_tecnica_txt);
 	    // Every save refreshes "data", which restarts the cache validity window for this recipe.
 	    String data = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		values.put("data",data);
		
		try
		{
		  // O "TRUE" do parâmetro ignora a data de expiração do banco
		  if(!verificaExiste(receita.codigo, receita.tipo, true)){
		      // Insere nova receita
		      long i = db.insert("receitas", null, values);
		      // insert returns -1 on failure rather than throwing.
		      if(i == -1)
			    return false;
		  }else{
			  // Atualiza receita existente
			  int i = db.update("receitas", values, "codigo=? AND tipo=?", new String[]{String.valueOf(receita.codigo),String.valueOf(receita.tipo)}); 
			  // Zero rows updated is treated as failure, even though the row was found just
			  // before.
			  if(i <= 0)
				  return false;
		  }
	    }catch(SQLiteException e)
	    {
		  e.printStackTrace();
		  return false;
	    }
	    return true;
	}
	
	/**
	 * Retorna uma receita com base no código e tipo
	 * @param codigo (int)
	 * @return Receita
	 */
	public Receita pegaReceita(int codigo) throws Exception
	{
		// With no tipo given, 'A' is used and the expiry check stays on.
		return pegaReceita(codigo, 'A');
	}
	
	/**
	 * Retorna uma receita com base no código e tipo
	 * @param codigo (int)
	 * @param tipo
	 * @return Receita
	 */
	public Receita pegaReceita(int codigo, char tipo) throws Exception
	{
		return this.pegaReceita(codigo, tipo, false);
	}
	
	/**
	 * Retorna uma receita com base no código e tipo.
	 * Se a busca for por livro, não verifica a validade.
	 * @param codigo (int)
	 * @param tipo
	 * @param buscaPorLivro (tipo de busca)
	 * @return Receita
	 */
	public Receita pegaReceita(int codigo, char tipo, boolean buscaPorLivro) throws Exception
	{
		Receita receita = null;
 	    Cursor c = null;
 	    
 	    Calendar now = Calendar.getInstance();
 	    Date data = new Date();
 	    
		 String sData = null;
		 
		 if(!buscaPorLivro)
		 {
  		     now.setTime(data);
		     now.add(Calendar.DATE, diasCacheExpira*(-1));
			 Date dt = now.getTime();
			 sData = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dt); 
		 }
 	    
 	    // Throws when no row passes the same filter used below, so the query normally returns at
 	    // least one row.
 	    if(!verificaExiste(codigo, tipo, buscaPorLivro))
 	    	throw new Exception("A receita ["+String.valueOf(codigo)+"] não existe");
 	     
		try
		{
			String[] valores = new String[]{String.valueOf(codigo), String.valueOf(tipo)};
			String cwhere = "codigo=? AND tipo=?";
			
			if(!buscaPorLivro && sData!=null)
			{
				cwhere += " AND data >= '"+sData+"'";
			}
			
			c = db.query("receitas", campos, cwhere, valores, null, null, null);
			
			// The first matching row is used; the result of moveToNext is not checked.
			c.moveToNext();
			receita = new Receita();
			
			receita.codigo = c.getInt(id_codigo);
			receita.porcoes = c.getInt(id_porcoes);
			receita.titulo = c.getString(id_titulo);
			receita.ingredientes = c.getString(id_ingredientes);
			receita.preparo = c.getString(id_preparo);
			receita.rating = c.getFloat(id_rating);
			receita.imagemf2 = c.getString(id_imagemf2);
			receita.imagemf3 = c.getString(id_imagemf3);
			receita.imagemf4 = c.getString(id_imagemf4);
			receita.video_tecnica = c.getString(id_video_tecnica); 
			receita.video = c.getString(id_video);
			receita.total_comentarios = c.getInt(id_total_comentarios);
			receita.video_tecnica_txt = c.getString(id_video_tecnica_txt);
			// Only this read fills data; the list reader below leaves it unset.
			receita.data = c.getString(id_data);
			// tipo is stored as a one-char string; an empty value would throw here.
			receita.tipo = c.getString(id_tipo).charAt(0);
			return receita;
			
		}catch(SQLiteException e)
		{
			e.printStackTrace();
		}finally{
			
			if(c!=null)
				c.close();
			}
		return null;
	}
	
	/**
	 * Retorna o livro pessoal pelo nome do usuario.
	 * Se usuário for informado, retorna as receitas do livro daquele usuário ou padrão, não deletadas.
	 * Se usuário for vazio, retorna todas as receitas.
	 * @param usuario
	 * @return Listagem de receitas
	 */
	public ArrayList<Receita> pegaReceitasLivro(String usuario)
	{
		return this.pegaReceitasLivro(usuario, null);
	}
	
	/**
	 * Retorna o livro pessoal pelo nome do usuario.
	 * Se usuário for informado, retorna as receitas do livro daquele usuário ou padrão, não deletadas.
	 * Se usuário for vazio, retorna todas as receitas.
	 * Se whereClause for diferente de nulo, o where será utilizado somente quando usuário for vazio.
	 * @param usuario
	 * @param whereClause
	 * @return Listagem de receitas
	 */
	public ArrayList<Receita> pegaReceitasLivro(String usuario, String whereClause)
	{
 	    Cursor c = null;
 	     
 	    ArrayList<Receita> listaReceitas = new ArrayList<Receita>();
		try
		{
			String cwhere = null;
			// usuario must not be null, because trim() is called on it below.
			String[] valores = new String[]{usuario};
			
			// Blank user: whereClause is used as is, and a null whereClause returns every row.
			if(!usuario.trim().equals(""))
			  cwhere = "(usuario_livro=? OR usuario_livro='ccook') AND livro != 'D'"; // Se houver associação de usuário
			else
			{
			  cwhere = whereClause;
			  valores = null;
			}
			
			c = db.query("receitas", campos, cwhere, valores, null, null, null);
					
			if(c.getCount() > 0)
			while(c.moveToNext())
			{
				Receita receita = new Receita();
				receita.codigo = c.getInt(id_codigo);
				receita.porcoes = c.getInt(id_porcoes);
				receita.titulo = c.getString(id_titulo);
				receita.ingredientes = c.getString(id_ingredientes);
				receita.preparo = c.getString(id_preparo);
				receita.rating = c.getFloat(id_rating);
				// The image URL is not stored in this table, so it is reset to empty.
				receita.urlImagem = "";
				receita.imagemf2 = c.getString(id_imagemf2);
				receita.imagemf3 = c.getString(id_imagemf3);
				receita.imagemf4 = c.getString(id_imagemf4);
				receita.video_tecnica = c.getString(id_video_tecnica); 
				receita.video = c.getString(id_video);
				receita.total_comentarios = c.getInt(id_total_comentarios);
				receita.video_tecnica_txt = c.getString(id_video_tecnica_txt); 
				receita.tipo = c.getString(id_tipo).charAt(0);
				listaReceitas.add(receita);
			}
			
		}catch(SQLiteException e)
		{
			Log.e(TAG, "Erro ao efetuar a consulta: "+e.getMessage());
		}finally{
			
			if(c!=null)
				c.close();
			}
		return listaReceitas;
	}
	
	/**
	 * Reseta o sincronismo padrão na base (campo livro)
	 * @return boolean
	 */
	public boolean resetaSyncDefault()
	{
		// codigo 0 selects the reset branch below, which touches every row with livro set.
		return alteraStatusSync(0, 'N', 'N');
	}
	
	/**
	 * Altera o status de sincronizacao dos livros (cache)
	 * @param codigo (int)
	 * @param tipo
	 * @param status ('D'-deletada, 'N'-salva)
	 * @return boolean
	 */
	public boolean alteraStatusSync(int codigo, char tipo, char status)
	{
	  boolean resultado = false;
		
	  try{
		  ContentValues values = new ContentValues();
		  values.put("livro",String.valueOf(status));
		  
		  // Reset branch: all rows with a non-null livro get the status and go back to the 'ccook'
		  // owner; codigo and tipo are not used.
		  if(codigo == 0 || tipo == 'N')
		  {
			 values.put("usuario_livro", "ccook"); //default
 			 int i = db.update("receitas", values, "livro IS NOT NULL", null);
			 if(i > 0)
			 {
			    Log.i(TAG,"[SYNCSTATUSOK]: [SYNC RESET]");
 			    resultado = true;
			 }
		  }
		  else
		  {
		      String[] valores = new String[]{String.valueOf(codigo), String.valueOf(tipo)};
			  // Atualiza receita existente
			  int i = db.update("receitas", values, "codigo=? AND tipo=?", valores);
		      if(i > 0)
		      {
		    	 Log.i(TAG,"[SYNCSTATUSOK]: ["+valores[0]+"]["+valores[1]+"]"+status);
  		         resultado = true;
		      }
		  }
	  }catch(Exception ex){
		  Log.e(TAG, "Erro: "+ex.getMessage());
	  }
	  return resultado;
	}
	
	/**
	 * Remove uma receita do banco de dados
	 * @param codigo
	 * @param tipo
	 * @return boolean
	 */
	public boolean removeReceita(int codigo, char tipo)
	{
	  boolean resultado = false;
		
	  try{
			String[] valores = new String[]{String.valueOf(codigo), String.valueOf(tipo)};
     		int i = db.delete("receitas","codigo=? AND tipo=?", valores);
     		
     		if(i > 0)
     		{
     			resultado = true;
     		}
	  }catch(SQLiteException ex)
	  {
		  Log.e(TAG,"Erro: "+ex.getMessage());
	  }
	  
	  return resultado;
	}
	
	/**
	 *  Verifica se a receita já está associada a um usuario (pertence ao livro) 
	 * @param codigo
	 * @param tipo
	 * @param usuario
	 * @return boolean
	 */
	public boolean verificaReceitaLivro(int codigo, char tipo, String usuario)
	{
	  Cursor c = null;	
	  boolean resultado = false;	
		
	  try{
		  // With no user, any non-deleted entry with livro set counts, whatever its owner.
		  if(usuario != null)
		  {
			String[] valores = new String[]{String.valueOf(codigo), String.valueOf(tipo), usuario};
			c = db.query("receitas", campos, "codigo=? AND tipo=? AND (usuario_livro=? OR usuario_livro='ccook')" +
					     " AND livro != 'D'",valores , null, null, null);
			
			if(c!=null && c.getCount() > 0)
			{
				resultado = true;
			}
	       }else{
		      String[] valores = new String[]{String.valueOf(codigo), String.valueOf(tipo)};
 			  c = db.query("receitas", campos, "codigo=? AND tipo=? AND livro IS NOT NULL AND livro != 'D'",valores , null, null, null);
  		  	  if(c!=null && c.getCount() > 0)
			  {
			    resultado = true;
			  }
		  }
	  }catch(SQLiteException ex)
	  {
		  Log.e(TAG,"Erro: "+ex.getMessage());
	  }finally{
		   if(c!=null)
		    c.close();
	  }
	  
	  return resultado;
	}
	
	/**
	 * Define um usuário ao livro para receitas ainda não sincronizadas
	 * @param usuario
	 * @return boolean
	 */
	public boolean defineUsuarioReceitas(String usuario)
	{
	  Cursor c = null;	
	  boolean resultado = false;
		
	  try{
		  // Only rows still owned by 'ccook' are moved to the given user and marked 'N'.
		  c = db.query("receitas", campos, "usuario_livro='ccook'",null , null, null, null);
		  if(c!=null && c.getCount() > 0)
		  {
			 ContentValues values = new ContentValues();
			 while(c.moveToNext())
			 {
				 // One ContentValues is reused, so it is cleared for each row.
				 values.clear();
				 
				 int codigo = c.getInt(id_codigo);
				 char tipo = c.getString(id_tipo).charAt(0);
				 values.put("usuario_livro",usuario); 
				 values.put("livro","N");
					  
				 String[] valores = new String[]{String.valueOf(codigo), String.valueOf(tipo)};
 				 // Atualiza receita
				 int i = db.update("receitas", values, "codigo=? AND tipo=?", valores);				 
 			     // true when at least one row changed; a later failing row does not turn it back
 			     // to false.
 			     if(i > 0)
			       resultado = true;
			 }
	       }
	  }catch(SQLiteException ex)
	  {
		  Log.e(TAG,"Erro: "+ex.getMessage());
	  }finally{
		   if(c!=null)
		    c.close();
	  }
	  
	  return resultado;
	}
	
	/**
	 * Fecha a conexão com a base
	 */
	public void close()
	{
		// The helper is closed only when db was opened.
		if(db != null){
			try
			{
				db.close();
				dbHelper.close();
		    }catch(Exception e){
		    	Log.w(TAG,"Erro: "+e.getMessage());
		    }
		}
	}
}
