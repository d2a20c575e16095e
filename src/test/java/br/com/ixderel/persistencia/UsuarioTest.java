/*
 * Tests Usuario.validar field by field. Each case starts from a valid user, breaks one field and
 * expects that field's exception message.
 */
package br.com.ixderel.persistencia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class UsuarioTest {

	@Test
	public void validarRecusaCadaCampoComSuaMensagem() {
		assertNull(erro(valido()));
		Usuario u = valido();
		u.confirmarSenha = null; // not asked for: not compared
		// Passwords of 4 and 8 characters are the accepted limits.
		u.senha = "abcd";
		assertNull(erro(u));
		u.senha = "abcdefgh";
		assertNull(erro(u));

		u = valido(); u.nome = "";
		assertEquals("Preencha o campo nome", erro(u));
		u = valido(); u.sobrenome = null;
		assertEquals("Preencha o sobrenome", erro(u));
		u = valido(); u.email = "ana@exemplo";
		assertEquals("É necessário informar um e-mail válido", erro(u));
		// 3 and 9 characters fall just outside the 4 to 8 range.
		u = valido(); u.senha = "abc"; u.confirmarSenha = "abc";
		assertEquals("A senha deve ter entre 4 e 8 caracteres", erro(u));
		u = valido(); u.senha = "abcdefghi"; u.confirmarSenha = "abcdefghi";
		assertEquals("A senha deve ter entre 4 e 8 caracteres", erro(u));
		u = valido(); u.confirmarSenha = "outra";
		assertEquals("A senhas não conferem", erro(u));
		// Today's date as birth date is refused with the same message as an empty one.
		u = valido(); u.dtNascimento = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		assertEquals("É necessário informar a data de nascimento.", erro(u));
		u = valido(); u.dtNascimento = "";
		assertEquals("É necessário informar a data de nascimento.", erro(u));
		u = valido(); u.sexo = 'X';
		assertEquals("Sexo inválido", erro(u));
		// aceitoTermo is a char, and 0 is neither 'S' nor 'N'.
		u = valido(); u.aceitoTermo = 0;
		assertEquals("As opções válidas são S/N", erro(u));
		u = valido(); u.aceitoNews = 'X';
		assertEquals("As opções válidas são S/N", erro(u));
	}

	private static Usuario valido() {
		Usuario u = new Usuario();
		u.nome = "Ana";
		u.sobrenome = "Lima";
		u.email = "ana.lima@exemplo.com.br";
		u.senha = "abc123";
		u.confirmarSenha = "abc123";
		u.dtNascimento = "05/03/1990";
		u.sexo = 'F';
		u.aceitoTermo = 'S';
		u.aceitoNews = 'N';
		return u;
	}

	/**
	 * Turns the outcome of validar into null when valid, or into the exception message.
	 */
	private static String erro(Usuario u) {
		try {
			u.validar();
			return null;
		} catch (Exception e) {
			return e.getMessage();
		}
	}
}
