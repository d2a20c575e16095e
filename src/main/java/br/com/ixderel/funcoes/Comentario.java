/*
 * Pages through the comments of a recipe or a technique video from the API. The constructor picks
 * the endpoint from tipo. Each proxima_pagina call advances the page, rebuilds the query and
 * fetches it, keeping the last reply and the total page count from its tp field.
 */
package br.com.ixderel.funcoes;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Comentario {

    /**
     * Busca paginada dos comentários de receitas e vídeos de técnica.
     *
     */

    private String id;
    private int pagina=0;
    private int por_pagina=30;
    private String url_api;
    private String uri_busca;
    private Uri.Builder uri_builder;
    private char tipo;
    private int ultima_pagina=0;
    private JSONObject arr_resultado;

    /**
     * setTipo runs last because it builds uri_busca from url_api.
     */
    public Comentario(String url_api,String id,char tipo){
        this.id = "";
        this.url_api = url_api;
        this.id = id;
        this.setTipo(tipo);
    }

    /**
     * The first call fetches page 1, and later calls stop once pagina reaches ultima_pagina. A
     * JSONException is reported as false.
     */
    public boolean proxima_pagina(Context c){
        if(pagina!=0) {
            if (pagina + 1 > ultima_pagina) {
                return false;
            }
        }
        pagina++;
        this.gera_url();
        try {
            return this.pega_pagina(c);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Has no cache, and gera_url must have run first. A reply counts only when its p matches
     * pagina: for example, page 2 with p "2" and tp "4" sets ultima_pagina to 4.
     */
    public boolean pega_pagina(Context c) throws JSONException {
        Json json = new Json(c);
        this.log("pega pagina "+uri_builder.build().toString());

        json.pegarJson(uri_builder.build().toString());
        this.arr_resultado = json.retornaJsonObject();
        if(this.arr_resultado!=null) {
            String pag = arr_resultado.getString("p");
            String numero_registros = "" + pagina;
            if (pag.equals(numero_registros)) {
                ultima_pagina = Integer.parseInt(arr_resultado.getString("tp"));
                return true;
            }
        }
        return false;
    }

    public void gera_url(){
        this.uri_builder = new Uri.Builder();
        this.uri_builder = Uri.parse(this.uri_busca).buildUpon();

        // For example, id 10 on page 1 gives receita-comentario.php?id=10&pagina=1&por_pagina=30.
        this.uri_builder.appendQueryParameter("id", ""+this.id);
        this.uri_builder.appendQueryParameter("pagina", ""+this.pagina);
        this.uri_builder.appendQueryParameter("por_pagina", ""+this.por_pagina);
    }

    public int getPagina() {
        return pagina;
    }

    public void setPagina(int pagina) {
        this.pagina = pagina;
    }

    public char getTipo() {
        return tipo;
    }

    /**
     * 'C' and 'V' both select the video endpoint and are stored as 'V'; any other value becomes
     * 'A'.
     */
    public void setTipo(char tipo) {
        String adendo = "receita-comentario.php";
        char nt = 'A';
        if(tipo=='C' || tipo =='V') {
            adendo = "video-tecnica-comentario.php";
            nt = 'V';
        }
        this.uri_busca = this.url_api+adendo;
        this.tipo = nt;
    }

    public void log(String msg){
        Log.i("ixderel", msg);
    }

    public JSONObject getArr_resultado(){
        return this.arr_resultado;
    }

    public int getPor_pagina() {
        return por_pagina;
    }

    public void setPor_pagina(int por_pagina) {
        this.por_pagina = por_pagina;
    }

    public int getUltima_pagina() {
        return ultima_pagina;
    }

    public void setUltima_pagina(int ultima_pagina) {
        this.ultima_pagina = ultima_pagina;
    }
}
