/*
 * Shows one recipe in a large-text screen that works only in landscape and keeps the display
 * awake. The recipe id and type come from the launching Intent in onCreate. Each onResume opens
 * the DAOs and starts a baixa_json task, and the task's result goes to update(), which fills the
 * ingredient table through addLinhaTitulo and addLinha and sets the preparation text. The
 * background task reads the local database when offline and the remote API when online, and falls
 * back to a cached database copy when the server returns nothing. onPause closes the progress
 * dialog and both DAOs, so the DAOs are reopened on the next resume.
 */
package br.com.ixderel.receitas;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.ixderel.funcoes.Ads;
import br.com.ixderel.funcoes.Json;
import br.com.ixderel.funcoes.Utils;
import br.com.ixderel.funcoes.VerificaInternet;
import br.com.ixderel.persistencia.AdUnit;
import br.com.ixderel.persistencia.AdUnitList;
import br.com.ixderel.persistencia.Receita;
import br.com.ixderel.persistencia.ReceitaDao;
import br.com.ixderel.persistencia.UsuarioDao;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModoCozinha extends BaseActivity {

	public static boolean publicidadeExibida = false;
	private LinearLayout adView;
	private ReceitaDao rdao;
	private UsuarioDao usrdao;
	/**
	 * Recipe code from the "codigo" extra, 0 when absent; with 0 the task returns null and only
	 * the progress dialog is closed.
	 */
	private int id;
	/**
	 * 'A' selects the JSON format with grouped ingredients and steps; any other value (default
	 * 'C') is handled as plain text in update().
	 */
	private char tipo;
	private CookProgressDialog progresso;
	/**
	 * Preferences file read by update() for the sponsorship flags.
	 */
	private SharedPreferences pref;
	
	private SharedPreferences pref_aberturas;

	protected static final String TAG = "RECEITA";

	@Override
    public void onCreate(Bundle savedInstanceState) {	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modo_cozinha);
        pref = getApplicationContext().getSharedPreferences("ixderel", Context.MODE_PRIVATE);
        
        // Set here and also in onResume, because onPause clears it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        adView = (LinearLayout) findViewById(R.id.modocozinha_adView);
        
        Intent i = getIntent();
        id = i.getIntExtra("codigo", 0);
        tipo = i.getCharExtra("tipo", 'C');
        
        // Created once; onPreExecute shows it, and onPause, onPostExecute and update() close it.
        progresso = new CookProgressDialog(this);
        
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	   
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	    	
    	// The null checks matter because onPause closes both DAOs and sets the fields to null.
    	if (rdao == null) {
    		rdao = new ReceitaDao(this);
    	}
    	
    	if (usrdao == null) {
    		usrdao = new UsuarioDao(this);
    	}
    	
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
    	// Portrait closes the screen. Because this runs in onResume, each return to landscape
    	// starts a fresh download, and update() redraws the table from empty.
    	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
    		finish();
        } else { // Se for paisagem
        	new baixa_json().execute();
        }
    	
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	// Keep-screen-on is set again in onResume.
    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
    	if (progresso != null) {
    		progresso.fechar();
        }
    	
    	if (rdao != null) {
			rdao.close();
			rdao = null;
		}
    	
    	if (usrdao != null) {
			usrdao.close();
			usrdao = null;
		}
    	
    }
	
	/**
	 * Loads a Receita off the main thread and hands it to update() on the main thread; returns
	 * null when id is 0 or when no source yields a recipe.
	 */
	private class baixa_json extends AsyncTask<Void, Void, Receita> {
    	
    	@Override
		protected void onPreExecute() {
    		if (progresso != null) {
    			progresso.mostra();
    		}
    	}
        
		protected Receita doInBackground(Void... urls) {
			Receita receita = null;
			VerificaInternet vi = new VerificaInternet(ModoCozinha.this);
			boolean doCache = false;
			// A DAO of its own: onPause closes and clears the shared rdao on the main thread.
			ReceitaDao dao = new ReceitaDao(ModoCozinha.this);
			
			// When offline, the recipe is read from the database directly; when online, the thrown
			// exception sends control into the catch block, which performs the download. A failing
			// database read also lands there.
			if (id != 0) {
				
				try {
				
					// Sem internet, ler a receita do banco. Conectado, buscar na url.
					
					if (!vi.estaConectado()) {
					
						receita = dao.pegaReceita(id, tipo);
						
					} else {
						throw new Exception("Conectado à internet: Obter receita da internet");
					}
						
				} catch (Exception e) {
					
					// Connectivity is checked again: offline at this point means the database read
					// failed, so only the cache read below is tried.
					if (vi.estaConectado()) {
						
						doCache = false;
						
						receita = new Receita();
						
						Json json = new Json(ModoCozinha.this);
						
						// Type 'A' uses the receita.php endpoint and every other type a variant
						// with a suffix added to the name; both pass id as the query parameter.
						String recurl = getString(R.string.url_api) + "receita" + (tipo == 'A' ? "" : "-cooknauta") + ".php?id=" + id;
						Log.w(TAG, "[RECURL: " + recurl + "]");
						
						Uri.Builder uri = Uri.parse(recurl).buildUpon();
						
						log("pega pagina "+uri.build().toString());
						json.pegarJson(uri.build().toString());
						 
						 try {
							 JSONObject Obj = json.retornaJsonObject();
							 // A server "erro" is only logged, and the freshly constructed Receita
							 // is returned without any fields set here.
							 if (Obj != null && Obj.has("erro")){
								 log("deu erro, exibe a mensagem em algum lugar e manda pra algum outro lugar");
								 log("Erro: "+Obj.get("erro"));

							 } else if (Obj == null) {
								 // Não tem internet para acessar o servidor
								 doCache = true;
							 } else {
								receita.imagemf2 = "N";
								receita.imagemf3 = "N";
								receita.imagemf4 = "N";
								receita.codigo = Obj.getInt("id");
					        	receita.titulo = Obj.getString("nome");
					        	receita.categoria = Obj.getInt("categoria");
					        	
					        	// A missing "porcoes" key gives 0 servings.
					        	if (Obj.has("porcoes")) {
					        		receita.porcoes = Obj.getInt("porcoes");
					        	} else {
					        		receita.porcoes = 0;
					        	}
					        	
					        	// An empty or non-numeric "estrelas" counts as zero stars.
					        	if ((Obj.getString("estrelas") != null) && (!Obj.getString("estrelas").equals(""))) {
					        		receita.rating = (float) Obj.optDouble("estrelas", 0);	            	
					            } else {
					            	receita.rating = 0;
					            }
					        	
					        	receita.tipo = tipo;
					            receita.total_comentarios = Obj.optInt("total_comentada");
					            
					            Utils utils = new Utils();
					            
					            // For 'A', the ingredient array is wrapped as
					            // {"ingredientes":[...]} and passed through addSlashes, so
					            // update() can parse it back under the same key. 'C' keeps the
					            // server string unchanged. Without "ingredientes" but with
					            // "geral", ingredients become empty, which update() shows by
					            // hiding the ingredients header.
					            if (tipo == 'A') {
					            	receita.ingredientes = utils.addSlashes("{\"ingredientes\":"+Obj.getJSONArray("ingredientes").toString()+"}");
					            	
					            } else if (Obj.has("ingredientes") && (tipo == 'C')) {
						        	receita.ingredientes = Obj.getString("ingredientes");
						            
					            } else if (!Obj.has("ingredientes") && Obj.has("geral")) {
					            	receita.ingredientes = "";
					            }
					            
					            // Same rule for the steps: 'A' wraps the "modo" array, 'C' takes
					            // the "modo" text, and otherwise the "geral" text is used when
					            // present.
					            if (tipo == 'A') {
					            	receita.preparo = utils.addSlashes("{\"modo\":"+Obj.getJSONArray("modo").toString()+"}");
					            } else if (Obj.has("modo") && (tipo == 'C')) {
						        	receita.preparo = Obj.getString("modo");
					            } else if (Obj.has("geral")) {
						        	receita.preparo = Obj.getString("geral");
					            }
								 
							 }
						 
						 } catch (JSONException je) {
						    	// Parse errors are only logged, so the Receita is still returned
						    	// with whatever fields were filled before the failure.
						    	Log.e(TAG, "Erro: "+Arrays.toString(je.getStackTrace()));
						 }						
						
					} else { // Não está conectado, tentar pegar a receita do banco.
						// Offline, and the first database read failed, so only the cache is left.
						receita = null;
						doCache = true;
					}
						
					if (doCache) {
						// Tentar pegar do cache (banco)
						try {
							
							// The extra true argument selects the cache read.
							receita = dao.pegaReceita(id, tipo, true);
							
						} catch (Exception ee) {
							Log.v(TAG, "Não foi possível obter a receita de nenhuma forma: "+ee.getMessage());
						}	
					}
					
				}
			}
			// The task's own DAO is closed before the result is returned.
			dao.close();
			
			return receita;
		}
		
		@Override
		protected void onPostExecute(Receita receita) {
			
			// A null result draws nothing.
			if (receita != null) {
				try {
					update(receita);
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Closed also when nothing came back or update() stopped on bad data.
			if (progresso != null) {
				progresso.fechar();
			}
		}
    }

	/**
	 * Runs on the main thread from onPostExecute. It shows the ad block when the preferences allow
	 * it, then fills the title, the ingredient table and the preparation text. A JSONException
	 * from a malformed 'A' payload stops drawing midway and is caught by the caller.
	 */
	private void update(Receita receita) throws JSONException {
		
		// The ad appears only when "mostrarPublicidadeLoading" is true and a sponsor image URL is
		// stored. The ad unit is picked from Menu.adUnits by the recipe category and the
		// "modocozinha" position.
		if (pref.getBoolean("mostrarPublicidadeLoading", false)) {

			if (pref.getString("urlImagemPatrocionioModoCozinha", null) != null) {
		
				// Se for para mostrar a publicidade
				if (receita != null) {
			        adView.setVisibility(View.VISIBLE);
					AdUnit adUnit = null;
		
					List<AdUnit> posicao = AdUnitList.getAdUnitByCategoria(Menu.adUnits, receita.categoria);
						
					adUnit = AdUnit.getAdUnit(posicao, "modocozinha");
					
					Ads.setAd(adUnit, adView, this);
						
				}
			}
		}
			
		if ((receita != null) && (receita.ingredientes != null)) {
			TextView receitaTitulo = (TextView) findViewById(R.id.modocozinha_txtTitulo);
			receitaTitulo.setText(receita.titulo);
			// Each load redraws the rows, so a resume does not repeat them.
			((TableLayout) findViewById(R.id.modocozinha_tabela)).removeAllViews();
			
			// The 'A' layout is {"ingredientes":[{"nome":..., "item":[...]}]}. Groups named
			// "Principal" get no title row: groups Principal with two items and Molho with one
			// give the rows item, item, Molho, item.
			if (tipo == 'A') {
				JSONObject jObj = new JSONObject(receita.ingredientes);
				JSONArray arrIngs = jObj.getJSONArray("ingredientes");
				for (int l1 = 0; l1 < arrIngs.length(); l1++) {
					JSONObject objMain = arrIngs.getJSONObject(l1);
					
					String tituloGrp = objMain.getString("nome");
					
					if (!tituloGrp.equals("Principal")) {
						addLinhaTitulo(tituloGrp);
					}
					
					JSONArray itens = objMain.getJSONArray("item");
					
					for (int l2 = 0; l2 < itens.length(); l2++) {
						addLinha(itens.getString(l2));
					}
					
				}
				
			} else if (receita.ingredientes.equals("")){
				
				TextView textvIngred = (TextView) findViewById(R.id.modocozinha_textvIngredientes);
				textvIngred.setVisibility(View.INVISIBLE);
				
				View viewBarra = findViewById(R.id.modocozinha_viewBarra);
				viewBarra.setVisibility(View.INVISIBLE);
				
			} else {
				
				// Rows are split on CRLF only, so "ovo\r\nleite" gives two rows, while lines
				// separated by a bare \n stay in one row.
				String[] ingredientes = receita.ingredientes.split("\\r\\n");
				
				for (int i = 0; i < ingredientes.length; i++){
					addLinha(ingredientes[i]);
				}
			}
			
			TextView receitaPrepTxt = (TextView) findViewById(R.id.modocozinha_txtModoPreparo);
			
			String strpreparo = "";
			
			// Builds HTML from the step groups. Each group not named "Principal" gets a bold
			// italic title, preceded by <br> unless it is the first group. For example, Principal
			// "Mix." followed by Molho "Stir." gives "Mix.<br><i><b>Molho</b></i><br>Stir.".
			if (tipo == 'A') {
				
				JSONObject jObj = new JSONObject(receita.preparo);
				JSONArray arrModos = jObj.getJSONArray("modo");
				for (int l1 = 0; l1 < arrModos.length(); l1++) {
					JSONObject objMain = arrModos.getJSONObject(l1);
					
					String tituloGrp = objMain.getString("nome");
					
					if (!tituloGrp.equals("Principal")) {
						if (l1 > 0) { strpreparo += "<br>"; }
						strpreparo += "<i><b>"+tituloGrp+"</b></i><br>";
					}
					strpreparo += objMain.getString("passo");
				}
				
			} else {
				strpreparo = receita.preparo;
			}
			
			receitaPrepTxt.setTextSize(20);
			// CRLF is turned into <br> before Html.fromHtml, because HTML rendering treats raw
			// line breaks as plain spaces.
			receitaPrepTxt.setText(Html.fromHtml(strpreparo.replaceAll("\\r\\n", "<br>")));
			
		}
		
		if (progresso!= null) {
			progresso.fechar();
		}
	}
	
	/**
	 * Adds a group title row: bold italic at 22, against 20 for the ingredient rows added by
	 * addLinha.
	 */
	public void addLinhaTitulo(String texto) {
		TableLayout tabela = (TableLayout) findViewById(R.id.modocozinha_tabela);
		
		TableRow linha = new TableRow(this);
		TextView cel = new TextView(this);
		// definição do texto da celula
		cel.setText(texto);
		cel.setTypeface(null, Typeface.BOLD_ITALIC);
		cel.setTextSize(22);
		
		// contrução da celula
		TableRow.LayoutParams cell1pars = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		cell1pars.gravity = Gravity.LEFT;
		// Spans two columns, so the title row is not squeezed into the width of a single
		// ingredient cell.
		cell1pars.span = 2;
		cel.setLayoutParams(cell1pars);
		linha.addView(cel);

		tabela.addView(linha, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Adds one ingredient row; update() clears the table before the first.
	 */
	public void addLinha(String texto) {
		TableLayout tabela = (TableLayout) findViewById(R.id.modocozinha_tabela);
		
		TableRow linha = new TableRow(this);
		TextView cel = new TextView(this);
		// definição do texto da celula
		cel.setTextSize(20);
		cel.setText(texto);

		// contrução da celula
		TableRow.LayoutParams cell1pars = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		cell1pars.gravity = Gravity.LEFT;
		cel.setLayoutParams(cell1pars);
		linha.addView(cel);

		tabela.addView(linha, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
	}
	
	
}
