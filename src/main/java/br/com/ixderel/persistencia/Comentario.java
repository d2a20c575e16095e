/*
 * Plain field holder for a rated comment with title, date string and signature text.
 */
package br.com.ixderel.persistencia;

public class Comentario {
   
    public float nota;
    public String comentario;
	public String titulo;
	public String data;
	public String assinatura;
    
    public Comentario() {
    
	}

}
