/*
 * Fetches full recipe details for a list of recipes in the background and stores them through
 * ReceitaDao so they can be read offline. The constructor starts the task at once. For each recipe
 * not yet stored as type 'A', the task requests receita.php, maps the JSON reply onto a new
 * Receita and saves it. A failure on one recipe is logged, and the loop moves on to the next.
 */
package br.com.ixderel.funcoes;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import br.com.ixderel.persistencia.Receita;
import br.com.ixderel.persistencia.ReceitaDao;
import br.com.ixderel.receitas.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Roda em background e baixa pequenas informações da receita para que o recurso offline
 * possa funcionar.
 */
public class CacheReceita {
    private Context context;
    private ArrayList<Receita> receitas;
    private final static String TAG = "CACHERECEITA";

    /**
     * The list is cast unchecked and read later on a background thread. It must hold only Receita,
     * and it should not change while the task runs.
     */
    public CacheReceita(ArrayList<?> lista,Context context){
        this.context = context;
        this.receitas = (ArrayList<Receita>) lista;

        DownloadJsonReceita downloadJsonReceita = new DownloadJsonReceita();
        downloadJsonReceita.execute();
    }

    private class DownloadJsonReceita extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on the UI thread before doInBackground and only logs.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i(TAG, "[CacheReceita]: Processo Iniciado");
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            ReceitaDao receitaDao = new ReceitaDao(context);

            for(Receita rec : receitas){
                int codigo = rec.codigo;
                // Code 0 and recipes already stored as 'A' are skipped without a request.
                if(codigo!=0 && !receitaDao.verificaExiste(codigo,'A')){
                    //Realiza a chamada na API do Ixderel.
                    VerificaInternet vi = new VerificaInternet(context);
                    // Connectivity is checked per recipe, so a lost connection skips the remaining
                    // recipes without ending the loop.
                    if(vi.estaConectado()) {
                        Receita receita = new Receita();
                        Json j = new Json(context);
                        // The URL is built from the url_api string resource and the recipe code:
                        // for example, code 42 gives receita.php?id=42 under that base.
                        String url = context.getString(R.string.url_api) + "receita.php?id=" + codigo;
                        Log.w(TAG,"[RECURL: "+url+"]");
                        Uri.Builder uri_builder = Uri.parse(url).buildUpon();



                        Log.i(TAG, "[DownloadAPI]: " + uri_builder.build().toString());
                        j.pegarJson(uri_builder.build().toString());

                        JSONObject jsonReceita = null;
                        try {
                            jsonReceita = j.retornaJsonObject();

                            // No reply, or an "erro" key in it, means the recipe is not saved.
                            if (jsonReceita == null || jsonReceita.has("erro")) {
                                Log.v(TAG, "Erro ao obter a receita");
                            } else {
                                // An empty img marks all three sizes as absent. A missing img key
                                // throws JSONException and skips the recipe.
                                if (jsonReceita.get("img").toString().length() == 0) {
                                    receita.imagemf2 = "N";
                                    receita.imagemf3 = "N";
                                    receita.imagemf4 = "N";
                                } else {
                                    // Only the f2 URL is kept on the recipe. Each size is flagged
                                    // N only when its URL is a non-null empty string, so both null
                                    // and non-empty give S.
                                    String url_imagem = PegaUrlImagem.Pega(String.valueOf(jsonReceita.get("img")), 'A', "f2", context);
                                    receita.urlImagem = url_imagem;
                                    Log.i(TAG, "url_imagem: " + url_imagem);
                                    if ( url_imagem != null && url_imagem.length() == 0) {
                                        receita.imagemf2 = "N";
                                    } else {
                                        receita.imagemf2 = "S";
                                    }

                                    url_imagem = PegaUrlImagem.Pega(String.valueOf(jsonReceita.get("img")), 'A', "f3", context);
                                    if ( url_imagem != null && url_imagem.length() == 0) {
                                        receita.imagemf3 = "N";
                                    } else {
                                        receita.imagemf3 = "S";
                                    }

                                    url_imagem = PegaUrlImagem.Pega(String.valueOf(jsonReceita.get("img")), 'A', "f4", context);
                                    if ( url_imagem != null && url_imagem.length() == 0) {
                                        receita.imagemf4 = "N";
                                    } else {
                                        receita.imagemf4 = "S";
                                    }
                                }

                                // id and nome are required and throw JSONException when absent,
                                // while porcoes defaults to 0.
                                receita.codigo = jsonReceita.getInt("id");
                                receita.titulo = jsonReceita.getString("nome");
                                if (jsonReceita.has("porcoes")) {
                                    receita.porcoes = jsonReceita.getInt("porcoes");
                                } else {
                                    receita.porcoes = 0;
                                }

                                // A blank "estrelas" gives rating 0. A non-numeric value throws
                                // NumberFormatException, caught below with JSONException, so only
                                // that recipe is skipped.
                                if (jsonReceita.getString("estrelas") != null && !jsonReceita.getString("estrelas").equals("")) {
                                    receita.rating = Float.parseFloat(jsonReceita.getString("estrelas"));
                                } else {
                                    receita.rating = (float) 0.00;
                                }
                                receita.tipo = 'A';

                                try {
                                    // Any failure reading total_comentada, including a missing
                                    // key, gives 0 instead of skipping the recipe.
                                    receita.total_comentarios = Integer.parseInt(jsonReceita.get("total_comentada").toString());
                                } catch (Exception ex) {
                                    receita.total_comentarios = 0;
                                }

                                Utils u = new Utils();

                                // Each array is wrapped in a one-key object: for example, ["2
                                // ovos"] becomes {"ingredientes":["2 ovos"]}. The result is
                                // escaped by addSlashes before saving, and a missing array skips
                                // the recipe.
                                String ingr = "{\"ingredientes\":" + jsonReceita.getJSONArray("ingredientes").toString() + "}";
                                receita.ingredientes = u.addSlashes(ingr);

                                ingr = "{\"modo\":" + jsonReceita.getJSONArray("modo").toString() + "}";
                                receita.preparo = u.addSlashes(ingr);


                                ingr = "{\"video_tecnica\":" + jsonReceita.getJSONArray("video_tecnica").toString() + "}";
                                receita.video_tecnica_txt = u.addSlashes(ingr);

                                // A save error is caught here, so the loop continues with the next
                                // recipe.
                                try {
                                    if (receitaDao.salva(receita)) {
                                        Log.v(TAG, "[Receita Salva]");
                                    } else {
                                        Log.e(TAG, "[Erro ao salvar a receita]");
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, e.getMessage());
                                }

                            }
                        } catch (JSONException | NumberFormatException e) {
                            Log.e(TAG, "Erro: "+ Arrays.toString(e.getStackTrace()));
                        }
                    }
                }else{
                    Log.v(TAG, "[CacheReceita]: Receita "+"["+codigo+"] já está em cache");
                }
            }

            // The DAO opened at the start is closed after every recipe has been handled.
            receitaDao.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i(TAG, "[CacheReceita]: Processo terminado");
        }
    }
}
