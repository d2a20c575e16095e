package br.com.ixderel.persistencia;

import java.io.Serializable;

/**
 * Serializable plain holder of one record's fields, so it can be passed whole through Java
 * serialization; every field is public and filled by callers, and the empty constructor sets
 * nothing beyond Java defaults.
 */
public class Receita implements Serializable {

    public int id;
    public char livro;
    public char tipo;
    public String titulo;
    public int porcoes;
    public String ingredientes;
    public String preparo;
    public String video;
    public int categoria;
    public float rating;
    public String usuario_livro;   
	public String data;
	public String urlImagem;
	public String video_tecnica;
	public String video_tecnica_txt;
	public String imagemf2;
	public String imagemf3;
	public String imagemf4;
	public int codigo;
	public int total_comentarios;
    
    public Receita() {
    
	}

}
