/*
 * Shows the splash layout while a background thread prepares startup data, then opens Home.
 * onCreate sets a fullscreen window, creates the local database, checks Google Play Services and
 * defaults the notification preference, then starts IntentLauncher. That thread first resets the
 * advertising preferences in "ixderel" to fixed defaults. When connected, it overwrites them from
 * several API endpoints, prefetches images and stores featured recipes in arr_destaques. If
 * offline or the featured fetch fails, it loads the bundled destaques resource instead; it then
 * updates launch counters and starts Home with the featured array as a string extra.
 */
package br.com.ixderel.receitas;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import br.com.ixderel.funcoes.ImageLoader;
import br.com.ixderel.funcoes.Json;
import br.com.ixderel.funcoes.PegaUrlImagem;
import br.com.ixderel.funcoes.VerificaInternet;
import br.com.ixderel.persistencia.SQLiteHelper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends BaseActivity{
	
	private static String TAG = "SPLASHSCREEN";
	/**
	 * Starts as an empty array; it is filled by the featured fetch or the bundled fallback and
	 * then sent to Home as text.
	 */
	private JSONArray arr_destaques = new JSONArray();
	
	/** Na criação da activity.*/
    @Override
    public void onCreate(Bundle icicle) {
    	
    		super.onCreate(icicle);
    		// Define o contexto da aplicação.
    		context = getApplicationContext();
	        //remove title
	        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        //remove notification bar
	        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        // The title feature and fullscreen flag are set before this call, because Android
	        // requires requestWindowFeature to come before setContentView.
	        setContentView(R.layout.capa);
	        
	        //Cria a base de dados caso ela não exista.
	        SQLiteHelper dbHelper = new SQLiteHelper(this);
	        
	        // A failure to create the database is only printed, and startup continues.
	        try{
	        	dbHelper.createDataBase();
	        }catch(IOException ioe){
	        	ioe.printStackTrace();
	        }
	        
	        //Obtém a uri.
	        getIntent().getData();
	
	        // Check device for Play Services APK.
	        if (checkPlayServices()) {
	        	//Configura a preferencia de notificações como ativada
	        	SharedPreferences prefs = getSharedPreferences("ixderel", Context.MODE_PRIVATE);
	        	// The notification preference is set to true only when it is absent, so a value
	        	// already chosen is kept; this runs only after the Play Services check passes.
	        	if(!prefs.contains("receber_notificacoes")){
	        		SharedPreferences.Editor editor = prefs.edit();
	        		editor.putBoolean("receber_notificacoes", true);
	        		editor.apply();
	        	}

	        } else {
	            Log.i(TAG, "No valid Google Play Services APK found.");
	        }
	
	        //Inicia a thread que vai chamar a próxima tela.
	        new IntentLauncher().start();

    }
    
    /**
     * Controla a criação da splash screen.
     * */
	private class IntentLauncher extends Thread {
		
        /**
         * Carrega as configurações e os destaques e abre a
         * tela inicial.
         * */
        @Override
        public void run() {

        	// Set to 1 when the bundled featured list must be loaded: when offline, when the
        	// featured array is null or empty, or when fetching it throws.
        	int carregaDestaque = 0;
        	
        	VerificaInternet inet = new VerificaInternet(SplashScreen.this);
        	
        	SharedPreferences prefs = getSharedPreferences("ixderel", Context.MODE_PRIVATE);
    		// Every advertising key is reset here before any fetch, so values from an earlier
    		// launch are not kept when a fetch below fails or the device is offline.
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putBoolean("mostrarPublicidadeBanner", false);
    		editor.putBoolean("mostrarPublicidadeLoading", false);
    		editor.putBoolean("mostrarPublicidadeArroba", true);
    		editor.putBoolean("mostrarPublicidadeArrobaRec", false);
    		editor.putString("urlImagemPatrocinio", "");
    		editor.putString("linkPatrocinio", "");
    		editor.putString("urlImagemPublicidadeLoading", "");
    		editor.putString("LinkPublicidadeLoading", "");
    		editor.putString("urlImagemPatrocionioCategorias", "");
    		editor.putString("linkPatrocionioCategorias", "");
    		editor.putString("urlImagemPatrocionioReceitas", "");
    		editor.putString("linkPatrocionioReceitas", "");
    		editor.putString("urlImagemPatrocionioModoCozinha", "");
    		editor.putString("linkPatrocionioModoCozinha", "");
    		editor.putString("urlVideoTutorial", "http://www.youtube.com/watch?v=OAUH0mBu3UM");
    		
    		editor.apply();

    		//Caso esteja conectado.
    		if(inet.estaConectado()){
    			Json json;
    			ImageLoader imgLoader = new ImageLoader(SplashScreen.this);
    			
    			//Instância o jSON.
    			json = new Json(SplashScreen.this);
    			
    			String url = getString(R.string.url_api) + "destaque.php";
    			
    			//pega o json de receita.
    			try{
    				json.pegarJson(url);
    				
					arr_destaques = json.retornaJsonArray("receita","1");
    				
    				if(arr_destaques == null || arr_destaques.length() <= 0){
    					carregaDestaque = 1;
    				}else{
    					// Each featured item's img is turned into a URL by PegaUrlImagem.Pega with
    					// size "f9" and skin 'S' and passed to ImageLoader.getBitmap; the returned
    					// bitmap is not kept here.
    					int indexColuna = 0;
    					while (arr_destaques != null && indexColuna < arr_destaques.length()) {
    							//pega o objeto json
    							JSONObject retobj = arr_destaques.getJSONObject(indexColuna);
    							
    							//Obtem a url da imagem.
    							String imagemReceita = String.valueOf(retobj.getString("img"));
    							String tamanho = "f9";
    							char skin = 'S';
    							String url_web = PegaUrlImagem.Pega(imagemReceita, skin , tamanho, SplashScreen.this);
    							imgLoader.getBitmap(url_web);
    							
    							indexColuna++;
    						}
    					}
    			}catch (Exception ex) {
    				// Any exception in the featured fetch or loop, such as a JSONException for an
    				// item without img, switches to the bundled list.
    				Log.e(TAG, "Erro ao obter os destaques");
    				carregaDestaque = 1;
    			}
    			
    			String urlPublicidade = getString(R.string.url_api) + "publicidade03.php?fgfgfg";
    			
    			try{
    				//Obtém as configurações de publicidade.
    				json.pegarJson(urlPublicidade);
    				
    				JSONObject jsonWeb;
    				jsonWeb = json.retornaJsonObject();
    				
    	    			// Settings are applied only when both banner and patrocinio exist; a
    	    			// response of any other shape leaves the defaults written above.
    	    			if(jsonWeb != null && jsonWeb.has("banner") && jsonWeb.has("patrocinio")){
    	    				//Obtem a url da imagem.
    	    				imgLoader.getBitmap(jsonWeb.getString("imagem_loading"), true);
    	    				
   	    					SharedPreferences.Editor editPublicidade = prefs.edit();
   	    					// "S" maps to true and any other value to false: banner "S" turns on
   	    					// the banner adapter in ResultadoVideo, while "N" leaves it off.
   	    					editPublicidade.putBoolean("mostrarPublicidadeBanner", (jsonWeb.getString("banner").equals("S") ? true : false));
   	    					editPublicidade.putBoolean("mostrarPublicidadeLoading", (jsonWeb.getString("patrocinio").equals("S") ? true : false));
   	    					
   	    					editPublicidade.putString("urlImagemPatrocinio", jsonWeb.getString("imagem_patrocionio"));
   	    					editPublicidade.putString("linkPatrocinio", jsonWeb.getString("link_patrocinio"));
   	    					editPublicidade.putString("urlImagemPublicidadeLoading", jsonWeb.getString("imagem_loading"));
   	    					editPublicidade.putString("LinkPublicidadeLoading", jsonWeb.getString("link_loading"));
   	    					editPublicidade.putString("urlImagemPatrocionioCategorias", jsonWeb.getString("imagem_patrocinio_categorias"));
   	    					editPublicidade.putString("linkPatrocionioCategorias", jsonWeb.getString("link_patrocinio_categorias"));
   	    	    			editPublicidade.putString("urlImagemPatrocionioReceitas", jsonWeb.getString("imagem_patrocinio_receita"));
   	    	    			editPublicidade.putString("linkPatrocionioReceitas", jsonWeb.getString("link_patrocinio_receita"));
   	    	    			editPublicidade.putString("urlImagemPatrocionioModoCozinha", jsonWeb.getString("imagem_patrocinio_modo_cozinha"));
   	    	    			editPublicidade.putString("linkPatrocionioModoCozinha", jsonWeb.getString("link_patrocinio_modo_cozinha"));
   	    	    			editPublicidade.putString("target", jsonWeb.getString("target"));

   	    					// All these puts are saved together here; if a getString above throws
   	    					// for a missing key, apply is never reached and none of them are
   	    					// stored.
   	    					editPublicidade.apply();
   							
   							//Carrega a imagem do patrocinio.
   	    					imgLoader.getBitmap(jsonWeb.getString("imagem_patrocionio"), true);
   	    					imgLoader.getBitmap(jsonWeb.getString("imagem_patrocinio_categorias"), true);
   	    	    			imgLoader.getBitmap(jsonWeb.getString("imagem_patrocinio_receita"), true);
   	    	    			imgLoader.getBitmap(jsonWeb.getString("imagem_patrocinio_modo_cozinha"), true);
   	    				}
    				
    			}catch(JSONException ex){
    				Log.e(TAG, "Erro ao obter informações de publicidade: " + ex.getMessage());
    			}
    			
    			// apply updates the in-memory preferences at once, so the check below sees the
    			// mostrarPublicidadeLoading value just set from the ad configuration, or the false
    			// default.
    			try{
	    			//Obtém a imagem de loading quando não há publicidade loading
	    			if(!prefs.getBoolean("mostrarPublicidadeLoading", false)){
	    				//Pega o endereço do json.
	    				url = getString(R.string.url_api) + "imagem-loading.php";
	    				
	    				//Obtém as configurações de loading.
	    				json.pegarJson(url);
	    				
	    				JSONObject jsonObj;
	    				jsonObj = json.retornaJsonObject();
	    				
	    					// urlImagemLoading is written only when the response has
	    					// imagem_loading; otherwise any value from an earlier launch stays.
	    					if(jsonObj != null && jsonObj.has("imagem_loading")){
	    						//Obtem a url da imagem.
	    						imgLoader.getBitmap(jsonObj.getString("imagem_loading"), true);
	    						
	    						SharedPreferences.Editor editpreferencias = prefs.edit();
	    						editpreferencias.putString("urlImagemLoading", jsonObj.getString("imagem_loading"));
	    						
	    						editpreferencias.apply();
	    					}
	    				
	    			}
    			
    			}catch(JSONException ex){
    				Log.e(TAG, "Erro ao obter informações de loading: " + ex.getMessage());
    			}
    			
    			try{

	    			//Pega o endereço do json.
					url = getString(R.string.url_api) + "categoria.php";
					
					//Obtém as configurações de publicidade.
	    			json.pegarJson(url);

					JSONObject jsonObj;
					jsonObj = json.retornaJsonObject();
					
					// A null response removes both sponsorship keys; a response without
					// publicidade throws a JSONException that is only printed, leaving both keys
					// as they were.
					if(jsonObj != null){
						
						//Obtém a publicidade das categorias.
						JSONObject publicidade = jsonObj.getJSONObject("publicidade");

						// The whole sponsorship object is stored as JSON text alongside its
						// descricao.
						String jsonInfo = publicidade.toString();
						Log.i(TAG, "JSONINF: " + jsonInfo);
						Log.i(TAG, "JSONINF: " + publicidade.get("descricao"));
						
						SharedPreferences.Editor editCategoria = prefs.edit();
						editCategoria.putString("jsonPatrocinioDescricao", publicidade.getString("descricao"));
						editCategoria.putString("jsonPatrocinioCategoria", jsonInfo);
						editCategoria.apply();
						
					} else {
						SharedPreferences.Editor editCategoria = prefs.edit();
						editCategoria.remove("jsonPatrocinioDescricao");
						editCategoria.remove("jsonPatrocinioCategoria");
						editCategoria.apply();
					}
				
				}catch(JSONException ex){
					ex.printStackTrace();
				}
    			
    			//Pega o endereço do json.
				url = getString(R.string.url_api) + "video-tutorial.php";
				
				try{
	    			//Obtém a url do vídeo de ajuda.
	    			json.pegarJson(url);
					JSONObject obj_notificacao = json.retornaJsonObject();
					
					// Only a response with url replaces the default tutorial URL written at the
					// start of run.
					if(obj_notificacao != null && obj_notificacao.has("url")){
			    		SharedPreferences.Editor editMensagem = prefs.edit();
			    		editMensagem.putString("urlVideoTutorial", obj_notificacao.getString("url"));
			    		
			    		editMensagem.apply();
					}
				}catch(JSONException ex){
					Log.e(TAG, "Erro ao obter a url do vídeo de ajuda.");
				}
				
				try{
		            // The ad positions are read as plain text through URL.openStream, not through
		            // Json; every line, the last included, is appended with a trailing newline.
		            StringBuilder builder = new StringBuilder();
		            URL servidor = new URL(getString(R.string.url_api) + "get-dfp-positions.php");
		            InputStream in = servidor.openStream();
		            InputStreamReader reader = new InputStreamReader(in);
		            BufferedReader buffer = new BufferedReader(reader);
		            
		            String linha;
		            while((linha = buffer.readLine()) != null) {
		                builder.append(linha).append('\n');
		            }
		            buffer.close();

		            // An empty response keeps the json already stored in the separate ixderel_ads
		            // file.
		            if(!builder.toString().equals("")){
			    		//Referência para as shared preferences para armazenar informações de publicidade.
			    		SharedPreferences prefsAds = getSharedPreferences("ixderel_ads", Context.MODE_PRIVATE);
			    		SharedPreferences.Editor editAds = prefsAds.edit();
			    		editAds.remove("json");
			    		editAds.putString("json", builder.toString());
			    		editAds.apply();
		            }
		            
		    	} catch (IOException e) {
		    		e.printStackTrace();
		    	}
    			
    		}else{
				// Está desconectado.
				carregaDestaque = 1;
			}
    		
    		// Fallback path: the featured list is parsed from the bundled raw destaques resource.
    		if(carregaDestaque == 1){
    			Json json = new Json(SplashScreen.this);
    			try{
    				// Abre o arquivo JSON.
    				json.pegarJson(getResources().openRawResource(R.raw.destaques));
    				arr_destaques = json.retornaJsonArray();
    				
    				// Holds this thread for 3000 ms before Home starts, keeping the splash on
    				// screen on the fallback path.
    				Thread.sleep(3000);
    			} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    		}	
    		
			//Pega as preferências auxiliares
			SharedPreferences prefs_auxiliar = getApplicationContext().getSharedPreferences("ixderel_auxiliar", MODE_PRIVATE);
			SharedPreferences.Editor editor_auxiliar = prefs_auxiliar.edit();
			
			// qtAberturas counts launches: with no stored value it starts at 0 and is saved as 1;
			// ratingStatus moves from 0 to 1 once, and any other value is left alone.
			int qtAberturas = prefs_auxiliar.getInt("qtAberturas", 0);
			int ratingStatus = prefs_auxiliar.getInt("ratingStatus", 0);
			qtAberturas++;
			if(ratingStatus == 0){
				editor_auxiliar.putInt("ratingStatus", 1);
			}
			editor_auxiliar.putInt("qtAberturas", qtAberturas);
			
			editor_auxiliar.apply(); 
			
			// Home's static publicidadeExibida flag is reset before Home starts for this launch.
			Home.publicidadeExibida = false;
			Intent intent = new Intent(SplashScreen.this, Home.class);
			// The featured array travels to Home as its JSON text in the destaque extra.
			intent.putExtra("destaque", arr_destaques.toString());
			SplashScreen.this.startActivity(intent);
			// finish removes the splash, so Back from Home does not return to it.
			SplashScreen.this.finish();
			
        }
	}

	/**
	 * Método necessário para o resume da aplicação
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Play Services is checked again on every resume, which can bring up the error dialog
		// again.
		checkPlayServices();
	}
	
    /**
     * Metodo para checagem de services
     */
    private boolean checkPlayServices() {
        // Returns true only on SUCCESS. A user-resolvable error shows the Play Services error
        // dialog with request code 2404, and any other error logs and finishes the activity; both
        // failure cases return false.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
            	apiAvailability.getErrorDialog(this, resultCode, 2404).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }
    
    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        // Reads this package's versionCode; a NameNotFoundException is rethrown as an unchecked
        // RuntimeException.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
