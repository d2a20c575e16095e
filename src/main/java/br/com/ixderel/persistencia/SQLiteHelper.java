package br.com.ixderel.persistencia;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a database assembled from split asset files instead of letting SQLiteOpenHelper create the
 * schema.
 */
public class SQLiteHelper extends SQLiteOpenHelper {
    
	//The Android's default system path of your application database.
	private static String DB_PATH = null;
	private static String DB_NAME = "ixderel.db";
	private static String TAG = "SQLITEHELPER";
    /**
     * Raising this makes onUpgrade delete and rebuild the whole database file.
     */
    private static final int DB_VERSION = 3;

	/**
	 * Static, so every helper instance shares the same handle and context.
	 */
	private static SQLiteDatabase myDataBase; 
	private static Context myContext;
	
	/**
	 * Assets smallFile0.db up to smallFile2.db are joined in index order; the count must match the
	 * assets.
	 */
	private static int numofSeparatedFiles = 3; // número de partes do banco nos assets
	private static String separatedFileName = "smallFile";
	private static String separatedFileExtension = ".db";
	
	/**
	 * SQL para deletar tabelas na atualização de versão do banco
	 */
	private static String script_delete_receitas      = "DROP TABLE IF EXISTS receitas";
	private static String script_delete_usuarios      = "DROP TABLE IF EXISTS usuario";
	private static String script_delete_cache_buscas  = "DROP TABLE IF EXISTS cache_buscas";

	/**
	 * Scripts de criação de base
	 */
	private static String script_create_receitas       = "CREATE TABLE receitas ("
		      + "\tid integer PRIMARY KEY," 
		      + "\tcodigo integer NOT NULL,"
		      + "\ttitulo VARCHAR(100) NOT NULL , "
		      + "\tporcoes NUMERIC, "
		      + "\tingredientes TEXT,"
		      + "\tvideo_tecnica_txt TEXT,"
		      + "\trating FLOAT,"
		      + "\timagemf2 CHAR(1),"
		      + "\timagemf3 CHAR(1),"
		      + "\timagemf4 CHAR(1),"
		      + "\tlivro\tCHAR(1),"
		      + "\tusuario_livro VARCHAR,"
		      + "\tvideo_tecnica CHAR(1),"
		      + "\tvideo CHAR(1),"
		      + "\ttotal_comentarios INT,"
		      + "\ttipo CHAR(1) NOT NULL,"
		      + "\tpreparo TEXT,"
		      + "   data DATETIME)";
	
	private static String script_create_usuarios       = "CREATE TABLE usuario("
					  + "\tlogin VARCHAR ,"
					  + "\tsenha VARCHAR,"
					  + "\tidfb VARCHAR, "
					  + "\tnome VARCHAR, "
					  + "\tfoto VARCHAR,"
					  + "\tid_sessao VARCHAR)";
	
	/**
	 * Named cacheBuscas, while the drop script above names cache_buscas, so that drop does not hit
	 * this table.
	 */
	private static String script_create_cache_buscas   = "CREATE TABLE cacheBuscas("
			          + "   id          INTEGER PRIMARY KEY,"
			          + "   url         VARCHAR,\t"
			          + "busca       TEXT,"
			          + "   data        DATETIME)";
	
	/**
	 * Two statements in one string; execSQL runs only one statement.
	 */
	private static String script_create_indexes        = "CREATE INDEX \"cache_index\" ON \"cacheBuscas\" (\"busca\" DESC);"
		                  + "CREATE INDEX \"cache_index_rid\" ON \"cacheBuscas\" (\"id\" ASC)";
	
	private static String script_create_versao = "CREATE TABLE versao (valor integer)";
	
	private static String[] TABELAS_CREATE = new String[]{script_create_receitas,
		                                          script_create_usuarios,
		                                          script_create_cache_buscas,
		                                          script_create_versao,
		                                          };
	
	private static String[] TABELAS_DELETE = new String[]{script_delete_receitas,
                                                  script_delete_usuarios,
                                                  script_delete_cache_buscas,
                                                  };
	
