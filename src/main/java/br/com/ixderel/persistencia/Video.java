package br.com.ixderel.persistencia;

import java.io.Serializable;

public class Video implements Serializable{
	public int codigo;
	public String titulo;
	public String imagem;
	public String resenha;
	public String urlYoutube;
	public String urlCurta;
	public float rating;
	public int totalComentada;
	
	public void validaCampos() throws Exception{
		if(this.titulo == null || this.titulo.equals(""))
			throw new Exception("O título está vazio");
		if(this.codigo < 1)
			throw new Exception("Código de vídeo inválido");
		// Negative rating and totalComentada are clamped to 0 instead of rejected.
		if(this.rating < 0)
			this.rating = 0;
		if(this.totalComentada < 0)
			this.totalComentada = 0;
		if(this.urlYoutube == null || this.urlYoutube.equals(""))
			throw new Exception("A url do youtube é inválida");
	}
	
	/**
	 * Pega o código do vídeo do Youtube através de uma url passada como parâmetro
	 * @param url
	 * @return id
	 */
	public static String getYoutubeVideoId(String url){
		return (url != null ? url.replaceAll(".*/([^&]+)(&.*)?","$1") : null);
	}
}
