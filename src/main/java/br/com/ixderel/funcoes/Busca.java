/*
 * Runs paged recipe searches against the API and keeps the JSON reply for the current page.
 * Setters fill the filter fields and setTipo or seta_url pick the endpoint. Each proxima_pagina
 * call then advances the page, rebuilds the query with gera_url and fetches it through
 * pega_pagina. pega_pagina reads the local search cache when it holds the URL, and falls back to
 * it when the network fails. It records the last page number from the reply, so later calls stop
 * there.
 */
package br.com.ixderel.funcoes;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import br.com.ixderel.persistencia.CacheBusca;
import br.com.ixderel.persistencia.CacheBuscaDao;

import org.json.JSONException;
import org.json.JSONObject;

public class Busca {

    /**
     * Classe de busca nos arquivos de pesquisa.
     *
     */

    private String busca="";
    private String categoria="";
    private String refeicao = "";
    private String cozinha="";
    private String selo="";
    private String img="";
    private int pagina=0;
    private int por_pagina=30;
    /**
     * Stays 0 until a reply is accepted; only then does proxima_pagina stop at the limit.
     */
    private int ultima_pagina=0;
    private Boolean foto=false;
    private String in="";
    private  boolean video=false;
    private static String TAG = "BUSCA";

    private JSONObject arr_resultado;
    /**
     * 'A' selects the default endpoint and 'C' the other. gera_url adds the meal, cuisine, seal,
     * in and video filters only for 'A'.
     */
    private char tipo;

    private String uri_busca;
    private String url_api;

    private Uri.Builder uri_builder;

    /**
     * url_api is set before setTipo because setTipo builds uri_busca from it; the default endpoint
     * is busca.php.
     */
    public Busca(String url_api){
        this.url_api = url_api;
        this.setTipo('A');
    }