	/**
	 * Init predefs
	 */
	public SQLiteHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);  
    	
		if(context != null)
		{
		  DB_PATH = "";
		    
		  // SDK_INT is an int, so this test is true from API 5 on: the file in the app's own data
		  // folder, the one SQLiteOpenHelper opens, is used.
		  if (Build.VERSION.SDK_INT >= 4.2)
  	      {
			  DB_PATH = context.getApplicationInfo().dataDir + "/databases/" + DB_NAME;
	      }
		  else
		  {
			DB_PATH = context.getDatabasePath(DB_NAME).toString();
		  }
		}
		
		myContext = context;
    }
	
	/**
	 * Metodo que cria o banco, se necessário
	 * A mensagem de erro disparada é : "Error copying(or assembling) database"
	 */
	public void createDataBase() throws IOException
	{
   	   boolean dbExist = checkDataBase();
		
	   if(dbExist)
	   {
	       //do nothing - database already exist
		   Log.v(TAG, "dbExist = TRUE");
	   }
	   else
	   {
		   // Returns the static handle; this override does not create a file.
		   this.getReadableDatabase();
        	   try 
        	   {
        	       assembleDataBase();
        	   } 
        	   catch (IOException e) 
        	   {
			  try{
 			      Log.e(TAG, "Erro ao fazer o assembling do database. Tentando manualmente");
				  // Fallback builds empty tables from the scripts instead of the asset copy.
				  criarBancoManualmente();
			  }catch(Exception ex)
			  {
				  // Error instead of IOException, so callers catching only the declared exception
				  // do not catch it.
				  throw new Error("Error copying(or assembling) database");
			  }
 		   }
	   }

    }
	
	/**
	 * Método de confirmação da criação do banco de dados
	 * 
	 */
	private static boolean checkDataBase()
	{
		SQLiteDatabase checkDB = null;
		
		try
		{
	    	 // Success only shows a file can be opened, not that it holds the expected tables.
	    	 checkDB = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}
		catch(SQLiteException e)
		{ 
		     //database does't exist yet.
		}
	
		if(checkDB != null)
		{
		    checkDB.close();
		}
	 
		// The handle is closed before returning; only whether it opened is reported.
		return checkDB != null ? true : false;
	}
	
	/**
	 * Assemble the separated database file into one
	 */
	private static void assembleDataBase() throws IOException
	{

    	//Open the empty db as the output stream
    	FileOutputStream myOutput = null;
    	BufferedOutputStream bufOut = null;
    	
    	//Open your local db as the input stream
	    InputStream[] myInput = new InputStream[numofSeparatedFiles];
	    BufferedInputStream[] bufInput = new BufferedInputStream[myInput.length];
	     
		try 
        {
            // The parent directory must exist before FileOutputStream can create the file.
            criarDiretorioDb();
            
            File arquivo = new File(DB_PATH);
		    AssetManager am = myContext.getResources().getAssets();
		    for(int j=0; j<numofSeparatedFiles; j++)
	        {
		    	myInput[j]   = am.open(separatedFileName+j+separatedFileExtension);
		    	bufInput[j]  = new BufferedInputStream(myInput[j]);
	    	}

    	    //Open the empty db as the output stream
    	    myOutput = new FileOutputStream(arquivo);
     
    	    //transfer bytes from the inputfile to the outputfile
			bufOut = new BufferedOutputStream(myOutput);
			byte data[] = new byte[1024];
			int count;
			for(int j=0; j<myInput.length; j++) {
				// read returns -1 at the end of each part; count may be below 1024, so only count
				// bytes are written.
				while ((count = bufInput[j].read(data, 0, 1024)) != -1) {
					bufOut.write(data, 0, count); 	// <-- writing each time up to 1024 bytes
				}
				bufOut.flush();
	    	}
        } catch (Exception e)
        {
        	//Catch any exception that occur while the trying to assemble the file 
		   Log.v(TAG, "Assembling FAILED...: "+e.getMessage());
		   // The partial file is removed and the failure passed on, so createDataBase's
		   // IOException fallback runs.
		   e.printStackTrace();
		   new File(DB_PATH).delete();
		   throw new IOException(e);
			
	    }finally
	      {
    	    //Close the streams
			for(int i=0; i<myInput.length; i++) 
            {
				try{if(myInput[i] != null)myInput[i].close();}catch(Exception ex){}
	 			           
	    	    try{if(bufInput[i] != null)bufInput[i].close();}catch(Exception ex){}			
		    }
        	
        	if(myOutput != null)try{myOutput.close();}catch(Exception ex){}
		// bufOut is closed after myOutput, so bytes still in its buffer may not reach the file.
		if(bufOut != null)try{bufOut.close();}catch(Exception ex){}
		  }
    }
     
	/**
	 * Método responsável por abrir o banco de dados
	 */
    public void openDataBase() throws SQLException
    {
        //Open the database
        String myPath = DB_PATH;
    	myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    }
    
    /**
     * Returns only the static handle, which is null until openDataBase or criarBancoManualmente
     * has set it.
     */
    @Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		return myDataBase;
	}

	@Override
	public synchronized void close() {
	    if(myDataBase != null) myDataBase.close();
	    super.close();
	}

	/**
	 * onCreate padrão
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {	
	}

	/**
	 * Se a base estiver desatualizada, remove e manda recriá-la.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try{
			  boolean ok;
			  if(oldVersion < newVersion)
			  {
				// The file is removed first; createDataBase then rebuilds it from the assets.
				ok = myContext.deleteDatabase(DB_NAME);
				  if(ok)
				  {
					  Log.i(TAG,"Banco antigo removido");
				      createDataBase();
				  }
			  }
	      }catch(Exception ex)
  		   {
			   ex.printStackTrace();
 		   }
	}
	
	/**
	 * Cria o diretorio de persistência
	 */
	private static void criarDiretorioDb()
	{
		// Removes the file name to get the directory; this also removes any other occurrence of
		// the name in the path.
		String pathDb = DB_PATH.replace(DB_NAME, "");
		
		File dir = new File(pathDb);
		// mkdir creates only the last level, so the parent directory must already exist.
		if(!dir.exists())
			dir.mkdir();
	}
	
	/**
	 * Cria a base de dados manualmente
	 */
	public void criarBancoManualmente() throws Exception
	{
		//Garante que o diretório de persistência será criado
		criarDiretorioDb();
		
		//Cria o arquivo de banco em branco
		File file = new File(DB_PATH);
		file.createNewFile();

		// Fecha qualquer conexão com a base
		close();
		
		myDataBase = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
		
		try
		{
		  // Executa as instruções SQL para construir o banco
	      for(int i=0; i<TABELAS_CREATE.length; i++)
	      {
		      // A failing script stops the loop and the error is dropped, so later tables are left
		      // out.
		      myDataBase.execSQL(TABELAS_CREATE[i]);
	      }
		}catch(SQLiteException e)
		{
		}
		finally{
		     // The handle is closed on exit, so the created tables must be reopened before use.
		     close();
		 }
	}
}
