/*
 * One cached search row: its id, the url, the stored result text and the save timestamp.
 */
package br.com.ixderel.persistencia;

public class CacheBusca {

    public int id;
    public String url;
    public String busca;
	public String data;
    
    public CacheBusca() {
    
	}

}
