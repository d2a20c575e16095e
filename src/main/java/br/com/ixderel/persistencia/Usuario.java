/*
 * Holds a user's sign-up and session fields. validar throws an Exception with a Portuguese message
 * for the first rule broken, checking in this order: name, surname, e-mail, password, birth date,
 * sex and the two S/N flags.
 */
package br.com.ixderel.persistencia;

import java.util.Calendar;

public class Usuario {
	public String login;
	public String nome;
	public String sobrenome;
	public String email;
	public String senha;
	public String confirmarSenha;
	public String id_sessao;
	public String dtNascimento;
	public char sexo;
	public char aceitoNews;
	public char aceitoTermo;
	public String idfb;
	public String gender;
	public String verified;
	
	
	public void validar() throws Exception{
		Calendar cal = Calendar.getInstance();
		// Builds today's date as dd/MM/yyyy. MONTH is zero-based, so +1 makes the third month 03,
		// and %02d pads day 5 to 05.
		String diaAtual = String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)) + "/" + String.format("%02d",(cal.get(Calendar.MONTH) + 1)) + "/" + String.valueOf(cal.get(Calendar.YEAR));
		
		if(this.nome == null || this.nome.equals(""))
			throw new Exception("Preencha o campo nome");
		if(this.sobrenome == null || this.sobrenome.equals(""))
			throw new Exception("Preencha o sobrenome");
		if(this.email == null || !this.email.matches("^([0-9a-zA-Z]([-.\\w]*[0-9a-zA-Z])*@([0-9a-zA-Z][-\\w]*[0-9a-zA-Z]\\.)+[a-zA-Z]{2,9})$"))
			throw new Exception("É necessário informar um e-mail válido");
		
		// The password must be 4 to 8 characters long. A null confirmarSenha skips the equality
		// check, so only a non-null confirmation is compared.
		if(this.senha == null || (this.senha.length() < 4 || this.senha.length() > 8))
			throw new Exception("A senha deve ter entre 4 e 8 caracteres");
		else if(this.senha != null && (this.confirmarSenha != null && !this.senha.equals(this.confirmarSenha)))
			throw new Exception("A senhas não conferem");

		// A birth date equal to today's text counts as missing. The comparison is plain string
		// equality, so only a value in the same dd/MM/yyyy form matches.
		if(this.dtNascimento == null || this.dtNascimento.equals("") || this.dtNascimento.equals(diaAtual))
			throw new Exception("É necessário informar a data de nascimento.");
		else if(this.sexo != 'M' && this.sexo != 'F')
			throw new Exception("Sexo inválido");
		if(this.sexo != 'M' && this.sexo != 'F')
			throw new Exception("Sexo inválido");
		if(this.aceitoTermo != 'S' && this.aceitoTermo != 'N')
			throw new Exception("As opções válidas são S/N");
		if(this.aceitoNews != 'S' && this.aceitoNews != 'N')
			throw new Exception("As opções válidas são S/N");
	}
}