    /**
     * With pagina 0, the first call always fetches page 1. After that it refuses to go past
     * ultima_pagina: for example, pagina 3 with ultima_pagina 3 returns false without a request. A
     * JSONException from the reply is caught and reported as false.
     */
    public boolean proxima_pagina(Context c){
        if(pagina!=0) {
            if (pagina + 1 > ultima_pagina) {
                return false;
            }
        }
        // The counter moves before the request, so getPagina shows the page asked for even when
        // the fetch then fails.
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
     * Needs gera_url to have run first, since it reads uri_builder. A null context returns false
     * with nothing fetched.
     */
    public boolean pega_pagina(Context context) throws JSONException {

        if (context!=null) {
            VerificaInternet vi = new VerificaInternet(context);
            Json json = new Json(context);
            CacheBuscaDao cacheDao = new CacheBuscaDao(context);
            CacheBusca cache = new CacheBusca();

            this.log("pega pagina " + uri_builder.build().toString());

            String cacheJson = "";
            boolean pegouCache = false;
            if (vi.estaConectado()) {
                // When verificaCadastrado reports the URL while online, the cache is read below
                // instead of the network.
                if (cacheDao.verificaCadastrado(uri_builder.build().toString())) {
                    pegouCache = true;
                } else {
                    try {
                        Log.i(TAG,"[BUSCAURL]: "+uri_builder.build().toString());
                        json.pegarJson(uri_builder.build().toString());
                        this.arr_resultado = json.retornaJsonObject();

                        //Salva em cache o resultado da busca
                        cache.url = uri_builder.build().toString();
                        cache.busca = arr_resultado.toString();

                        if(!cacheDao.salva(cache)){
                            Log.e(TAG, "*** Erro ao salvar o cache da busca");
                        }
                        Log.i(TAG, "[BUSCA] - Pegou da internet");
                    }catch (Exception ex){
                        Log.e(TAG,"Erro ao obter resultados da internet: "+ex.getMessage());
                        // A network or parsing failure falls through to the cache read below.
                        pegouCache = true;
                    }

                }

                if (pegouCache) {
                    try {
                        cacheJson = cacheDao.pegarResultado(uri_builder.build().toString());
                        arr_resultado = new JSONObject(cacheJson);
                        Log.i(TAG, "[BUSCA] - Pegou do Cache");
                    }catch (Exception ex){
                        Log.e(TAG,"Erro ao pegar resultado do cache.");
                    }
                }
            } else if (cacheDao.verificaCadastrado(uri_builder.build().toString(), true)) {
                cacheJson = cacheDao.pegarResultado(uri_builder.build().toString());
                arr_resultado = new JSONObject(cacheJson);
                Log.i(TAG, "[BUSCA] - Pegou do Cache (desprezando validade)");
            } else {
                Log.e(TAG, "Sem conexão e cache para esta busca");
            }

            // A reply is accepted only when its p equals the requested page. For example, with
            // pagina 2 and p "2", an n of "5" becomes ultima_pagina. A result left over from an
            // earlier page fails this check because pagina has already advanced.
            if (this.arr_resultado != null) {
                String pag = arr_resultado.getString("p");
                String numero_registros = "" + pagina;
                if (pag.equals(numero_registros)) {
                    ultima_pagina = Integer.parseInt(arr_resultado.getString("n"));
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Rebuilds the query from scratch on every call. For example, busca "bolo" on page 1 gives
     * busca.php?busca=bolo&pagina=1&por_pagina=30. The string filters must be non-null, since
     * empty ones are skipped by their length.
     */
    public void gera_url(){
        this.uri_builder = new Uri.Builder();
        this.uri_builder = Uri.parse(this.uri_busca).buildUpon();

        if(this.busca.length()>0) {
            this.uri_builder.appendQueryParameter("busca", this.busca);
        }
        if(this.categoria.length()>0) {
            this.uri_builder.appendQueryParameter("categoria", this.categoria);
        }
        if(this.foto){
            // foto and video are sent as keys with empty values.
            this.uri_builder.appendQueryParameter("foto", "");
        }
        if(this.tipo == 'A') {
            if (this.refeicao.length() > 0) {
                this.uri_builder.appendQueryParameter("refeicao", this.refeicao);
            }
            if (this.cozinha.length() > 0) {
                this.uri_builder.appendQueryParameter("cozinha", this.cozinha);
            }
            if (this.selo.length() > 0) {
                this.uri_builder.appendQueryParameter("selo", this.selo);
            }
            if (this.in.length() > 0){
                this.uri_builder.appendQueryParameter("in", this.in);
            }
            if (this.video){
                this.uri_builder.appendQueryParameter("video", "");
            }
        }
        this.uri_builder.appendQueryParameter("pagina", ""+this.pagina);
        this.uri_builder.appendQueryParameter("por_pagina", ""+this.por_pagina);
    }

    /**
     * A path starting with busca-cooknauta.php switches tipo to 'C'. setTipo runs first, and then
     * uri_busca is replaced by url_api plus the given path. Any other path leaves tipo unchanged.
     */
    public void seta_url(String busca){
        if(busca.indexOf("busca-cooknauta.php")==0){
            this.setTipo('C');
        }
        this.uri_busca = this.url_api+busca;
    }

    public String getBusca() {
        return busca;
    }

    public void setBusca(String busca) {
        this.busca = busca.trim();
    }

    public String getCategoria() {
        return categoria;
    }

    public void setCategoria(String categoria) {
        this.categoria = categoria;
    }

    public String getRefeicao() {
        return refeicao;
    }

    public void setRefeicao(String refeicao) {
        this.refeicao = refeicao;
    }

    public String getCozinha() {
        return cozinha;
    }

    public void setCozinha(String cozinha) {
        this.cozinha = cozinha;
    }

    public String getSelo() {
        return selo;
    }

    public void setSelo(String selo) {
        this.selo = selo;
    }

    public int getPagina() {
        return pagina;
    }

    public void setPagina(int pagina) {
        this.pagina = pagina;
    }


    public Boolean getFoto() {
        return foto;
    }

    public void setFoto(Boolean foto) {
        this.foto = foto;
    }

    public String getIn() {
        return in;
    }

    public void setIn(String in) {
        this.in = in;
    }
    
    public char getTipo(){
        return this.tipo;
    }

    public String getImg(){
        return this.img;
    }

    public void setImg(String img){
        this.img = img;
    }

    /**
     * Any value except 'C' is stored as 'A'. It also resets uri_busca, so calling it after
     * seta_url discards that path.
     */
    public void setTipo(char tipo) {
        String adendo = "busca.php";
        char nt = 'A';
        if(tipo=='C') {
            adendo = "busca-cooknauta.php";
            nt = tipo;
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

    public int getCategoriaByUrl(){
        int categoria = 0;

        return categoria;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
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

    /**
     * Returns "i" for 'C' searches and "r" for all others.
     */
    public String pegaIndiceImagem() {
        String indice = "r";
        if (this.getTipo()=='C') {
            indice = "i";
        }
        return indice;
    }

}
